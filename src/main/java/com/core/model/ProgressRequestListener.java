/*
 * Callback reporting bytes written so far against a total content length.
 */
package com.core.model;

public interface ProgressRequestListener {
    void onRequestProgress(long bytesWritten, long contentLength);
}
