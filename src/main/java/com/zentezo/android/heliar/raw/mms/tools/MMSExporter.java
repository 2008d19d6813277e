/*
 * Exports MMS messages as UTF-8 text files into an "mb" folder on external storage. The list form
 * names each file from subject and address, fetches the message again by id through MMSManager and
 * passes it to the single-message form. That form logs the full content, skips writing when
 * external storage isn't writable, creates the folder and rejects any name that resolves outside
 * it.
 */
package com.zentezo.android.heliar.raw.mms.tools;

import android.os.Environment;
import android.util.Log;

import com.zentezo.android.heliar.raw.mms.MMS;
import com.zentezo.android.heliar.raw.mms.MMSManager;
import com.zentezo.android.heliar.utils.FileSystem;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A simple MMS Export tool. You can use this class to export MMS to SD card as
 * text files.
 */
public class MMSExporter {

	public static final String MMS_EXPORT_CHARSET = "UTF-8";

	public static void export(List<MMS> mmss) {
		for (MMS mms : mmss) {
			// For subject "News" and address "555" the name is "News_555_.txt"; subject and
			// address go in as they are, which is why the single-message export checks the
			// resolved path.
			String filename = mms.getSubject() + "_" + mms.getAddress() + "_"
					+ ".txt";
			export(MMSManager.getInstance().getMMS(mms.getId()), filename);
		}
	}

	public static void export(MMS mms, String filename) {
		String content = mms.getFullContent();
		
		Log.d("Heliar-Log", content);
		if (FileSystem.isExternalStorageWriteable()) {
			File sdCard = Environment.getExternalStorageDirectory();
			File exportDir = new File(sdCard + "/mb");
			exportDir.mkdirs();
			File file = new File(exportDir, filename);
			try {
				if (!isInsideDirectory(exportDir, file)) {
					throw new IOException("Export file outside of export folder: " + filename);
				}
				FileSystem.writeFile(content, file, MMS_EXPORT_CHARSET, true);
			} catch (IOException e) {
				Log.v("Heliar-Log", e.getMessage());
			}
		}
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Appending the separator stops a sibling such as "/sdcard/mbx/a.txt" from passing as
		// inside "/sdcard/mb".
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
