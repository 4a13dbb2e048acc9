// Replacement for the dqc-io library type com.garnolor.dqc.io.data.store.ObjectStore.
package com.garnolor.dqc.io.data.store;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.serialize.ISerializer;

/**
 * Sequential store of objects: written in order, then read back in the same order after
 * {@link #rewind()}. The first objects up to the memory limit are kept in memory; the rest are
 * written with the serializer to a temporary file, which {@link #close()} deletes.
 *
 * @param <T> object type
 */
public class ObjectStore<T> {

    private final int memoryLimit;
    private final ISerializer<T> serializer;
    private final ITemporaryFileProvider fileProvider;

    private final List<T> memory = new ArrayList<>();
    private File file;
    private DataOutputStream out;
    private long fileCount;

    private boolean reading;
    private int memoryPos;
    private long filePos;
    private DataInputStream in;

    /**
     * @param memoryLimit number of objects kept in memory before spilling to a file
     */
    public ObjectStore(int memoryLimit, ISerializer<T> serializer, ITemporaryFileProvider fileProvider) {
        this.memoryLimit = memoryLimit;
        this.serializer = serializer;
        this.fileProvider = fileProvider;
    }

    /**
     * Appends an object. Writing after {@link #rewind()} is not allowed.
     */
    public void write(T object) throws IOException {
        if (reading) {
            throw new IllegalStateException("Store is being read.");
        }
        if (memory.size() < memoryLimit) {
            memory.add(object);
            return;
        }
        if (out == null) {
            file = fileProvider.createTempFile("store", ".bin");
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }
        serializer.serialize(object, out);
        fileCount++;
    }

    /**
     * Ends writing (the first time) and goes back to the first object.
     */
    public void rewind() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
        closeInput();
        reading = true;
        memoryPos = 0;
        filePos = 0;
    }

    /**
     * @return the next object, or null after the last one
     */
    public T read() throws IOException {
        if (!reading) {
            throw new IllegalStateException("Store must be rewound before reading.");
        }
        if (memoryPos < memory.size()) {
            return memory.get(memoryPos++);
        }
        if (filePos >= fileCount) {
            return null;
        }
        if (in == null) {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        }
        filePos++;
        return serializer.deserialize(in);
    }

    /**
     * Frees the memory and deletes the temporary file.
     */
    public void close() throws IOException {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
            closeInput();
        } finally {
            memory.clear();
            if (file != null) {
                if (!file.delete() && file.exists()) {
                    file.deleteOnExit();
                }
                file = null;
            }
            fileCount = 0;
        }
    }

    private void closeInput() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
