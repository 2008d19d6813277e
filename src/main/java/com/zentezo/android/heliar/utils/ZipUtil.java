/*
 * Builds zip archives from files and directory trees, and extracts or lists them, using
 * java.util.zip. Every compress overload leads into the File[] version, which checks its inputs,
 * opens one ZipOutputStream and walks each source recursively through addZipEntry. For each file,
 * needCompress picks DEFLATED or STORED from an optional map of regex rules matched against
 * absolute paths, and getCrc32 reads the file in advance because a stored entry needs its size and
 * CRC before its data. decompress streams entries into a target directory, passing each name
 * through resolveEntryFile, while list reads the central directory; both first probe the archive
 * with isZipFile.
 */
package com.zentezo.android.heliar.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Chunk size for every copy and checksum loop; a read may return fewer bytes, so each write or
     * update uses the returned count rather than the buffer length.
     */
    private static final int BUFFER_SIZE = 1024;

    public static void compress(File source, File zipFile)
            throws IOException, ZipException {
        // A null rules map means every regular file is deflated.
        compress(new File[]{source}, zipFile, null);
    }

    public static void compress(File source, File zipFile,
                                Map<String, Boolean> rules)
            throws IOException, ZipException {
        compress(new File[]{source}, zipFile, rules);
    }

    public static void compress(List<File> fileList, File zipFile)
            throws IOException, ZipException {
        // A null list is rejected here as an IOException, before toArray could throw
        // NullPointerException.
        if (fileList == null) {
            throw new IOException("Parameter[fileList] is null!");
        }
        compress(fileList.toArray(new File[0]), zipFile, null);
    }

    public static void compress(List<File> fileList, File zipFile,
                                Map<String, Boolean> rules)
            throws IOException, ZipException {
        if (fileList == null) {
            throw new IOException("Parameter[fileList] is null!");
        }
        compress(fileList.toArray(new File[0]), zipFile, rules);
    }

    public static void compress(File[] files, File zipFile)
            throws IOException, ZipException {
        compress(files, zipFile, null);
    }

    /**
     * Every element is checked before the output stream opens, so a null or missing source fails
     * without creating or truncating zipFile.
     */
    public static void compress(File[] files, File zipFile,
                                Map<String, Boolean> rules)
            throws IOException, ZipException {
        if (files == null) {
            throw new IOException("Parameter[files] is null!");
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i] == null) {
                throw new IOException("Parameter[files] is null!");
            } else if (!files[i].exists()) {
                throw new IOException("Parameter[files] did not exist!");
            }
        }

        if (zipFile == null) {
            throw new IOException("Parameter[zipFile] is null!");
        } else if (zipFile.exists() && !zipFile.isFile()) {
            throw new IOException("Parameter[zipFile] is not a file!");
        }

        ZipOutputStream os = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        try {
            for (int i = 0; i < files.length; i++) {
                // Top-level sources get a null parent, so their entry names are bare names;
                // compressing the directory "docs" that holds "a.txt" yields the entries "docs/"
                // and "docs/a.txt".
                addZipEntry(files[i], null, os, rules);
            }
            // Closing writes the central directory; an error here is thrown, so an archive that
            // failed to finish is reported. The close below only releases after an earlier error.
            os.close();
        } finally {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The parent argument is the entry name of the enclosing directory, already ending in "/", so
     * concatenation alone builds the nested path.
     */
    private static void addZipEntry(File source, String parent,
                                    ZipOutputStream os, Map<String, Boolean> rules)
            throws IOException, ZipException {
        String zipEntryName = null;
        // A blank or whitespace-only parent is treated the same as a top-level entry.
        if (parent != null && !"".equals(parent.trim())) {
            zipEntryName = parent + source.getName();
        } else {
            zipEntryName = source.getName();
        }
        if (source.isDirectory()) {
            // The trailing slash is what ZipEntry.isDirectory tests, so decompress recreates this
            // entry as a directory.
            zipEntryName = zipEntryName + "/";
        }

        ZipEntry zipEntry = new ZipEntry(zipEntryName);
        if (needCompress(source, rules)) {
            zipEntry.setMethod(ZipEntry.DEFLATED);
        } else {
            zipEntry.setMethod(ZipEntry.STORED);
        }
        // Size and CRC are set before putNextEntry because ZipOutputStream requires them up front
        // for STORED entries; as a result, each file is read twice, once by getCrc32 and once by
        // the copy loop below.
        if (source.isFile()) {
            zipEntry.setSize(source.length());
            zipEntry.setCrc(getCrc32(source));
            os.putNextEntry(zipEntry);
            BufferedInputStream is = new BufferedInputStream(
                    new FileInputStream(source));
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                for (int count = 0; (count = is.read(buf, 0, BUFFER_SIZE)) != -1; ) {
                    os.write(buf, 0, count);
                }
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        } else if (source.isDirectory()) {
            // needCompress returns false for directories, so their entries are STORED and need a
            // size of 0 and a CRC of 0 to pass the check in putNextEntry.
            zipEntry.setSize(0);
            zipEntry.setCrc(0);
            os.putNextEntry(zipEntry);

            // listFiles returns null when the directory cannot be read, which is reported.
            File[] files = source.listFiles();
            if (files == null) {
                throw new IOException("Can't list directory " + source + "!");
            }
            // Children are added in the order listFiles returns them, each prefixed with this
            // directory's entry name, for example "docs/" + "img/" + "x.png".
            for (int i = 0; i < files.length; i++) {
                addZipEntry(files[i], zipEntryName, os, rules);
            }
        }
    }

    /**
     * Returns true to deflate. Directories, and paths that are neither a file nor a directory,
     * return false. With rules, the first key in the map's iteration order whose regex matches the
     * whole absolute path decides the result. An unmatched file falls back to the null-rules case,
     * which returns true. For example, with {".*\\.jpg" -> false}, "/sd/a.jpg" is stored and
     * "/sd/a.txt" is deflated.
     */
    private static boolean needCompress(File file,
                                        Map<String, Boolean> rules) {
        boolean result = false;
        if (file.isDirectory()) {
            result = false;
        } else if (file.isFile()) {
            if (rules != null) {
                boolean matchedRule = false;
                for (Iterator<String> ruleIter = rules.keySet().iterator(); ruleIter.hasNext(); ) {
                    String rule = ruleIter.next();
                    if (file.getAbsolutePath().matches(rule)) {
                        matchedRule = true;
                        // The Boolean value is unboxed, so a rule mapped to null throws
                        // NullPointerException.
                        result = rules.get(rule);
                        break;
                    }
                }
                if (!matchedRule) {
                    result = needCompress(file, null);
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns 0 for anything that is not a regular file; otherwise it computes the CRC-32 of the
     * whole content in one pass.
     */
    private static long getCrc32(File file) throws IOException {
        long result = 0;
        if (file.isFile()) {
            CRC32 crc = new CRC32();
            BufferedInputStream is = new BufferedInputStream(
                    new FileInputStream(file));
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                for (int count = 0; (count = is.read(buf, 0, BUFFER_SIZE)) != -1; ) {
                    crc.update(buf, 0, count);
                }
                result = crc.getValue();
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public static void decompress(File zipFile, File targetDir)
            throws IOException, ZipException {
        decompress(zipFile, null, targetDir);
    }

    /**
     * A null or blank entryName extracts every entry. Otherwise only an entry whose name equals it
     * exactly, such as "docs/a.txt", is extracted, although the stream still reads past all the
     * other entries.
     */
    public static void decompress(File zipFile, String entryName,
                                  File targetDir) throws IOException, ZipException {
        if (zipFile == null) {
            throw new IOException("Parameter[zipFile] is null!");
        } else if (!zipFile.exists()) {
            throw new IOException("Parameter[zipFile] did not exist!");
        } else if (!zipFile.isFile()) {
            throw new IOException("Parameter[zipFile] is not a file!");
        } else if (!isZipFile(zipFile)) {
            throw new ZipException("Parameter[zipFile] is not a zip file!");
        }
        if (targetDir == null) {
            throw new IOException("Parameter[targetDir] is null!");
        } else if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException(
                    "Can't create directory of the parameter[targetDir]!");
        }

        ZipInputStream is = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(zipFile)));
        try {
            // getNextEntry positions the stream at the entry's data, and read returns -1 at the
            // end of that entry, so the inner copy loop consumes only the current entry.
            for (ZipEntry zipEntry = null; (zipEntry = is.getNextEntry()) != null; ) {
                if (entryName == null || "".equals(entryName.trim())
                        || entryName.equals(zipEntry.getName())) {
                    if (zipEntry.isDirectory()) {
                        File dir = resolveEntryFile(targetDir, zipEntry.getName());
                        if (!dir.exists() && !dir.mkdirs()) {
                            throw new IOException("Can't create directory that was extracted from zip!");
                        }
                    } else {
                        File file = resolveEntryFile(targetDir, zipEntry.getName());
                        // Parent directories are created for each file entry because the archive
                        // may have no directory entries, or may list them after their files.
                        File dir = file.getParentFile();
                        if (!dir.exists() && !dir.mkdirs()) {
                            throw new IOException("Can't create directory that was extracted from zip!");
                        }

                        BufferedOutputStream os = new BufferedOutputStream(
                                new FileOutputStream(file));
                        try {
                            byte[] buf = new byte[BUFFER_SIZE];
                            for (int count = 0; (count = is.read(buf, 0, BUFFER_SIZE)) != -1; ) {
                                os.write(buf, 0, count);
                            }
                            // The last flush's error is thrown; the close below only releases.
                            os.close();
                        } finally {
                            try {
                                os.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    // Rejects entry names that would resolve outside the target directory (e.g. "../x").
    private static File resolveEntryFile(File targetDir, String name) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links. Comparing against targetPath
        // plus a separator keeps a sibling such as "/out2" from passing for the target "/out". A
        // name that resolves to the target itself, such as "./", is allowed.
        File file = new File(targetDir, name);
        String targetPath = targetDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(targetPath)
                && !filePath.startsWith(targetPath + File.separator)) {
            throw new ZipException("Zip entry is outside of the target directory!");
        }
        return file;
    }

    public static String list(File zipFile) throws IOException, ZipException {
        if (zipFile == null) {
            throw new IOException("Parameter[zipFile] is null!");
        } else if (!zipFile.exists()) {
            throw new IOException("Parameter[zipFile] did not exist!");
        } else if (!zipFile.isFile()) {
            throw new IOException("Parameter[zipFile] is not a file!");
        } else if (!isZipFile(zipFile)) {
            throw new ZipException("Parameter[zipFile] is not a zip file!");
        }

        // Names come in central-directory order, each followed by a newline; an archive with no
        // entries gives "".
        StringBuffer sb = new StringBuffer();
        ZipFile zip = new ZipFile(zipFile);
        for (Enumeration<? extends ZipEntry> entryEnum = zip.entries(); entryEnum
                .hasMoreElements(); ) {
            ZipEntry zipEntry = entryEnum.nextElement();
            sb.append(zipEntry.getName());
            sb.append("\n");
        }
        try {
            zip.close();
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * Opening the file as a ZipFile and closing it is the whole test: any IOException, including
     * ZipException, yields false. Because of this probe, callers open the archive twice.
     */
    private static boolean isZipFile(File file) {
        boolean valid = false;
        try {
            new ZipFile(file).close();
            valid = true;
        } catch (IOException e) {
        }
        return valid;
    }
}
