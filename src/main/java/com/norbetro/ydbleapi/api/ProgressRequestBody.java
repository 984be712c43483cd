/*
 * Wraps a RequestBody so that an upload reports its progress. writeTo sends the wrapped body's
 * bytes through a ForwardingSink, which counts them and calls the listener after each write with
 * the running total and contentLength.
 */
package com.norbetro.ydbleapi.api;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Sends the wrapped body unchanged and reports the bytes written so far against its length.
 */
public class ProgressRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(long currentLength, long contentLength);
    }

    private final RequestBody requestBody;
    private final ProgressListener listener;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener listener) {
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once, before any bytes are written. OkHttp's -1 for an unknown length reaches the
        // listener unchanged.
        final long contentLength = contentLength();
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // Runs on the thread that does the write, after the bytes have been passed on to
                // sink.
                listener.onProgress(written, contentLength);
            }
        });
        requestBody.writeTo(progressSink);
        // The buffered progressSink holds the last bytes until this flush pushes them into sink,
        // and they are counted only then.
        progressSink.flush();
    }
}
