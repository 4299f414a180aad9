/*
 * Shows open dialogs for picking a file, a directory, or either, and returns the chosen File, or
 * null when the user does not approve. All three public entry points go through createFileChooser,
 * which builds one JFileChooser on first use and reuses it after that. Any setting a call does not
 * overwrite therefore carries over to the next call. Each dialog is owned by a single hidden,
 * always-on-top frame so that the chooser appears above other windows.
 */
package heps.epics.plcparser.view;

import java.awt.Image;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileChooserDialog {
 
	/**
	 * Created lazily by createFileChooser and shared by every dialog method; the local variables
	 * of the same name in those methods refer to this same instance.
	 */
	private static JFileChooser fileChooser = null;
	/**
	 * Never made visible; it only owns the dialogs and carries the icon set by
	 * createSingleFileDialog.
	 */
	private static JFrame frame             = new JFrame();
	
	
	public static File createFileDialog(String dialogTitle, String currentPath, String filterNames, String ... filterExtensions){
		
		JFileChooser fileChooser = createFileChooser(dialogTitle, currentPath);
		fileChooser.setFileFilter(new FileNameExtensionFilter(filterNames, filterExtensions));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		frame.setAlwaysOnTop(true);
		// showOpenDialog blocks until the user approves, cancels or closes the dialog; only
		// APPROVE_OPTION yields a file, and any other outcome returns null.
		int returnVal = fileChooser.showOpenDialog(frame);
		File selected = null;
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			selected = fileChooser.getSelectedFile();
        }
		return selected;
	}
	
	public static File createSingleFileDialog(String dialogTitle, String currentPath, String filterNames, String ... filterExtensions){
		return FileChooserDialog.createSingleFileDialog(dialogTitle, null, currentPath, filterNames, filterExtensions);
	}
	
	public static File createSingleFileDialog(String dialogTitle, Image aimage, String currentPath, String filterNames, String ... filterExtensions){
		JFileChooser fileChooser = createFileChooser(dialogTitle, currentPath);
		fileChooser.setFileFilter(new FileNameExtensionFilter(filterNames, filterExtensions));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		frame.setAlwaysOnTop(true);
		// The shorter overload passes a null image through to here.
		frame.setIconImage(aimage);
		int returnVal = fileChooser.showOpenDialog(frame);
		File selected = null;
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			selected = fileChooser.getSelectedFile();
        }
		return selected;
	}
	
	private static JFileChooser createFileChooser(String dialogTitle, String currentPath){
		if(fileChooser==null){
			if(currentPath !=null){
				fileChooser = new JFileChooser(currentPath);
			}else{
				fileChooser = new JFileChooser();
			}
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setControlButtonsAreShown(true);
		}
		fileChooser.setDialogTitle(dialogTitle);
		// When currentPath is null, the reused chooser keeps whatever directory it showed last.
		if(currentPath !=null){
			fileChooser.setCurrentDirectory(new File(currentPath));
		}
		
		return fileChooser;
	}
	
	public static File createDirectoryDialog(String dialogTitle, String currentPath){
		
		JFileChooser fileChooser = createFileChooser(dialogTitle, currentPath);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		frame.setAlwaysOnTop(true);
		int returnVal = fileChooser.showOpenDialog(frame);
		File selected = null;
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			selected = fileChooser.getSelectedFile();
        }
		return selected;
	}
}
