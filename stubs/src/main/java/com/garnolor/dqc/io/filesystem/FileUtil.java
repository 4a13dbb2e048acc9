// Replacement for the dqc-io library type com.garnolor.dqc.io.filesystem.FileUtil.
package com.garnolor.dqc.io.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.garnolor.dqc.io.commons.FsUtil;

/**
 * File and stream helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Copies everything left in the input to the output; closes neither.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        FsUtil.copy(in, out);
    }
}
