package se.norsaria.mittinaturen.helpers;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that reports to a listener how many bytes have been written so far.
 */
public class CustomMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public CustomMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Each call wraps the stream in a new counter, so the count restarts at 0 every time the
        // body is written.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    /**
     * Called on the writing thread after each write with the total bytes written.
     */
    public static interface ProgressListener {
        /**
         * num is the running total, not the size of the last write.
         */
        void transferred(long num);
    }

    /**
     * Passes writes through and counts them.
     */
    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes the whole block at once; FilterOutputStream would write it byte by byte.
            out.write(b, off, len);
            // Counted after the write returns, so a failed write is not reported.
            transferred += len;
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }

}
