package heps.epics.plcparser.view;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helper to lay out the children of a SpringLayout container as a grid.
 */
public class SpringUtilities {

	private SpringUtilities() {
	}

	/**
	 * Lay out the first rows*cols children of the parent (added row by row) as a compact grid: each
	 * column is as wide as its widest cell and each row as tall as its tallest cell. The parent
	 * size is set to fit the grid.
	 *
	 * @param parent container using a SpringLayout
	 * @param rows number of rows
	 * @param cols number of columns
	 * @param initialX x of the first column
	 * @param initialY y of the first row
	 * @param xPad space between columns (and after the last one)
	 * @param yPad space between rows (and after the last one)
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY,
			int xPad, int yPad) {
		// The children's constraints must come from the parent's SpringLayout.
		if (!(parent.getLayout() instanceof SpringLayout)) {
			throw new IllegalArgumentException("makeCompactGrid needs a container using a SpringLayout");
		}
		SpringLayout layout = (SpringLayout) parent.getLayout();

		// Columns: x of each cell is the end of the previous column, width is the widest cell
		Spring x = Spring.constant(initialX);
		// The parent needs at least rows*cols children, or getComponent throws.
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) {
				width = Spring.max(width, getConstraints(parent, layout, r, c, cols).getWidth());
			}
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints constraints = getConstraints(parent, layout, r, c, cols);
				constraints.setX(x);
				constraints.setWidth(width);
			}
			// With initialX 6, xPad 6 and widths 50 and 80, the columns start at 6 and 62, and x
			// ends at 148.
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		// Rows: y of each cell is the end of the previous row, height is the tallest cell
		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) {
				height = Spring.max(height, getConstraints(parent, layout, r, c, cols).getHeight());
			}
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints constraints = getConstraints(parent, layout, r, c, cols);
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		// The parent ends after the last column and the last row
		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		// EAST and SOUTH include the pad after the last column and the last row.
		parentConstraints.setConstraint(SpringLayout.EAST, x);
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
	}

	private static SpringLayout.Constraints getConstraints(Container parent, SpringLayout layout, int row, int col,
			int cols) {
		// Children are taken row by row: row 1, column 2 of a 3-column grid is child 5.
		Component component = parent.getComponent(row * cols + col);
		return layout.getConstraints(component);
	}

}
