/*
 * Shows the records of one PLC IOC item in a sortable, filterable JXTable and lets the user edit
 * them, add or remove records, and add or remove EPICS fields. Rows come from a list of record
 * names chosen by DisplayMode and narrowed by the search text. Columns are five fixed ones
 * followed by the union of the records' field keys, and each cell is read from the record found by
 * name in the IOC's record map. Edits and button actions go to the IPlcIoc item, and iocChanged
 * rebuilds the name and column lists when the item reports a change. Several static fields (fonts,
 * the deletion prompt, the last added and last deleted field) are shared by all instances.
 */
package heps.epics.plcparser.view;

import heps.epics.ca.interfaces.DataType;
import heps.epics.ca.interfaces.IFieldEnumeration;
import heps.epics.ca.interfaces.IIocItemListener;
import heps.epics.ca.interfaces.IRecord;
import heps.epics.ca.interfaces.ISimpleRecord;
import heps.epics.ca.interfaces.IocEvent;
import heps.epics.ca.interfaces.IocEvent.EventType;
import heps.epics.ca.ioc.FieldEnumeration;
import heps.epics.ca.ioc.FieldEnumeration.DTypField;
import heps.epics.ca.ioc.FieldEnumeration.RecordType;
import heps.epics.plcparser.interfaces.IPlcIoc;
import heps.epics.plcparser.interfaces.PlcProtocol;
import heps.epics.plcparser.model.ioc.PlcParserApi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.SortOrder;
import org.jdesktop.swingx.renderer.JRendererLabel;

/**
 * The constructor stores the item but does not add this panel as its listener; only setIocItem
 * subscribes it, and iocChanged depends on that subscription.
 */
public class RecordTable extends JPanel implements IIocItemListener {

	private static final String RECORDS_DELETION_CONFIRMATION = "Records deletion confirmation...";

	private static final String RECORD_DELETION = "Do you want to remove selected records ?\n";

	private static final String FIELD_DELETION_CONFIRMATION = "Field deletion confirmation...";

	private static final String FIELD_DELETION = "Do you want to delete EPICS field ";

	private static final String FIELD_CREATION = "Field creation ";

	private static final long serialVersionUID = -7630539727882873562L;

	private static final String USER_FIELD = "Custom Field ...";

	/**
	 * Choices for the add-field dialog: the custom-entry label first, then the deduplicated,
	 * sorted EPICS field names for this table's kind. Built once in the constructor.
	 */
	private String[] epicsFields = null;

	/**
	 * View index of the last clicked column, or -1 when none. The header renderer highlights it
	 * and refreshHeaderAndButtons uses it to enable field removal. It is reset by Escape, by F5
	 * and by every refilter.
	 */
	private int selectedColumn = -1;

	/**
	 * Header fonts are captured lazily from the first header rendered. They are static, so every
	 * table reuses the fonts of the first one drawn.
	 */
	private static Font boldFont = null;

	private static Font normalFont = null;

	/**
	 * Chooses which records fill fullRecordList and whether the binary or the analog editors and
	 * field sets are used. Only BINARY counts as binary, so ALL gets the analog ones.
	 */
	public enum DisplayMode {
		ALL, BINARY, ANALOG;
	}

	/**
	 * Name-cell text colour for database records; the next constant is used for database records
	 * that are also generated.
	 */
	private static final Color DB_RECORD_COLOR = new Color(34, 120, 15);

	private static final Color DB_GENERATED_RECORD_COLOR = new Color(87, 15, 120);

	private static final String INDEX_COL = "Index";

	private static final String NAME_COL = "Name";

	private static final String RECORD_TYPE_COL = "Record type";

	private static final String ADRESSE_COL = "Address";

	private static final String DATA_TYPE_COL = "Data type";

	/**
	 * Fixed leading model columns. Their order must match INDEX_COL_INDEX and INDEX_COL_NAME, and
	 * getColumnName maps model indexes 0 to 4 onto them before any field column.
	 */
	protected static String[] persistentColumns = { INDEX_COL, NAME_COL, RECORD_TYPE_COL, ADRESSE_COL, DATA_TYPE_COL };

	/**
	 * Copy of persistentColumns, filled by the first constructor call. refreshHeaderAndButtons
	 * checks it so these columns can never be removed.
	 */
	private static final List<String> persistentFieldList = new ArrayList<String>();

	/**
	 * Fixed pixel width applied to the Index column as preferred, minimum and maximum width, so
	 * neither packAll nor the user can resize it.
	 */
	private static final int INDEX_WIDTH = 50;

	private static final int INDEX_COL_INDEX = 0;

	private static final int INDEX_COL_NAME = 1;

	/**
	 * Kept as fields because refreshHeaderAndButtons toggles both remove buttons. Both start
	 * disabled until a column or rows are selected.
	 */
	private JButton jButtonRemoveField;

	private JButton jButtonRemoveRecord;

	/** The kind of records displayed. */
	private DisplayMode displayMode = DisplayMode.ALL;

	/** The complet record list name (without filter). */
	private List<String> fullRecordList = null;

	/** The displayed record list name (with filter). */
	private List<String> recordList = null;

	/** The field list (columns). */
	private List<String> columnList = null;

	/**
	 * Data types offered by the PLC protocol for this table's kind. It stays null when the IOC
	 * configuration has no protocol, and then no DataType editor is registered.
	 */
	private DataType[] dataTypeList = null;

	/**
	 * DTYP choices from the protocol. For records that are not user-made, the DTYP column is
	 * editable only when this holds more than one entry.
	 */
	private DTypField[] dTypList = null;

	private IPlcIoc iocItem;

	/**
	 * Reads cells through recordList and the record map. A fireTableStructureChanged after each
	 * list rebuild makes the table recreate its columns.
	 */
	private AbstractTableModel model;

	/**
	 * Search text from the field. Null or blank shows every record.
	 */
	private String filter = null;

	/**
	 * Sorting is enabled, so view rows can differ from model rows. Lookups from selected or
	 * rendered rows must go through getRecordAtInTable.
	 */
	private final JXTable jTable;

	/**
	 * Message label and its fixed 300 by 400 scroll pane for the record-deletion prompt. Both are
	 * created on first use and shared by all tables.
	 */
	private static JXLabel recordArea = null;

	private static JScrollPane deleteRecordDialog = null;

	/**
	 * Field name set before the item is asked to add it. The next updateColumnList moves it to the
	 * last column and clears it; because it is static, whichever table rebuilds its columns first
	 * consumes it.
	 */
	private static String lastAddedField = null;

	/**
	 * Field name set before the item is asked to remove it. The next updateColumnList drops it
	 * from the columns even if a record still reports that key, then clears it.
	 */
	private static String lastDeletedField = null;

	/**
	 * Builds the table, renderers, editors, search field and buttons, then fills the lists through
	 * updateModel. iocItem must not be null, because its configuration is read for the editors.
	 * The display mode is stored first because isBinaryTable decides which protocol lists and
	 * record types the editors offer; a null mode becomes ALL.
	 */
	public RecordTable(final IPlcIoc iocItem, final DisplayMode displayMode) {
		super(new BorderLayout());
		// The static list is filled only once, by the first table built.
		if (persistentFieldList.isEmpty()) {
			for (final String persistCol : persistentColumns) {
				persistentFieldList.add(persistCol);
			}
		}
		this.iocItem = iocItem;
		this.displayMode = displayMode != null ? displayMode : DisplayMode.ALL;
		fullRecordList = new ArrayList<String>();
		recordList = new ArrayList<String>();
		columnList = new ArrayList<String>();

		// Overrides prepareRenderer to colour and annotate each cell according to the record
		// behind its view row.
		jTable = new JXTable() {
			private static final long serialVersionUID = -1224692093072639066L;

			@Override
			public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
				final Component c = super.prepareRenderer(renderer, row, column);
				final String columnName = getColumnName(column);
				final ISimpleRecord recordAt = getRecordAtInTable(row);
				if (recordAt != null && c instanceof JRendererLabel) {
					final IRecord record = recordAt instanceof IRecord ? (IRecord) recordAt : null;
					final JRendererLabel jc = (JRendererLabel) c;
					// Renderer components are reused between cells, so the tooltip and colour are
					// reset before each cell is styled.
					jc.setToolTipText(null);
					jc.setForeground(Color.BLACK);
					switch (columnName) {
					case NAME_COL:
						// Later tooltips win. A generated record says so, a linked or generated
						// partner replaces that text, and a database record without a partner
						// shows its source file instead.
						final boolean generated = record != null && record.isGenerated();
						if (generated) {
							jc.setForeground(Color.BLUE);
							jc.setToolTipText("This record is generated by the application..");
						}
						// LINKED record
						final IRecord linkedRecord = record != null
								? (record.getLinkedRecord() != null ? record.getLinkedRecord()
										: record.getGeneratedRecord())
								: null;
						// The partner is the linked record, or the generated record when no link
						// exists.
						if (linkedRecord != null) {
							jc.setToolTipText("This record is linked to " + linkedRecord.getName());
						}
						// Database records
						final boolean databaseRecord = record != null ? record.isDatabaseRecord() : false;
						// Database records get their own colours, which override the blue used for
						// generated records.
						if (databaseRecord) {
							if (generated) {
								jc.setForeground(DB_GENERATED_RECORD_COLOR);
							} else {
								jc.setForeground(DB_RECORD_COLOR);
							}
							if (linkedRecord == null) {
								final Object fieldValue = recordAt.getFieldValue("File");
								jc.setToolTipText("This record comes from " + fieldValue + " file");
							}
						}
						break;
					case INDEX_COL:
						jc.setHorizontalAlignment(SwingConstants.LEFT);
						break;
					case "DESC":
						// A truncated description is shown in red, with the full text in the
						// tooltip.
						if (record != null) {
							final String description = record.getDescription();
							if (record.isDescriptionTruncated()) {
								jc.setToolTipText(description);
								jc.setForeground(Color.RED);
							}
						}
						break;
					case "File":
						final Object fieldValue = recordAt.getFieldValue("File");
						// Shows only the part after the last separator and puts the full path in
						// the tooltip. For example, a value ending in dir/pump.db on a platform
						// using / shows pump.db. Values without a separator are left unchanged.
						if (fieldValue != null && fieldValue.toString().contains(File.separator)) {
							final int lastIndexOf = fieldValue.toString().lastIndexOf(File.separator);
							final String simpleFile = fieldValue.toString().substring(lastIndexOf + 1);
							jc.setText(simpleFile);
							jc.setToolTipText(fieldValue.toString());
						}
						break;
					default:
						break;
					}
				}
				return c;
			};
		};

		model = new RecordTableModel();
		jTable.setModel(model);
		jTable.setColumnControlVisible(true);
		jTable.setSortable(true);
		jTable.setColumnSelectionAllowed(true);
		jTable.setCellSelectionEnabled(true);
		jTable.setRowSelectionAllowed(true);
		final JTableHeader tableHeader = jTable.getTableHeader();
		// Header renderer that adds a tooltip per column, a sort-direction icon on the sorted
		// column, and blue bold text on the clicked column.
		final DefaultTableCellRenderer headerRenderer = new DefaultTableCellRenderer() {

			private static final long serialVersionUID = 2144151507026452760L;

			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value,
					final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				if (c instanceof JLabel) {
					((JLabel) c).setHorizontalTextPosition(SwingConstants.LEFT);
					final String columnName = jTable.getColumnName(column);
					String tips = null;
					// Columns without a fixed tooltip take their description from
					// FieldEnumeration.
					switch (columnName) {
					case INDEX_COL:
						tips = "Index of the record in the PLC file";
						break;
					case NAME_COL:
						tips = "Name of the record";
						break;
					case ADRESSE_COL:
						tips = "INP EPICS field for input and OUT EPICS field for output";
						break;
					case RECORD_TYPE_COL:
						tips = "The Epics type of the record";
						break;
					default:
						tips = FieldEnumeration.getFieldDescription(columnName);
						break;
					}
					((JLabel) c).setToolTipText(tips);
					// The sorted column is matched by model index, so the icon follows it when
					// columns are moved. Its SortOrder selects the ascending or descending icon.
					final TableColumn sortedColumn = jTable.getSortedColumn();
					if (sortedColumn != null) {
						final int modelIndex = sortedColumn.getModelIndex();
						final SortOrder sortOrder = jTable.getSortOrder(jTable.convertColumnIndexToView(modelIndex));
						final boolean asc = sortOrder == SortOrder.ASCENDING;
						if (modelIndex == jTable.convertColumnIndexToModel(column)) {
							((JLabel) c).setIcon(Icons.getSortingIcon(asc));
						} else {
							((JLabel) c).setIcon(null);
						}
					} else {
						((JLabel) c).setIcon(null);
					}
				}
				// Fonts are taken from the header the first time any header is drawn, and the bold
				// font is derived from that one.
				if (normalFont == null) {
					normalFont = tableHeader.getFont();
					boldFont = normalFont.deriveFont(Font.BOLD);
				}
				// column is a view index, as is selectedColumn from getColumnIndexAtX, so the
				// highlight follows the clicked position even after columns are moved.
				if (column >= 0 && selectedColumn == column) {
					c.setForeground(Color.BLUE);
					c.setFont(boldFont);
				} else {
					c.setForeground(Color.BLACK);
					c.setFont(normalFont);
				}
				return c;
			}
		};

		tableHeader.setDefaultRenderer(headerRenderer);

		// Any click records the column under the pointer (or -1 outside all columns) and refreshes
		// the header and buttons. A double click on a File cell opens that file in an external
		// program.
		jTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				super.mouseClicked(e);
				selectedColumn = -1;
				final TableColumnModel colModel = jTable.getColumnModel();
				if (colModel != null) {
					selectedColumn = colModel.getColumnIndexAtX(e.getX());
				}
				refreshHeaderAndButtons();
				if (selectedColumn >= 0 && e.getClickCount() == 2) {
					final String columnName = RecordTable.this.jTable.getColumnName(selectedColumn);
					if ("File".equals(columnName)) {
						// The row comes from the table's current selection, not from the clicked
						// point.
						final int selectedRow = RecordTable.this.jTable.getSelectedRow();
						final Object valueAt = RecordTable.this.jTable.getValueAt(selectedRow, selectedColumn);
						// Empty values and paths that do not exist are ignored.
						if (valueAt != null && !valueAt.toString().isEmpty()) {
							final File file = new File(valueAt.toString());
							if (file.exists()) {
								try {
									final String argument = file.getAbsolutePath();
									// On Windows the path is passed to cmd /c; on other systems vi
									// is started inside an xterm, so both programs must be
									// available.
									final String[] commandLine = ApplicationUtil.isWindowsOS() ? new String[] { "cmd", "/c", argument } : new String[] { "xterm", "-e", "vi", argument };
									PlcParserTool.displayInfoMessage(PlcParserTool.PLC_PARSER_SOURCE,
											"Open file " + argument);
									Runtime.getRuntime().exec(commandLine);
								} catch (Exception e1) {
									e1.printStackTrace();
									PlcParserTool.displayWarningMessage(PlcParserTool.PLC_PARSER_SOURCE,
											"Cannot open file " + file.getAbsolutePath() + " " + e1.getMessage());
								}
							}
						}
					}
				}
			}

		});
		// Escape or F5 drops the column highlight and the row selection, which disables both
		// remove buttons.
		jTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_F5) {
					selectedColumn = -1;
					jTable.clearSelection();
					refreshHeaderAndButtons();
				}
			}
		});
		// Editors are registered per value class and chosen through getColumnClass, which reports
		// the class of the first row's value. Without a protocol, the data type and DTYP cells
		// keep the default editors.
		final PlcProtocol plcProtocol = iocItem.getIocConfiguration().getPlcProtocol();
		if (plcProtocol != null) {
			dataTypeList = isBinaryTable() ? plcProtocol.getBooleanDataTypeList() : plcProtocol.getAnalogDataTypeList();
			final JComboBox<DataType> comboDataType = new JComboBox<DataType>(dataTypeList);
			jTable.setDefaultEditor(DataType.class, new DefaultCellEditor(comboDataType));

			dTypList = isBinaryTable() ? plcProtocol.getBooleanDTypList() : plcProtocol.getAnalogDTypList();
			final JComboBox<DTypField> comboDTyp = new JComboBox<DTypField>(dTypList);
			jTable.setDefaultEditor(DTypField.class, new DefaultCellEditor(comboDTyp));

		}
		// The record type editor offers only bi and bo for binary tables, and ai and ao otherwise.
		final RecordType[] booleanRecordType = { RecordType.bi, RecordType.bo };
		final RecordType[] analogRecordType = { RecordType.ai, RecordType.ao };
		final JComboBox<RecordType> recordTypeCombo = isBinaryTable() ? new JComboBox<RecordType>(booleanRecordType)
				: new JComboBox<RecordType>(analogRecordType);
		jTable.setDefaultEditor(RecordType.class, new DefaultCellEditor(recordTypeCombo));

		// Registers one combo editor per enumeration class, listing all its values. Data type and
		// DTYP are skipped because they already got protocol-based editors above.
		final String[] tmpEpicsField = FieldEnumeration.getEpicsFields(isBinaryTable());
		for (final String epicField : tmpEpicsField) {
			// Ignore DataType and DTYP columns
			if (!DATA_TYPE_COL.equals(epicField) && !"DTYP".equals(epicField)) {
				final IFieldEnumeration enumeration = FieldEnumeration.getEnumeration(epicField);
				if (enumeration != null) {
					final JComboBox<IFieldEnumeration> comboEnumeration = new JComboBox<IFieldEnumeration>(
							enumeration.getValues());
					jTable.setDefaultEditor(enumeration.getClass(), new DefaultCellEditor(comboEnumeration));
				}
			}
		}

		final JPanel searchPanel = new JPanel(new BorderLayout());
		final ImageIcon searchimageIcon = Icons.getImageIcon(Icons.SEARCH_ICON_URL);
		final JLabel searchLabel = new JLabel("Search");
		searchLabel.setIcon(searchimageIcon);
		searchLabel.setToolTipText("Search a record Name...");
		searchPanel.add(searchLabel, BorderLayout.WEST);

		final JTextField textField = new JTextField();
		textField.setEditable(true);
		searchPanel.add(textField, BorderLayout.CENTER);
		// Refilters on every key release, so the rows follow the text as it is typed.
		textField.addKeyListener(new KeyAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void keyReleased(final KeyEvent e) {
				super.keyReleased(e);
				filter = textField.getText();
				filterRecordList();
			}
		});
		final JPanel controlPanel = new JPanel();
		final ImageIcon imageAddField = Icons.getImageIcon(Icons.FIELD_ADD_URL);
		final JButton jButtonAddField = new JButton(imageAddField);
		jButtonAddField.setToolTipText("Add an EPICS Field");

		// Builds a deduplicated, sorted name list with the custom-entry label in front, so the
		// custom entry is the dialog's default choice. For example, fields DESC, EGU, DESC give
		// custom entry, DESC, EGU.
		if (epicsFields == null) {
			final ArrayList<String> epicsList = new ArrayList<String>();
			for (final String field : FieldEnumeration.getEpicsFields(isBinaryTable())) {
				if (!epicsList.contains(field)) {
					epicsList.add(field);
				}
			}
			Collections.sort(epicsList);
			final ArrayList<String> customEpicsList = new ArrayList<String>();
			customEpicsList.add(USER_FIELD);
			customEpicsList.addAll(epicsList);
			epicsFields = customEpicsList.toArray(new String[customEpicsList.size()]);
		}
		jButtonAddField.addActionListener(new ActionListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (iocItem != null) {
					final Object selectedField = JOptionPane.showInputDialog(controlPanel,
							"Select a field to create ", FIELD_CREATION, JOptionPane.QUESTION_MESSAGE, null,
							epicsFields, epicsFields[0]);
					// A cancelled chooser returns null and nothing happens. Choosing the custom
					// entry opens a second, free-text prompt.
					if (selectedField != null) {
						String fieldName = String.valueOf(selectedField);
						if (USER_FIELD.equals(fieldName)) {
							fieldName = JOptionPane.showInputDialog(controlPanel, "Enter a custom Field name ",
									FIELD_CREATION, JOptionPane.QUESTION_MESSAGE);
						}
						// Blank names and names already among the field columns are ignored.
						// lastAddedField is set before addField so the next column rebuild places
						// the new field last.
						if (fieldName != null && !fieldName.trim().isEmpty() && !columnList.contains(fieldName)) {
							lastAddedField = fieldName;
							iocItem.addField(fieldName);
						}
					}
				}
			}
		});
		controlPanel.add(jButtonAddField);

		final ImageIcon imageRemoveField = Icons.getImageIcon(Icons.FIELD_REMOVE_URL);
		jButtonRemoveField = new JButton(imageRemoveField);
		jButtonRemoveField.setEnabled(false);
		jButtonRemoveField.setToolTipText("Remove an EPICS Field");
		jButtonRemoveField.addActionListener(new ActionListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Works on the highlighted column. The name is read from the view, so a moved
				// column still removes the right field; the button is only enabled for
				// non-persistent columns.
				if (iocItem != null && selectedColumn >= 0) {
					final String columnName = jTable.getColumnName(selectedColumn);
					final int answer = JOptionPane.showConfirmDialog(controlPanel,
							FIELD_DELETION + columnName, FIELD_DELETION_CONFIRMATION, JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION) {
						lastDeletedField = columnName;
						iocItem.removeField(columnName);
					}
				}
			}
		});
		controlPanel.add(jButtonRemoveField);

		final ImageIcon imageAddRecord = Icons.getImageIcon(Icons.RECORD_ADD_URL);
		final JButton jButtonAddRecord = new JButton(imageAddRecord);
		jButtonAddRecord.setToolTipText("Add an EPICS Record");
		controlPanel.add(jButtonAddRecord);
		jButtonAddRecord.addActionListener(new ActionListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				// Binary tables request a binary record and all other modes an analog one. The
				// scroll targets the row after the last one to bring the bottom of the table into
				// view.
				if (iocItem != null) {
					iocItem.addRecord(displayMode == DisplayMode.BINARY);
					// SCROLL the list to the bottom
					final Rectangle rect = jTable.getCellRect(jTable.getRowCount(), 0, true);
					jTable.scrollRectToVisible(rect);
				}
			}
		});

		final ImageIcon imageRemoveRecord = Icons.getImageIcon(Icons.RECORD_REMOVE_URL);
		jButtonRemoveRecord = new JButton(imageRemoveRecord);
		jButtonRemoveRecord.setEnabled(false);
		jButtonRemoveRecord.setToolTipText("Remove selected record(s)");
		jButtonRemoveRecord.addActionListener(new ActionListener() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Selected rows are view indexes, so names are read through getRecordAtInTable to
				// respect sorting. All names are collected first so removal is a single call after
				// one confirmation.
				final int[] selectedRows = jTable.getSelectedRows();
				if (iocItem != null && selectedRows != null && selectedRows.length > 0) {
					ISimpleRecord recordAt = null;
					final List<String> nameList = new ArrayList<String>();
					final StringBuilder recordNames = new StringBuilder();
					for (int i : selectedRows) {
						recordAt = getRecordAtInTable(i);
						nameList.add(recordAt.getName());
						recordNames.append(recordAt.getName() + "\n");
					}
					// The prompt label and its fixed-size scroll pane are built once and reused,
					// so a long list of names scrolls instead of enlarging the dialog.
					if (recordArea == null) {
						recordArea = new JXLabel();
						recordArea.setLineWrap(true);
						deleteRecordDialog = new JScrollPane(recordArea);
						deleteRecordDialog.setSize(300, 400);
						deleteRecordDialog.setPreferredSize(deleteRecordDialog.getSize());
						deleteRecordDialog.setMinimumSize(deleteRecordDialog.getSize());
					}
					recordArea.setText(RECORD_DELETION + recordNames.toString());
					final int answer = JOptionPane.showConfirmDialog(controlPanel, deleteRecordDialog,
							RECORDS_DELETION_CONFIRMATION, JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION) {
						iocItem.removeRecord(nameList);
					}
				}
			}
		});
		controlPanel.add(jButtonRemoveRecord);

		searchPanel.add(controlPanel, BorderLayout.EAST);

		add(searchPanel, BorderLayout.NORTH);
		add(new JScrollPane(jTable), BorderLayout.CENTER);

		// Names and columns are filled before packAll sizes the columns to their content. The
		// Index width is pinned afterwards, which overrides packAll for that column.
		updateModel();
		jTable.packAll();

		jTable.getColumnModel().getColumn(INDEX_COL_INDEX).setPreferredWidth(INDEX_WIDTH);
		jTable.getColumnModel().getColumn(INDEX_COL_INDEX).setMinWidth(INDEX_WIDTH);
		jTable.getColumnModel().getColumn(INDEX_COL_INDEX).setMaxWidth(INDEX_WIDTH);
	}

	/**
	 * Moves this panel's listener from the old item to the new one, then rebuilds names and
	 * columns. With a null item updateModel does nothing, so the previous lists remain displayed.
	 */
	public void setIocItem(final IPlcIoc iIocItem) {
		if (iocItem != null)
			iocItem.removeIocItemListener(this);
		this.iocItem = iIocItem;
		if (iocItem != null)
			iocItem.addIocItemListener(this);
		updateModel();
		// A structure change is fired because the field columns can differ between items.
		model.fireTableStructureChanged();
		jTable.packAll();
	}

	/**
	 * Repaints the header so the column highlight moves, and syncs both remove buttons with the
	 * current selection.
	 */
	private void refreshHeaderAndButtons() {
		final JTableHeader tableHeader = jTable.getTableHeader();
		if (tableHeader != null) {
			tableHeader.repaint();
		}
		// persistent columns cannot be removed
		if (jButtonRemoveField != null) {
			boolean enable = false;
			// selectedColumn > 0 excludes view column 0 as well as -1. The persistent check uses
			// the column name, so fixed columns stay protected after they are moved.
			if (selectedColumn > 0) {
				final String columnName = jTable.getColumnName(selectedColumn);
				enable = !persistentFieldList.contains(columnName);
			}
			jButtonRemoveField.setEnabled(enable);
		}
		if (jButtonRemoveRecord != null) {
			jButtonRemoveRecord.setEnabled(jTable.getSelectedRowCount() > 0);
		}

	}

	/**
	 * Rebuilds recordList from fullRecordList using a case-insensitive substring match against the
	 * trimmed filter. For example, the filter " Ai " keeps Tank_AI_1 and drops Tank_BI_1. The
	 * selection is cleared because row indexes change, and a structure change is fired.
	 */
	private void filterRecordList() {
		recordList.clear();

		if (filter == null || filter.trim().isEmpty()) {
			recordList.addAll(fullRecordList);
		} else {
			for (final String recordName : fullRecordList) {
				if (recordName.toLowerCase().contains(filter.toLowerCase().trim())) {
					recordList.add(recordName);
				}
			}
		}
		selectedColumn = -1;
		jTable.clearSelection();
		refreshHeaderAndButtons();
		model.fireTableStructureChanged();
	}

	/**
	 * Maps a model row to its record through recordList. Out-of-range rows and names not found in
	 * the record map give null; view rows must use getRecordAtInTable instead.
	 */
	private ISimpleRecord getRecordAt(final int row) {
		ISimpleRecord record = null;
		if (row >= 0 && row < recordList.size()) {
			final String recordName = recordList.get(row);
			record = getRecordForName(recordName);
		}
		return record;
	}

	/**
	 * Converts a view row to a record by reading the Name cell (model column 1) of that row, so
	 * the lookup follows the sorted order shown on screen; selection indices and renderer rows
	 * must use this method, not getRecordAt.
	 */
	private ISimpleRecord getRecordAtInTable(final int row) {
		ISimpleRecord record = null;
		if (row >= 0 && row < recordList.size()) {
			final String recordName = getRecordNameAt(row);
			record = getRecordForName(recordName);
		}
		return record;
	}

	/**
	 * Reads model column 1 of the view row, which is the Name column while the Name column stays
	 * second in persistentColumns, wherever the user moves or hides columns.
	 */
	private String getRecordNameAt(final int row) {
		String recordName = null;
		if (jTable != null) {
			recordName = String.valueOf(model.getValueAt(jTable.convertRowIndexToModel(row), INDEX_COL_NAME));
		}
		return recordName;
	}

	/**
	 * Table model backed by recordList and columnList. Each call resolves the record by name
	 * again, so cells show the record's current values.
	 */
	private class RecordTableModel extends AbstractTableModel {

		/** Dummy UID. */
		private static final long serialVersionUID = 1856939941348830015L;

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.table.AbstractTableModel#getValueAt(int, int).
		 */
		@Override
		public Object getValueAt(final int row, final int col) {
			// Fixed columns map to record properties, with 0 as the index and an empty address for
			// records that are not IRecord. Other columns read the field value and turn a string
			// into the column's enumeration value when one exists. Missing records and null values
			// show as empty strings.
			Object returnValue = null;
			final String columnName = getColumnName(col);
			final ISimpleRecord simpleRecord = getRecordAt(row);
			final IRecord recordForName = simpleRecord instanceof IRecord ? (IRecord) simpleRecord : null;
			if (simpleRecord != null) {

				switch (columnName) {
				case NAME_COL:
					returnValue = simpleRecord.getName();
					break;
				case INDEX_COL:
					returnValue = recordForName != null ? recordForName.getIndex() : 0;
					break;
				case RECORD_TYPE_COL:
					returnValue = simpleRecord.getRecordType();
					break;
				case ADRESSE_COL:
					returnValue = recordForName != null ? recordForName.getAddress() : "";
					break;
				case DATA_TYPE_COL:
					returnValue = simpleRecord.getDataType();
					break;
				default:
					final Object fieldValue = simpleRecord.getFieldValue(columnName);
					final IFieldEnumeration enumeration = FieldEnumeration.getEnumeration(columnName);
					if (enumeration != null && !(fieldValue instanceof IFieldEnumeration)) {
						returnValue = enumeration.getValueFromString(String.valueOf(fieldValue));
					} else {
						returnValue = fieldValue;
					}
					break;
				}
			}
			return returnValue != null ? returnValue : "";
		}

		/**
		 * rowIndex is a model row and null values are ignored. For Data type, Record type and
		 * field columns, a value edited while several rows are selected is applied to every
		 * selected row, found through the view.
		 */
		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			final int[] selectedRows = jTable.getSelectedRows();
			final ISimpleRecord simpleRecord = getRecordAt(rowIndex);
			final IRecord recordForName = simpleRecord instanceof IRecord ? (IRecord) simpleRecord : null;
			if (simpleRecord != null && aValue != null) {
				final String columnName = getColumnName(columnIndex);
				switch (columnName) {
				case NAME_COL:
					final String newName = String.valueOf(aValue);
					final String oldName = recordForName.getName();
					// UPDATE the list of the records
					final int indexOf = fullRecordList.indexOf(oldName);
					fullRecordList.set(indexOf, newName);
					// UPDATE record name through the application
					PlcParserApi.renameRecord(recordForName, newName);
					filterRecordList();
					break;
				case DATA_TYPE_COL:
					if (aValue instanceof DataType) {
						if (selectedRows != null && selectedRows.length > 1) {
							ISimpleRecord tmpRecordForName = null;
							for (int i : selectedRows) {
								tmpRecordForName = getRecordAtInTable(i);
								if (tmpRecordForName instanceof IRecord) {
									((IRecord) tmpRecordForName).setDataType((DataType) aValue);
								}
							}
						} else {
							recordForName.setDataType((DataType) aValue);
						}
						// notify the IOC of the data type change
						if (iocItem != null) {
							// The IOC item is told once, after all affected rows have their new
							// data type.
							iocItem.updateDataType();
						}
					}
					break;
				case ADRESSE_COL:
					// Blank addresses are rejected, leaving the previous address in place.
					if (aValue != null && !aValue.toString().trim().isEmpty()) {
						recordForName.setAddress(String.valueOf(aValue));
					}
					break;
				case RECORD_TYPE_COL:
					if (aValue instanceof RecordType) {

						if (selectedRows != null && selectedRows.length > 1) {
							ISimpleRecord tmpRecordForName = null;
							for (int i : selectedRows) {
								tmpRecordForName = getRecordAtInTable(i);
								if (tmpRecordForName instanceof IRecord) {
									((IRecord) tmpRecordForName).setRecordType((RecordType) aValue);
								}
							}
						} else {
							recordForName.setRecordType((RecordType) aValue);
						}
					}
					break;
				default:
					// Rows in a multi-selection that are not IRecord are skipped; each of the
					// others gets the value through setFieldValue.
					if (selectedRows != null && selectedRows.length > 1) {
						ISimpleRecord tmpRecordForName = null;
						for (int i : selectedRows) {
							tmpRecordForName = getRecordAtInTable(i);
							if (tmpRecordForName instanceof IRecord) {
								((IRecord) tmpRecordForName).setFieldValue(columnName, aValue);
							}
						}
					} else {
						recordForName.setFieldValue(columnName, aValue);
					}
					break;
				}
			}
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int).
		 */
		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			boolean isCellEditable = false;
			final String columnName = getColumnName(columnIndex);
			final ISimpleRecord rec = getRecordAt(rowIndex);
			final boolean specific = IFieldEnumeration.isSpecificField(columnName);
			if (!specific) {
				final boolean userRec = rec instanceof IRecord ? ((IRecord) rec).isGenerated()
						&& !((IRecord) rec).isDatabaseRecord() && ((IRecord) rec).getLinkedRecord() == null : false;
				if (userRec) {
					isCellEditable = true;
				} else {
					switch (columnName) {
					case INDEX_COL:
					case "DESC":
					case ADRESSE_COL:
						isCellEditable = false;
						break;
					case "DTYP":
						isCellEditable = dTypList != null && dTypList.length > 1;
						break;
					default:
						isCellEditable = true;
						break;
					}
				}
			} else {
				isCellEditable = DATA_TYPE_COL.equals(columnName);
			}
			return isCellEditable;
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			// Uses the class of the value in model row 0 so the class-keyed editors from the
			// constructor apply. For example, a DataType in row 0 gives the combo editor, while an
			// empty first cell yields String and the text editor.
			Class<?> columnClass = super.getColumnClass(columnIndex);

			if (getRowCount() > 0) {
				final Object valueAt = getValueAt(0, columnIndex);
				columnClass = valueAt != null ? valueAt.getClass() : columnClass;
			}
			return columnClass;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int).
		 */
		@Override
		public String getColumnName(final int column) {
			// Model indexes 0 to 4 name the fixed columns; higher indexes select from columnList
			// after subtracting five, so index 6 gives columnList.get(1). Out-of-range indexes
			// give an empty name.
			String colName = "";

			if (column >= 0 && column < persistentColumns.length) {
				colName = persistentColumns[column];
			} else if (column >= persistentColumns.length) {
				final int newcolumn = column - persistentColumns.length;
				if (newcolumn >= 0 && newcolumn < columnList.size()) {
					colName = columnList.get(newcolumn);
				}
			}
			return colName;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.table.AbstractTableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			return recordList.size();
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			// One column per fixed name plus one per field key in columnList.
			return persistentColumns.length + columnList.size();
		}
	}

	/**
	 * Update the list of the records.
	 *
	 * This list is filtered.
	 *
	 * @see #displayMode
	 * @see #fullRecordList
	 * @see #recordList
	 */
	private void updateModel() {
		// ALL takes the keys of the record map, while ANALOG and BINARY take the item's name
		// lists. Columns are rebuilt from the new names before filtering; nothing happens without
		// an item.
		if (iocItem != null) {
			fullRecordList.clear();
			switch (displayMode) {
			case ANALOG:
				fullRecordList.addAll(iocItem.getAnalogRecord());
				break;
			case BINARY:
				fullRecordList.addAll(iocItem.getBinaryRecord());
				break;
			default:
				final Map<String, ISimpleRecord> recordMap = iocItem.getRecordMap();
				if (recordMap != null) {
					fullRecordList.addAll(recordMap.keySet());
				}
				break;
			}
			updateColumnList();
			filterRecordList();
		}
	}

	/**
	 * Collects field keys from every record in fullRecordList, not only the filtered ones, in
	 * first-seen order and without duplicates, skipping hidden keys. As a result, columns stay the
	 * same while searching.
	 */
	private void updateColumnList() {
		columnList.clear();
		ISimpleRecord iRecord = null;
		Set<String> keySet = null;
		for (final String recordName : fullRecordList) {
			iRecord = getRecordForName(recordName);
			if (iRecord != null) {
				keySet = iRecord.getFieldKeys();
				for (final String key : keySet) {
					if (!columnList.contains(key) && !isHiddenColumn(key)) {
						columnList.add(key);
					}
				}
			}
		}
		// FORCE the display of the last added field
		if (lastAddedField != null) {
			// Removing and then appending moves the field to the last column even when a record
			// already had it. It is added even if no record reports the key yet.
			if (columnList.contains(lastAddedField)) {
				columnList.remove(lastAddedField);
			}
			columnList.add(lastAddedField);
			lastAddedField = null;
		}
		// FORCE suppression of the last deleted field
		if (lastDeletedField != null) {
			// The deleted field is dropped even if records still return it. It is then forgotten,
			// so a later rebuild shows it again if records still report it.
			if (columnList.contains(lastDeletedField)) {
				columnList.remove(lastDeletedField);
			}
			lastDeletedField = null;
		}
	}

	/**
	 * Hides INP, OUT and specific fields, except that ModbusType and File are always shown.
	 * Matching ignores case, so inp is hidden and file is shown.
	 */
	private boolean isHiddenColumn(final String fieldName) {
		return !("ModbusType".equalsIgnoreCase(fieldName) || "File".equalsIgnoreCase(fieldName))
				&& ("INP".equalsIgnoreCase(fieldName) || "OUT".equalsIgnoreCase(fieldName)
						|| IFieldEnumeration.isSpecificField(fieldName));
	}

	/**
	 * Tries the map key first, then scans the values for a record whose getName equals the name,
	 * which covers records whose map key differs from their current name. Returns null when
	 * neither matches or when the item or its map is null.
	 */
	private ISimpleRecord getRecordForName(final String recordName) {
		ISimpleRecord iRecord = null;
		final Map<String, ISimpleRecord> recordMap = iocItem != null ? iocItem.getRecordMap() : null;
		if (recordMap != null) {
			iRecord = recordMap.get(recordName);
			//SEARCH THE RECORD MAP
			if(iRecord == null) {
				final Collection<ISimpleRecord> values = recordMap.values();
				String recName = null;
				for (ISimpleRecord rec:values) {
					recName = rec.getName();
					if(recName.equals(recordName)) {
						iRecord = rec;
						break;
					}
				}
			}
			
		}
		return iRecord;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void iocChanged(final IocEvent event) {
		// Prefix updates rebuild the name lists and repaint. Single renames only repaint. Added or
		// deleted records rebuild names and columns, and field changes or info updates rebuild
		// only the columns. All other events just repaint the data.
		final EventType eventType = event.getEventType();
		switch (eventType) {
		case RECORD_NAME_PREFIX_UPDATE:
			updateModel();
			model.fireTableDataChanged();
			break;
		case RECORD_NAME_UPDATE:
			model.fireTableDataChanged();
			break;
		case RECORD_ADD:
		case RECORD_DELETE:
			updateModel();
			model.fireTableStructureChanged();
			break;
		case RECORD_FIELD_REMOVE:
		case RECORD_FIELD_ADD:
		case IOC_UPDATE_INFO:
			updateColumnList();
			model.fireTableStructureChanged();
			break;
		default:
			model.fireTableDataChanged();
			break;
		}
	}

	/**
	 * Cell renderer that shows a combo box for values in its item list and, for other values, bold
	 * italic text when any cell in the row is editable.
	 */
	protected class ComboBoxTableCellRenderer<T> extends DefaultTableCellRenderer implements TableCellRenderer {

		/** Dummy UID */
		private static final long serialVersionUID = -5593943087283319385L;

		protected final JComboBox<T> combo;

		// The original table cell font.
		protected Font classicFont;

		// The table cell font for editable cells.
		protected Font editFont;

		/**
		 * Takes the renderer's current font as the plain base and derives the edit font from it.
		 */
		public ComboBoxTableCellRenderer(final JComboBox<T> combo) {
			super();
			this.combo = combo;
			this.classicFont = getFont();
			deriveFont();
		}

		/**
		 * Only plain fonts become the base, so setting the bold italic edit font on this renderer
		 * does not replace classicFont.
		 */
		@Override
		public void setFont(final Font font) {
			super.setFont(font);
			if (font != null && !font.isBold() && !font.isItalic()) {
				this.classicFont = font;
				deriveFont();
			}
		}

		/**
		 * Adds bold and italic to the base style, so a plain 12-point font gives a bold italic
		 * 12-point font. A null base gives a null edit font.
		 */
		protected void deriveFont() {
			// Use 'bold italic' font for editable cells.
			if (classicFont == null) {
				editFont = null;
			} else {
				editFont = classicFont.deriveFont(classicFont.getStyle() | Font.BOLD | Font.ITALIC);
			}
		}

		// Reimplementation of the overridden method, that will render the combo
		// box cell.
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {

			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null) {
				// For a non-editable JComboBox, setSelectedItem ignores objects outside its list,
				// so comparing the selection with the value tests membership. A null value keeps
				// the default rendering.
				combo.setSelectedItem(value);
				if (value.equals(combo.getSelectedItem())) {
					// Display this cell as a combo box, if its value is a
					// combo box item.
					component = combo;
				} else {
					// Other table cells, that are editable, are displayed as
					// bold italic texts. Check all the column cell editabiliies
					// to decide whether the component cell can be edited.
					boolean editable = false;
					// Stops at the first editable cell of the row. Row and column are view indexes
					// passed to table.isCellEditable.
					for (int i = 0; i < table.getColumnCount() && !editable; i++) {
						if (table.isCellEditable(row, i)) {
							editable = true;
						}
					}
					if (editable) {
						component.setFont(editFont);
					} else {
						component.setFont(classicFont);
					}
				}
			}
			return component;
		}
	}

	/**
	 * Return <code>true</code> for the binary plc tab, <code>false</code>
	 * otherwise.
	 *
	 * @return the truth.
	 */
	private boolean isBinaryTable() {
		return displayMode == DisplayMode.BINARY;
	}

	/**
	 * Standalone demo of a sortable JXTable with the same sort-icon header renderer and a
	 * selection listener that prints the selected rows. It does not use RecordTable.
	 */
	public static void main(String[] args) {
		String[] columns = { "Id", "Name", "Hourly Rate", "Part Time" };

		// Create some data

		Object[][] data = { { 1, "John", 40.0, false }, { 2, "Rambo", 70.0, false }, { 3, "Zorro", 60.0, true },
				{ 4, "Zaza", 50.0, true }, };

		JXTable jtable = new JXTable(data, columns);
		JTableHeader tableHeader = jtable.getTableHeader();
		// Same sort-icon logic as the table's header renderer, without tooltips or column
		// highlight.
		final DefaultTableCellRenderer headerRenderer = new DefaultTableCellRenderer() {

			private static final long serialVersionUID = 2144151507026452760L;

			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value,
					final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				if (c instanceof JLabel) {
					((JLabel) c).setHorizontalTextPosition(SwingConstants.LEFT);
					final TableColumn sortedColumn = jtable.getSortedColumn();
					if (sortedColumn != null) {
						final int modelIndex = sortedColumn.getModelIndex();
						final SortOrder sortOrder = jtable.getSortOrder(jtable.convertColumnIndexToView(modelIndex));
						final boolean asc = sortOrder == SortOrder.ASCENDING;
						if (modelIndex == jtable.convertColumnIndexToModel(column)) {
							((JLabel) c).setIcon(Icons.getSortingIcon(asc));
						} else {
							((JLabel) c).setIcon(null);
						}
					} else {
						((JLabel) c).setIcon(null);
					}
				}
				return c;
			}
		};

		TableModel model = jtable.getModel();
		// Prints the class of the model that JXTable created for the array data.
		System.out.println("model2" + model.getClass().getName());
		jtable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Selected rows are view indexes and jtable.getValueAt also takes view indexes, so
				// the printed id and name follow the sorted order.
				final int[] selectedRows = jtable.getSelectedRows();
				System.out.println("selectedRows=" + Arrays.toString(selectedRows));
				if (selectedRows != null && selectedRows.length > 0) {
					for (int i : selectedRows) {
						final Object id = jtable.getValueAt(i, 0);
						final Object name = jtable.getValueAt(i, 1);
						System.out.println("Selected " + i + " name =" + name);
						System.out.println("Selected " + i + " id =" + id);
					}
				}
			}
		});

		tableHeader.setDefaultRenderer(headerRenderer);

		// Create a frame
		final JFrame frame = new JFrame();

		// Closing the frame ends the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Add the table to a scrolling pane
		frame.add(new JScrollPane(jtable));

		frame.setTitle("Table Example");
		frame.pack();
		frame.setVisible(true);
	}

}
