package com.zentezo.android.heliar.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.List;

/**
 * File utility which providing common operations(such as copy, move, delete, get filename extension, etc).
 * 
 */
public class FileSystem {
	// ---- Member Fields ----
	private static final int BUFFER_SIZE = 1024;

	// ****************************************************************************************************
	// ---- Public Methods ----
	// ****************************************************************************************************
	/**
	 * Get the available space of the input path.
	 * 
	 * @param path
	 *            Your file's path.
	 * @return The available space of the file system.
	 */
	public static long getAvailableSpace(String path) {
		StatFs statFs = new StatFs(path);
		long blockSize = statFs.getBlockSize();
		// Both block counts are int while blockSize is long, so the product is computed in long
		// and does not overflow for large volumes.
		return statFs.getAvailableBlocks() * blockSize;
	}

	/**
	 * Get total space of the input path.
	 * 
	 * @param path
	 *            Your file's path.
	 * @return The total space of the file system.
	 */
	public static long getTotalSpace(String path) {
		StatFs statFs = new StatFs(path);
		long blockSize = statFs.getBlockSize();
		// Total bytes are the block count times the block size, computed in long; for example 1000
		// blocks of 4096 bytes gives 4096000.
		return statFs.getBlockCount() * blockSize;
	}

	/**
	 * Get external storage state.
	 * 
	 * @return True if the external storage available to read, otherwise false.
	 */
	public static boolean isExternalStorageAvailable() {
		boolean externalStorageAvailable;
		String state = Environment.getExternalStorageState();
		// Mounted and read-only mounted both count as available, so this answers "can read", not
		// "can write".
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			externalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			externalStorageAvailable = false;
		}
		// This logs at error level on every call, whatever the result.
		Log.e("Heliar-Log", "externalStorageAvailable = " + externalStorageAvailable);
		return externalStorageAvailable;
	}

	/**
	 * Get external storage state.
	 * 
	 * @return True if the external storage available to write, otherwise false.
	 */
	public static boolean isExternalStorageWriteable() {
		boolean externalStorageWriteable;
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts as writable; a read-only mount returns false here.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			externalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			externalStorageWriteable = false;
		}
		return externalStorageWriteable;
	}

	/**
	 * Copy one file to another location see whether or not the <b>Override</b> flag. you could copy a file or directory to another
	 * directory, but it also cannot have same file or directory name as the source file or directory. when the target is not exists,
	 * parent directory of the target will be checked first, if it is not exists too, this method will be abort.
	 * 
	 * @param source
	 *            The source file (maybe file or directory).
	 * @param target
	 *            The target(File or directory).
	 * @param overRide
	 *            If need to override the exist file or directory.
	 * @return True if the operator finished correct.
	 */
	public static boolean copy(File source, File target, boolean overRide) throws IOException {
		// Checking parameters.
		if (source == null) {
			throw new IOException("Parameter[source] is null!");
		}
		if (target == null) {
			throw new IOException("Parameter[target] is null!");
		}
		if (!source.exists()) {
			throw new IOException("Parameter[source=" + source + "] did not exist!");
		}

		// Output flag.
		boolean success = false;

		// Start process.
		if (source.isFile()) { // Parameter source is a file.
			// A missing target is taken as the exact destination path; only its parent has to
			// exist, so a missing parent throws instead of being created.
			if (!target.exists()) { // Parameter target not exist.
				// Make sure the parent directory of the parameter target is exist.
				if (target.getParentFile() != null && target.getParentFile().exists()) {
					writeFile(source, target);
					success = true;
				} else {
					throw new IOException("Parent directory[" + target.getParentFile() + "] of the parameter[target=" + target
							+ "] did not exist!");
				}
			} else { // Parameter target is exist.
				if (target.isFile()) { // Parameter target is a file.
					// When overRide is false, or the old file cannot be deleted, nothing is
					// written and the method returns false without throwing.
					if (overRide && delete(target)) { // Need override.
						writeFile(source, target);
						success = true;
					}
				} else if (target.isDirectory()) { // Parameter target is a directory.
					// Name matching follows getSameNameFile, so on Windows a file whose name
					// differs only in case counts as the same file.
					File sameNameFile = getSameNameFile(source, target.listFiles());
					if (sameNameFile != null) { // Parameter target is included a same name file with parameter source.
						if (sameNameFile.isFile()) { // It is a file.
							// overRide the file.
							if (overRide && delete(sameNameFile)) { // Need override.
								writeFile(source, sameNameFile);
								success = true;
							}
						} else if (sameNameFile.isDirectory()) { // It is a directory.
							// A file is never copied over a directory of the same name; this
							// throws instead of returning false.
							throw new IOException("Parameter[target=" + target + "] included a same name directory as parameter[source="
									+ source + "]!");
						}
					} else { // Parameter target didn't include any same name file with parameter source.
						writeFile(source, new File(target, source.getName()));
						success = true;
					}
				}
			}
		} else if (source.isDirectory()) { // Parameter source is a directory.
			// A directory source needs an existing target directory, and the copy is placed inside
			// it under the source's own name.
			if (!target.exists()) {
				throw new IOException("Parameter[target=" + target + "] did not exist!");
			}
			if (target.isFile()) {
				throw new IOException("Parameter[target=" + target + "] is a file, Directory can't copy to a file!");
			}
			if (target.isDirectory()) { // Parameter target is a directory.
				File sameNameFile = getSameNameFile(source, target.listFiles());
				if (sameNameFile != null) { // Parameter target is included a same name file with parameter source.
					if (sameNameFile.isFile()) { // It is a file.
						throw new IOException("Parameter[target=" + target + "] included a same name file as parameter[source=" + source
								+ "]!");
					} else if (sameNameFile.isDirectory()) { // It is a directory.
						// The contents are merged into the existing same-name directory, so files
						// already there and not in the source are left alone.
						File[] files = source.listFiles();
						// An empty source directory counts as copied.
						success = true;
						for (int i = 0; i < files.length; i++) {
							// Each child's result overwrites the flag, and the first failure stops
							// the loop, so children that were already copied stay in place.
							success = copy(files[i], sameNameFile, overRide);
							if (!success) {
								break;
							}
						}
					}
				} else { // Parameter target didn't include any same name file with parameter source.
					File sourceInTarget = new File(target, source.getName());
					// If mkdir fails, success stays false and nothing is copied.
					if (sourceInTarget.mkdir()) {
						File[] files = source.listFiles();
						// An empty source directory counts as copied.
						success = true;
						for (int i = 0; i < files.length; i++) {
							success = copy(files[i], sourceInTarget, overRide);
							if (!success) {
								break;
							}
						}
					}
				}
			}
		}
		// False means something was skipped, for example an existing file with overRide off, or a
		// failed mkdir; bad parameters throw instead.
		return success;
	}

	/**
	 * Copy list of file to one location see whether or not the <b>Override</b> flag. More details, See copy(File, File, overRide).
	 * 
	 * @param sources
	 *            The source files list.
	 * @param target
	 *            The target(File or directory).
	 * @param overRide
	 *            If need to override the exist file or directory.
	 * @return True if the operator finished correct.
	 */
	public static boolean copy(List<File> sources, File target, boolean overRide) throws IOException {
		// Checking parameters.
		if (sources == null) {
			throw new IOException("Parameter[source] is null!");
		}
		if (target == null) {
			throw new IOException("Parameter[target] is null!");
		}

		// Output flag.
		boolean success = true;

		// Start process.
		for (int i = 0; i < sources.size(); i++) {
			// The first failure stops the loop, so files already copied stay copied and later ones
			// are never tried. An empty list returns true.
			if (success && copy(sources.get(i), target, overRide)) {
				success = true;
			} else {
				success = false;
			}
			if (!success) {
				break;
			}
		}
		return success;
	}

	/**
	 * Move file from one location to another location, see whether or not the <b>Override</b> flag.
	 * 
	 * @param source
	 *            The source file or directory.
	 * @param target
	 *            The target(File or directory).
	 * @param overRide
	 *            If need to override the exist file or directory.
	 * @return True if the operator finished correct.
	 */
	public static boolean move(File source, File target, boolean overRide) throws IOException {
		// Start process.
		return (copy(source, target, overRide) && delete(source));
	}

	/**
	 * Move list of file to another location, see whether or not the <b>Override</b> flag.
	 * 
	 * @param sources
	 *            The source files list.
	 * @param target
	 *            The target(File or directory).
	 * @param overRide
	 *            If need to override the exist file or directory.
	 * @return True if the operator finished correct.
	 */
	public static boolean move(List<File> sources, File target, boolean overRide) throws IOException {
		// Checking parameters.
		if (sources == null) {
			throw new IOException("Parameter[source] is null!");
		}
		if (target == null) {
			throw new IOException("Parameter[target] is null!");
		}

		// Output flag.
		boolean success = true;

		// Start process.
		for (int i = 0; i < sources.size(); i++) {
			// Each source is copied and then deleted before the next one starts, so a failure
			// partway leaves the earlier sources already moved.
			if (success && move(sources.get(i), target, overRide)) {
				success = true;
			} else {
				success = false;
			}
			if (!success) {
				break;
			}
		}
		return success;
	}

	/**
	 * Delete file or directory.
	 * 
	 * @param target
	 *            The file or directory that need to been delete.
	 * @return True if the operator finished correct.
	 */
	public static boolean delete(File target) {
		// Output flag.
		boolean success = false;

		// Start process.
		if (target != null && target.exists()) {
			if (target.isFile()) {
				success = target.delete();
			} else if (target.isDirectory()) {
				File[] files = target.listFiles();
				// Children are removed first because File.delete only removes an empty directory;
				// each child's result is ignored, and the final delete reports failure if anything
				// remained.
				for (int i = 0; i < files.length; i++) {
					delete(files[i]);
				}
				success = target.delete();
			}
		}
		// False is also returned for a null or missing target.
		return success;
	}

	/**
	 * Return file or directory extension.
	 * 
	 * @param file
	 *            The parameter is <code>File</code> data type.
	 * @return If input parameters are null return null;<br>
	 *         If the File object not include any filename extension, then return empty string;<br>
	 *         Else return the File extension String(without filename ".").
	 */
	public static String getFilenameExtension(File file) {
		if (file == null) {
			return null;
		} else {
			return getFilenameExtension(file.getName());
		}
	}

	/**
	 * Return file or directory extension.
	 * 
	 * @param filepath
	 *            The parameter is <code>String</code> data type.
	 * @return If input parameters are null return null;<br>
	 *         If the File object not include any filename extension, then return empty string;<br>
	 *         Else return the File extension String(without filename ".").
	 */
	public static String getFilenameExtension(String filepath) {
		// Output String value.
		String resultValue = "";

		if (filepath == null) {
			resultValue = null;
		} else if ("".equals(filepath)) {
			resultValue = "";
		} else {
			// The last dot of the file name is used, so for "a.tar.gz" this gives "gz"; a dot in a
			// folder name does not count, so "dir.v1/readme" gives "".
			int dotPos = filepath.lastIndexOf(".");
			if (dotPos != -1 && dotPos > filepath.lastIndexOf(File.separator)) {
				resultValue = filepath.substring(dotPos + 1);
			}
		}
		return resultValue;
	}

	/**
	 * Delete the specified directory and files.
	 * 
	 * @param dirPath
	 *            The specified directory.
	 */
	public static boolean deleteDir(File dirPath) {
		// Unlike delete, the first child that fails stops the walk and returns false, leaving the
		// rest in place.
		if (dirPath.isDirectory()) {
			String[] children = dirPath.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dirPath, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dirPath.delete();
	}

	/**
	 * Read string content from file.
	 * 
	 * @param file
	 *            The file object.
	 * @param charset
	 *            The charset String.
	 * @return String content.
	 */
	public static String readFile(File file, String charset) throws IOException {
		Reader reader = null;
		int charCount = 0;
		StringBuilder result = new StringBuilder();

		try {
			// If the file cannot be opened, reader stays null and the close in finally throws a
			// NullPointerException, which is swallowed. The original IOException then still
			// propagates.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
			char[] buffer = new char[BUFFER_SIZE];
			while ((charCount = reader.read(buffer, 0, buffer.length)) != -1) {
				result.append(buffer, 0, charCount);
			}
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		return result.toString();
	}

	/**
	 * Write string content to file.
	 * 
	 * @param file
	 *            The file object.
	 * @param charset
	 *            The charset String.
	 * @param append
	 *            Append to exist file or create new file to write.
	 */
	public static void writeFile(String content, File file, String charset, boolean append) throws IOException {
		Writer writer = null;

		try {
			// When append is false, any existing file is truncated.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), charset));
			writer.write(content);
			writer.flush();
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Format the file size integer value.FI:123456 KB; 123456 MB;
	 * 
	 * @param fileSize
	 *            The file size integer value.
	 * @param decimalPos
	 *            Decimal digit count value.
	 * @return String value formatted.
	 */
	public static String formatFileSize(long fileSize, int decimalPos) {
		// Output result.
		String ret = "0";

		// Formatter.
		NumberFormat fmt = NumberFormat.getNumberInstance();
		// A negative decimalPos leaves the locale formatter's default number of fraction digits.
		if (decimalPos >= 0) {
			fmt.setMaximumFractionDigits(decimalPos);
		}

		// Sizes above 1 MB are shown in MB, sizes above 10 KB in KB, and anything else in bytes.
		// For example 2097152 gives "2 MB", 20480 gives "20 KB", and 5000 gives "5,000 Bytes" in
		// locales that group digits.
		double sizeInUnit = fileSize / 1024.0 / 1024.0;
		if (sizeInUnit > 1) {
			ret = fmt.format(sizeInUnit).concat(" MB");
		} else {
			sizeInUnit = fileSize / 1024.0;
			if (sizeInUnit > 10) {
				ret = fmt.format(sizeInUnit).concat(" KB");
			} else {
				ret = fmt.format(fileSize).concat(" Bytes");
			}
		}
		return ret;
	}

	/**
	 * Find matched file in special dir
	 * 
	 * @param dirPath
	 *            The path of the file's dir
	 * @param fileName
	 *            The name of the file need to find
	 * @return The match file's path if found it, null if can not find it
	 * @throws IOException
	 */
	public static String findFilePathByNameInSpecialDir(String dirPath, String fileName) throws IOException {
		File dir = new File(dirPath);
		String result = null;

		if (!dir.exists()) {
			throw new IOException("directory '" + dirPath + "' is not exist!!");
		}

		if (!dir.isDirectory()) {
			throw new IOException("directory '" + dirPath + "' is not a directory!!");
		}

		File[] files = dir.listFiles();
		// A directory that cannot be listed holds no match.
		if (files == null) {
			return result;
		}

		// The search is depth first in listFiles order, and the first match wins. Matching
		// compares only the name before the last dot, so "report" matches "report.txt"; files with
		// no dot never match.
		for (File file : files) {
			if (file.isDirectory()) {
				String found = findFilePathByNameInSpecialDir(file.getPath(), fileName);
				if (found != null) {
					result = found;
					break;
				}
			} else {
				String tempFileName = file.getName();
				if (tempFileName.contains(".")) {
					String subStringName = tempFileName.substring(0, tempFileName.lastIndexOf("."));
					if (subStringName.equals(fileName)) {
						result = file.getPath();
						break;
					}
				}
			}
		}

		return result;
	}

	// ****************************************************************************************************
	// ---- Private Methods ----
	// ****************************************************************************************************
	/**
	 * Copy the content of one file into another file.
	 * 
	 * @param from
	 *            The source file.
	 * @param to
	 *            The destination file.
	 */
	private static void writeFile(File from, File to) throws IOException {
		if (from == null) {
			throw new IOException("Parameter[from] is null!");
		}
		if (to == null) {
			throw new IOException("Parameter[to] is null!");
		}
		if (!from.exists()) {
			throw new IOException("Parameter[from=" + from + "] did not exist!");
		}
		if (!from.isFile()) {
			throw new IOException("Parameter[from=" + from + "] is not a file!");
		}

		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(from));
		// If opening the target fails, the input stream opened on the line above is closed.
		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(to));
		} catch (IOException e) {
			bis.close();
			throw e;
		}
		try {
			int readCount = -1;
			byte[] buffer = new byte[BUFFER_SIZE];
			while ((readCount = bis.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, readCount);
			}
			// The last flush's error is thrown, so a truncated copy is reported.
			bos.close();
		} finally {
			try {
				bos.close();
			} catch (Exception e) {
			}
			try {
				bis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Get the same name file.
	 * 
	 * @param target
	 *            The compare basic file
	 * @param scope
	 *            The files need to compare
	 * @return if 'scope' include same name file then return it, or return null.
	 */
	private static File getSameNameFile(File target, File[] scope) {
		// Return value.
		File sameNameFile = null;

		// Compare file name.
		if (target != null && scope != null) {
			for (int i = 0; i < scope.length; i++) {
				// The property is read again for every entry, but it gives the same answer each
				// time; on Windows, names are compared without regard to case.
				String OSName = System.getProperty("os.name").toLowerCase();
				if (OSName.indexOf("windows") != -1) { // ignore character case
					if (scope[i].getName().equalsIgnoreCase(target.getName())) {
						sameNameFile = scope[i];
						break;
					}
				} else if (scope[i].getName().equals(target.getName())) {
					sameNameFile = scope[i];
					break;
				}
			}
		}
		return sameNameFile;
	}

}
