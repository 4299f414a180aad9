package heps.epics.plcparser.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class that contains static utils methods
 *
 */
public class FileUtil {

	/** Sufix to add to the name of a backup file */
	public static final String BACKUP_PREFIX = "backup_";
	/** Directory name for backup files */
	public static final String BACKUPFOLDER = "backups";
	/** separator between backup suffix and number of the backup */
	public static final String BACKUP_SEP = "_";

	/**
	 * Generate backup file for the given file.
	 * @param originFile file to generate backup
	 * @return path to the generated backup file. Null if no backup file is generated.
	 */
	public static String generateBackup(File originFile) {
		// Stays null unless the origin exists and is a regular file, so callers must check the
		// result before use.
		String backupFileName = null;
		if (originFile != null && originFile.exists() && originFile.isFile() ) {
			// get backup number
			File parentPath = originFile.getParentFile();
			String backupPath = parentPath.getAbsolutePath()+File.separator+BACKUPFOLDER;
			File backupFolder = new File(backupPath);
			if(!backupFolder.exists()) {
				backupFolder.mkdir();
			}
			// Counts every file in the backups folder whose name ends with the origin file name; a
			// file with a longer name sharing that ending is counted too.
			File[] listFiles = backupFolder.listFiles();
			String fileName = originFile.getName();
			int backupIndex = 0;
			for (File file : listFiles) {
				if(file.getName().endsWith(fileName)) {
					backupIndex++;
				}
			}
			
			// After more than ten matches the oldest backup is overwritten in turn instead of the
			// folder growing.
			if(backupIndex>10) {
				backupIndex=0;
				for (int i = 1; i <= 10; i++) {
					if(new File(backupFolder, BACKUP_PREFIX+i+BACKUP_SEP+fileName).lastModified() < new File(backupFolder, BACKUP_PREFIX+backupIndex+BACKUP_SEP+fileName).lastModified()) {
						backupIndex = i;
					}
				}
			}

			// Example: third backup of "plc.db" becomes "backups/backup_2_plc.db" beside the
			// origin.
			String newCopy = backupFolder.getAbsolutePath()+File.separator+BACKUP_PREFIX+backupIndex+BACKUP_SEP+fileName;
			backupFileName = newCopy;
			File newCopyFile = new File(newCopy);
			// create backup copy
			copyFile(originFile, newCopyFile);
		}
		return backupFileName;
	}
	
	/**
	 * Make a copy of source file into dest file
	 * @param source
	 * @param dest
	 */
	public static void copyFile(File source, File dest)  {
		try (InputStream is = new FileInputStream(source)) {
			copyFile(is, dest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void copyFile(InputStream is, File dest) {

		try (OutputStream os = new FileOutputStream(dest)) {
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream; stopping on anything not positive also ends the
			// loop on a zero-length read.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
