package heps.epics.plcparser.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Modal dialog asking the user to select items in a list. The same dialog can be shown several
 * times; each {@link #show()} gives a new result.
 */
public class ListDialog {

	private final JDialog dialog;
	private final JList<Object> list;
	/** Null when the "generate input records" option is not offered. */
	private final JCheckBox generateInputCheckBox;

	/** Items chosen with OK; null when the dialog was cancelled or closed. */
	private volatile List<Object> selectedItems = null;

	/**
	 * @param title title of the dialog
	 * @param message text shown above the list
	 * @param items the items to choose from (shown with their toString)
	 * @param offerGenerateInput true to show the "generate input records" check box
	 * @param icon icon of the dialog window, may be null
	 */
	public ListDialog(String title, String message, Object[] items, boolean offerGenerateInput, Image icon) {
		// A null owner and modal true: setVisible(true) blocks until the dialog is hidden.
		dialog = new JDialog((java.awt.Frame) null, title, true);
		// Hiding instead of disposing lets the same dialog be shown again. A close from the window
		// leaves the result null because show() reset it.
		dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		if (icon != null) {
			dialog.setIconImage(icon);
		}

		// Null items give an empty list rather than an exception.
		list = new JList<Object>(items != null ? items : new Object[0]);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Shows between 4 and 12 rows. For example, 2 items show 4 rows and 30 items show 12.
		list.setVisibleRowCount(Math.min(Math.max(list.getModel().getSize(), 4), 12));

		JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		centerPanel.add(new JLabel(message), BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(list), BorderLayout.CENTER);
		if (offerGenerateInput) {
			generateInputCheckBox = new JCheckBox("Generate input records");
			generateInputCheckBox.setName("generateInput");
			centerPanel.add(generateInputCheckBox, BorderLayout.SOUTH);
		} else {
			generateInputCheckBox = null;
		}

		JButton okButton = new JButton("OK");
		okButton.setName("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selection is copied, so later changes to the list do not alter the result.
				selectedItems = new ArrayList<Object>(list.getSelectedValuesList());
				dialog.setVisible(false);
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setName("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectedItems = null;
				dialog.setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(centerPanel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		dialog.setContentPane(contentPane);
		// Enter presses OK.
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.pack();
	}

	/**
	 * Show the dialog and wait until it is closed (OK, Cancel or the window close button).
	 */
	public void show() {
		// Cleared before each showing, so an OK from an earlier showing is not returned after a
		// cancel.
		selectedItems = null;
		dialog.setLocationRelativeTo(null);
		// Returns only once OK, Cancel or the close button has hidden the dialog.
		dialog.setVisible(true);
	}

	/**
	 * @return the items chosen with OK, in list order (empty if none); null when the dialog was
	 *         cancelled or closed
	 */
	public List<Object> getSelectedItems() {
		return selectedItems;
	}

	/**
	 * @return true when the "generate input records" check box is offered and checked
	 */
	public boolean isGenerateInputSelected() {
		return generateInputCheckBox != null && generateInputCheckBox.isSelected();
	}

}
