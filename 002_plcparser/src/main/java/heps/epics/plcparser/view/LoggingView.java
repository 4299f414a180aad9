package heps.epics.plcparser.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Panel that lists the messages of the application (one line per message: type icon, time,
 * source and text). The display methods can be called from any thread.
 */
public class LoggingView extends JPanel {

	private static final long serialVersionUID = -3470427418981373254L;

	/**
	 * Kind of message; each type is shown with the icon "&lt;NAME&gt;.png" (see
	 * {@link Icons#getImageForMessageType(MessageType)}).
	 */
	public static enum MessageType {
		ERROR,
		WARNING,
		INFO,
		DEBUG
	}

	/**
	 * The order must match the row arrays built in displayMessage. Column 0 holds the MessageType
	 * and has no header.
	 */
	private static final String[] COLUMN_NAMES = { "", "Time", "Source", "Message" };
	private static final int TYPE_COLUMN = 0;

	/**
	 * Set once by getInstance and never reset.
	 */
	private static LoggingView instance = null;

	/** Only used on the event dispatch thread. */
	private final DateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	private final DefaultTableModel model;
	private final JTable table;

	private LoggingView() {
		super(new BorderLayout());

		// Every cell is read-only, so lines cannot be edited in the view.
		model = new DefaultTableModel(COLUMN_NAMES, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(model);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		// The type column shows the icon of the message type, or its name when the icon is missing
		TableColumn typeColumn = table.getColumnModel().getColumn(TYPE_COLUMN);
		typeColumn.setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);
				// Only MessageType values get an icon. Any other value is shown as text.
				ImageIcon icon = (value instanceof MessageType) ? Icons.getImageForMessageType((MessageType) value) : null;
				setIcon(icon);
				// Either the icon or the type name shows, never both, while the tooltip always
				// shows the name.
				setText(icon == null && value != null ? value.toString() : "");
				setToolTipText(value != null ? value.toString() : null);
				setHorizontalAlignment(CENTER);
				return this;
			}
		});
		typeColumn.setPreferredWidth(70);
		typeColumn.setMaxWidth(80);
		// The time column stays between 140 and 200 pixels, and AUTO_RESIZE_LAST_COLUMN gives the
		// rest to the message.
		table.getColumnModel().getColumn(1).setMinWidth(140);
		table.getColumnModel().getColumn(1).setMaxWidth(200);
		table.getColumnModel().getColumn(2).setPreferredWidth(140);
		table.getColumnModel().getColumn(3).setPreferredWidth(600);

		// Small button that empties the view
		ImageIcon eraseIcon = Icons.getImageIcon(Icons.ERASE_URL);
		// Without the icon, the button falls back to a text label.
		JButton clearButton = (eraseIcon != null) ? new JButton(eraseIcon) : new JButton("Clear");
		clearButton.setName("clear");
		clearButton.setToolTipText("Clear the messages");
		clearButton.setMargin(new Insets(1, 1, 1, 1));
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Action listeners run on the event dispatch thread, as clear requires.
				clear();
			}
		});

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(new JLabel(" Messages"), BorderLayout.WEST);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 1));
		buttonPanel.add(clearButton);
		topPanel.add(buttonPanel, BorderLayout.EAST);

		add(topPanel, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * @return the unique logging view, created on the first call
	 */
	public static synchronized LoggingView getInstance() {
		// Synchronized so that two threads calling first at the same time still create one view.
		if (instance == null) {
			instance = new LoggingView();
		}
		return instance;
	}

	public static void displayErrorMessage(Object source, String message) {
		getInstance().displayMessage(MessageType.ERROR, source, message);
	}

	public static void displayWarningMessage(Object source, String message) {
		getInstance().displayMessage(MessageType.WARNING, source, message);
	}

	public static void displayInfoMessage(Object source, String message) {
		getInstance().displayMessage(MessageType.INFO, source, message);
	}

	public static void displayDebugMessage(Object source, String message) {
		getInstance().displayMessage(MessageType.DEBUG, source, message);
	}

	/**
	 * Add a line to the view; the time is taken now, the line is added on the event dispatch
	 * thread.
	 */
	private void displayMessage(final MessageType type, Object source, final String message) {
		// The time is taken at the call, not when the line is added, so a queued line still shows
		// when it was reported.
		final Date date = new Date();
		// The source is turned into text now, and a null source gives an empty column.
		final String sourceText = (source != null) ? source.toString() : "";
		Runnable addLine = new Runnable() {
			@Override
			public void run() {
				model.addRow(new Object[] { type, timeFormat.format(date), sourceText, message });
				int lastRow = model.getRowCount() - 1;
				// Scrolls to the new last row so the latest message is visible.
				table.scrollRectToVisible(table.getCellRect(lastRow, 0, true));
			}
		};
		// On the event dispatch thread the line is added at once. Other threads queue it, and
		// lines queued by one thread keep their order.
		if (SwingUtilities.isEventDispatchThread()) {
			addLine.run();
		} else {
			SwingUtilities.invokeLater(addLine);
		}
	}

	/**
	 * Remove every message (on the event dispatch thread).
	 */
	private void clear() {
		// Removes all rows, and the column setup is kept.
		model.setRowCount(0);
	}

}
