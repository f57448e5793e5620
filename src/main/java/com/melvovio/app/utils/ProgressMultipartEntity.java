/*
 * Counts the bytes written while a multipart entity is serialized and reports the running total to
 * a listener. writeTo wraps the destination stream in a CountingOutputStream, and each write made
 * during serialization passes through it.
 */
package com.melvovio.app.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 *
 * MultipartEntity that supports a progress listener.
 */
public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;
    
    public ProgressMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }
    
    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter is made on each call, so calling writeTo again starts the total at zero.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }
    
    /**
     * The listener must not be null, because each write calls it without a check.
     */
    public static interface ProgressListener {
        void onProgress(long progress);
    }
    
    public static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;
        
        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0;
        }
        
        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // This writes straight to out, not through super.write. FilterOutputStream would route
            // each byte through write(int) and count it twice.
            out.write(b, off, len);
            this.bytesWritten += len;
            // The total is cumulative and is reported after the write returns. Writes of 4096 and
            // then 100 bytes report 4096 and then 4196.
            this.listener.onProgress(this.bytesWritten);
        }
        
        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            this.bytesWritten++;
            this.listener.onProgress(this.bytesWritten);
        }
    }
}
