package heps.epics.plcparser.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The FileBrowserFieldButton is a panel mixing FileChooser text field and FileChooser button.
 *
 */
public class FileBrowserFieldButton extends JPanel implements ActionListener, KeyListener{

	/** Serial version UID. */
	private static final long serialVersionUID = -3527915482927053991L;

	/** The TextField containing the file value. */
	private JTextField filePathField = null;

	/** The JFileChooser component. */
	private JFileChooser fileChooser = null;

	/** The key listener list. */
	private List<KeyListener> listeners = null;

	/**
	 * Constructor for the FileBrowserFieldButton.
	 * 
	 */
	public FileBrowserFieldButton(){
		super(new BorderLayout());
		this.listeners = new ArrayList<>();
		this.filePathField = new JTextField();
		// This panel listens to its own text field and forwards each key release to its listeners
		// with itself as the source. ConfigurationPanel then finds the parameter by this panel's
		// name, not the inner field's.
		this.filePathField.addKeyListener(this);  // the FileBrowserFieldButton is considered as a key listener since it is a composed comp.
		this.add(filePathField, BorderLayout.CENTER);
		JButton openDialog = new JButton("..."); 
		this.add(openDialog, BorderLayout.EAST);
		openDialog.setToolTipText("Select an ioc directory");
		openDialog.addActionListener(this);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (this.fileChooser == null) {
			String currentPath = this.getText();
			// The chooser is created once, starting in the directory that is in the field the
			// first time it opens. Later edits to the field do not change where it starts.
			this.fileChooser = (currentPath == null || currentPath.isEmpty() ? new JFileChooser() : new JFileChooser(currentPath));
			this.fileChooser.setMultiSelectionEnabled(false);
			this.fileChooser.setControlButtonsAreShown(true);
			this.fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			this.fileChooser.setDialogTitle("Directory selection");
		}
		File selectedFile = this.fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? this.fileChooser.getSelectedFile() : null;
		// When the dialog is cancelled the text is left as it was.
		String filePath = (selectedFile == null ? null : selectedFile.getAbsolutePath());
		if (filePath != null) {
			this.setText(filePath);
		}
		// Listeners are notified even when nothing was chosen, so the current text is always
		// checked again.
		this.notifyListener();
	}

	/**
	 * Adds the key listener.
	 *
	 * @param l the key listener
	 */
	public void addComponentKeyListener(KeyListener l) {
		if(!this.listeners.contains(l)) {
			this.listeners.add(l);
		}
	}

	/**
	 * Removes the key listener.
	 *
	 * @param l the key listener
	 */
	public void removeComponentKeyListener(KeyListener l) {
		if(this.listeners.contains(l)) {
			this.listeners.remove(l);
		}
	}

	/**
	 * Notify key listeners.
	 */
	private void notifyListener() {
		if(listeners != null && !listeners.isEmpty()) {
			// This is a synthetic key-release event with no key code and a null character.
			// Receivers should only use its source, which is this panel.
			KeyEvent event = new KeyEvent(this, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, 0, '\0'); 
			for(KeyListener keyl : this.listeners) {
				keyl.keyReleased(event);
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setBackground(java.awt.Color)
	 */
	@Override
	public void setBackground(Color bg) {
		// Only the text field is recoloured, so an error background shows on the path and not on
		// the whole panel. The field can still be null while the JPanel constructor runs.
		if(this.filePathField != null) {
			this.filePathField.setBackground(bg);
		}
	}

	/**
	 * Gets the file.
	 *
	 * @return the file
	 */
	public File getFile() {
		String text = this.getText();
		// Blank or whitespace-only text counts as no file and returns null.
		return (text == null || text.trim().isEmpty() ? null : new File(text));
	}

	/**
	 * Gets the text.
	 *
	 * @return the text
	 */
	public String getText() {
		return this.filePathField != null ? this.filePathField.getText() : "";
	}

	/**
	 * Sets the text.
	 *
	 * @param text the new text
	 */
	public void setText(String text) {
		if(this.filePathField != null) {
			this.filePathField.setText(text);
		}
	}

	/**
	 * Main function for tests.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		FileBrowserFieldButton fileBrowserFieldButton = new FileBrowserFieldButton();
		JFrame frame = new JFrame("FileBrowserButton");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(fileBrowserFieldButton);
		frame.pack();
		frame.setVisible(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		//nothing to see here
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		//nothing to see here
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		this.notifyListener();
	}

}
