/*
 * Deletes the files under the app home directory. The constructor walks the directory tree on the
 * calling thread: it collects every file and deletes directories that are already empty. Later,
 * run() deletes the collected files on this thread, so start() must follow construction.
 */
package com.zentezo.android.heliar.pub.storage;

import android.content.Context;
import android.util.Log;

import com.zentezo.android.heliar.pub.ServiceManager;
import com.zentezo.android.heliar.utils.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * clean app home directory on first run
 *
 */
public class FirstRunCleaner extends Thread {
	
	private List<File> oldFiles = new ArrayList<File>();
	
	public FirstRunCleaner(Context context) {
		long last = System.currentTimeMillis();
		File directory = ServiceManager.getInstance().getFileStorageService()
			.getHeliarHomeDirectory();
		listFiles(directory);
		Log.d("Heliar-Log", "list files usage:" + (System.currentTimeMillis() - last));
		
	}
	
	private void listFiles(File f) {
		if (f == null || !f.exists()) {
			return;
		}
		
		if (f.isFile()) {
			oldFiles.add(f);
			return;
		}
		
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			// An empty directory is deleted during the scan. A non-empty one is only descended
			// into, so it is left in place even after its files are deleted.
			if (children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					listFiles(children[i]);
				}
			} else {
				f.delete();
			}
		}
	}
	
	private void cleanOldFile() {
		for (File f : oldFiles) {
			FileSystem.delete(f);
		}
	}
	
	@Override
	public void run() {
		cleanOldFile();
	}

}
