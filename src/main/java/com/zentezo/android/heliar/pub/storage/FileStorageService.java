/*
 * Declares operations for external storage availability, free space, a home directory and its
 * cleaning, plus shared constants: a default size of 100*1024 = 102400, a no-media file name and
 * the home folder name.
 */
package com.zentezo.android.heliar.pub.storage;

import java.io.File;

/**
 * file storage service
 *
 */
public interface FileStorageService {
	
	public static final long DEFAULT_MMS_SIZE = 100*1024;
	
	public static final String FILE_NO_MEDIA = ".nomedia";
	
	public static final String HELIAR_HOME_PATH = "Heliar";
	
	public boolean isExternalStorageAvailable();
	
	public long getSDCardAvailableSpace();
	
	public long getPathAvailableSpace(String path);
	
	public File getHeliarHomeDirectory();
	
	public long calculateMMSSize(int oriSize);
	
	public void cleanHeliarHomeDirectory();
}
