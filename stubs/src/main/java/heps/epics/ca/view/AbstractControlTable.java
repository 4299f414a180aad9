/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.view;

import heps.epics.ca.client.CafeProcessVariable;
import heps.epics.ca.interfaces.CafeException;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * A table of live PVs: name, value (kept up to date by Channel Access monitors, "Disconnected"
 * while no server answers) and, for output records, a cell whose new value is written to the PV
 */
public abstract class AbstractControlTable extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Which records a table shows
	 */
	public enum DisplayMode {
		ALL, BINARY, ANALOG
	}

	public static final int NAME_COLUMN = 0, VALUE_COLUMN = 1, SET_VALUE_COLUMN = 2;

	private static final String[] COLUMN_NAMES = { "Name", "Value", "Set value" };

	private static final int MAX_VISIBLE_ROWS = 20;

	private final List<CafeProcessVariable<?>> processVariables = new ArrayList<CafeProcessVariable<?>>();
	private final List<String> setValues = new ArrayList<String>();
	private final ControlTableModel tableModel = new ControlTableModel();
	private final JTable table = new JTable(tableModel);

	protected AbstractControlTable() {
		super(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Shows the PVs, one per row, and connects them
	 */
	protected void setProcessVariables(List<CafeProcessVariable<?>> pvs) {
		dispose();
		processVariables.addAll(pvs);
		for (int i = 0; i < pvs.size(); i++) {
			setValues.add("");
		}
		tableModel.fireTableDataChanged();
		table.setPreferredScrollableViewportSize(new Dimension(550, table.getRowHeight()
				* Math.max(1, Math.min(MAX_VISIBLE_ROWS, pvs.size()))));
		for (CafeProcessVariable<?> pv : pvs) {
			try {
				pv.connect(tableModel);
			} catch (CafeException e) {
				e.printStackTrace();
			}
		}
	}

	public JTable getTable() {
		return table;
	}

	public int getProcessVariableCount() {
		return processVariables.size();
	}

	/**
	 * Closes the channels of the PVs
	 */
	public void dispose() {
		for (CafeProcessVariable<?> pv : processVariables) {
			pv.disconnect();
		}
		processVariables.clear();
		setValues.clear();
		tableModel.fireTableDataChanged();
	}

	/**
	 * @return true for an output record (or a PV whose record type is unknown)
	 */
	protected static boolean isWritable(CafeProcessVariable<?> pv) {
		RecordType recordType = pv.getRecordType();
		return recordType == null || !recordType.isInput();
	}

	private class ControlTableModel extends AbstractTableModel implements CafeProcessVariable.IValueListener {

		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return processVariables.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			CafeProcessVariable<?> pv = processVariables.get(row);
			if (column == NAME_COLUMN) {
				return pv.getName();
			}
			if (column == VALUE_COLUMN) {
				return !pv.isConnected() ? "Disconnected" : pv.getValue() != null ? pv.getValue() : "";
			}
			return setValues.get(row);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == SET_VALUE_COLUMN && isWritable(processVariables.get(row));
		}

		/**
		 * Writes the value typed in the set value column to the PV
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			String text = value != null ? value.toString().trim() : "";
			if (column == SET_VALUE_COLUMN && !text.isEmpty()) {
				setValues.set(row, text);
				try {
					processVariables.get(row).write(text);
				} catch (CafeException e) {
					System.err.println(e.getMessage());
				}
				fireTableRowsUpdated(row, row);
			}
		}

		@Override
		public void valueChanged(final CafeProcessVariable<?> processVariable) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					int row = processVariables.indexOf(processVariable);
					if (row >= 0) {
						fireTableRowsUpdated(row, row);
					}
				}
			});
		}
	}
}
