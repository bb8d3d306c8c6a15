/*
 * Shared IOException instances for the download steps; callers throw these same objects, so each
 * carries the stack trace from class initialization, not from where it is thrown.
 */
package com.welnemex.util.zip;

import java.io.IOException;

public class DownloadErrors {
    public static final IOException downloadFailure = new IOException("failed to download");
    public static final IOException serverUnreachable = new IOException("failed to reach server");
    public static final IOException remoteFileMissing = new IOException("failed to find remote file");
    public static final IOException decompressFailure = new IOException("failed to decompress file");
}
