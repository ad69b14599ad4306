/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): keeps records in one
 * file, a line each, within a size limit.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileRecordStore {
    private static final Map<String, Object> LOCKS = new HashMap<String, Object>();

    private final File file;
    private final long maxStorageSize;
    /**
     * One lock per file, shared by every store and recorder on it, so a submit's read, send and
     * rewrite never interleave with another's or with a save.
     */
    final Object lock;

    public FileRecordStore(File directory, String fileName, long maxStorageSize) {
        this.file = new File(directory, fileName);
        this.maxStorageSize = maxStorageSize;
        synchronized (LOCKS) {
            if (!LOCKS.containsKey(file.getAbsolutePath())) {
                LOCKS.put(file.getAbsolutePath(), new Object());
            }
            this.lock = LOCKS.get(file.getAbsolutePath());
        }
    }

    /**
     * Appends a line unless the file would grow past the limit.
     * @return false when the record was dropped
     */
    public boolean put(String line) throws IOException {
        synchronized (lock) {
            byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
            if (file.length() + bytes.length > maxStorageSize) {
                return false;
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        }
    }

    public List<String> readAll() throws IOException {
        synchronized (lock) {
            if (!file.isFile()) {
                return new ArrayList<String>();
            }
            return new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Replaces the stored records with the given lines.
     */
    public void replaceAll(List<String> lines) throws IOException {
        synchronized (lock) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        }
    }
}
