/*
 * Reports external storage availability and free space, estimates MMS sizes, and creates or
 * removes the app's home directory under the external storage root. Availability checks, space
 * queries and directory deletion are handed to FileSystem. The size unit, home path and marker
 * file name are inherited FileStorageService constants.
 */
package com.zentezo.android.heliar.pub.storage;

import android.os.Environment;

import com.zentezo.android.heliar.utils.FileSystem;

import java.io.File;
import java.io.IOException;

public class SDCardFileStorageService implements FileStorageService {

    @Override
    public long calculateMMSSize(int pageCount) {
        // For 5 pages the estimate is five times DEFAULT_MMS_SIZE, and a page count of zero gives
        // zero.
        long totalSize = DEFAULT_MMS_SIZE * pageCount; // mms size would be approximate
        return totalSize;
    }

    @Override
    public boolean isExternalStorageAvailable() {
        return FileSystem.isExternalStorageAvailable();
    }
    
    @Override
    public long getPathAvailableSpace(String externalPath) {
        return FileSystem.getAvailableSpace(externalPath);
    }

    @Override
    public File getHeliarHomeDirectory() {
        File heliarDir = new File(Environment.getExternalStorageDirectory(), HELIAR_HOME_PATH);
        // The marker file is created only when the directory is new. If mkdir fails, createNewFile
        // throws, the trace is printed and the File is still returned.
        if (!heliarDir.exists()) {
            heliarDir.mkdir();
            File noMediaFile = new File(heliarDir, FILE_NO_MEDIA);
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return heliarDir;
    }
    
    @Override
    public void cleanHeliarHomeDirectory() {
        File heliarDir = new File(Environment.getExternalStorageDirectory(), HELIAR_HOME_PATH);
        // After deletion, the next getHeliarHomeDirectory call recreates the directory and its
        // marker file.
        if (heliarDir.exists()) {
            FileSystem.deleteDir(heliarDir);
        }
    }

    @Override
    public long getSDCardAvailableSpace() {
        if (!this.isExternalStorageAvailable()) {
            return 0; // sd card is not available now
        }
        return getPathAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath()); // available space of the external storage
    }

}
