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
import java.util.List;

public class FileRecordStore {
    private final File file;
    private final long maxStorageSize;

    public FileRecordStore(File directory, String fileName, long maxStorageSize) {
        this.file = new File(directory, fileName);
        this.maxStorageSize = maxStorageSize;
    }

    /**
     * Appends a line unless the file would grow past the limit.
     * @return false when the record was dropped
     */
    public synchronized boolean put(String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        if (file.length() + bytes.length > maxStorageSize) {
            return false;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }

    public synchronized List<String> readAll() throws IOException {
        if (!file.isFile()) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Replaces the stored records with the given lines.
     */
    public synchronized void replaceAll(List<String> lines) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }
}
