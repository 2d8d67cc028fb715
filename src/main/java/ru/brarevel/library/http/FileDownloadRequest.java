/*
 * Streams an HTTP response body to a file instead of to memory. It refuses bodies that need more
 * than half the free space and reports progress once a second from a timer. download stores the
 * target path and starts an asynchronous GET; on success the path is the result passed to
 * onSuccess.
 */
package ru.brarevel.library.http;

import android.content.Context;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;

public class FileDownloadRequest extends HTTPRequest {

    private long contentLength;
    /**
     * Written on the request thread and read by the timer thread.
     */
    private volatile long bytesRead;
    private Timer timer = new Timer();
    private String filePath;

    public FileDownloadRequest(Context context) {
        super(context);
    }

    @Override
    protected Object readResponse(HttpResponse response, final HTTPRequest.Callback callback) throws IOException {
        BufferedInputStream bis = null;
        OutputStream output = null;

        File f = new File(filePath);
        // Creates the parent directory first, so StatFs below has an existing path to measure.
        f.getParentFile().mkdirs();

        StatFs statFs = new StatFs(new File(filePath).getParent());
        // Cast to long before multiplying: 1,000,000 free blocks of 4096 bytes make 4,096,000,000,
        // which is past the int range.
        long availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

        long size = response.getEntity().getContentLength();

        // Requires twice the body size to be free, so a 600 MB body needs 1.2 GB. An unknown
        // length of -1 gives -2 and always passes. NotEnoughSpaceException becomes error -4 in
        // doRequest.
        if (size + size > availableSpace) {
            throw new NotEnoughSpaceException();
        }

        try {

            bis = new BufferedInputStream(response.getEntity().getContent());

            output = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];

            contentLength = response.getEntity().getContentLength();
            bytesRead = 0;

            // Stops any timer left from an earlier run before starting a new one, so only one
            // timer reports.
            cancelTimer();
            timer = new Timer();
            // Ticks at once and then every second. In async mode each report is posted to the
            // request's handler, so onProgress runs on that thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (FileDownloadRequest.this.isAsync()) {
                        final long loaded = FileDownloadRequest.this.bytesRead;
                        final long total = contentLength;
                        FileDownloadRequest.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(loaded, total);
                            }
                        });
                    } else {
                        callback.onProgress(FileDownloadRequest.this.bytesRead, contentLength);
                    }
                }
            }, 0, 1000);


            int count = 0;
            while ((count = bis.read(buffer)) > 0) {
                output.write(buffer, 0, count);
                this.bytesRead += count;
            }

            // Stopped before the streams close, so the last report may fall short of the total.
            cancelTimer();

            output.flush();
            output.close();

            bis.close();
            response.getEntity().getContent().close();

            return this.filePath;
        } catch (IOException e) {
            cancelTimer();
            // A failed write closes and removes the partial file, and null is returned, reported
            // as -2.
            if (output != null) output.close();
            f.delete();
            return null;
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public interface StringCallback extends HTTPRequest.Callback<String> {

    }

    /**
     * filePath must be set before get, because readResponse reads it on the worker thread.
     */
    public void download(String url, FileDownloadRequest.StringCallback callback, String filePath) {
        this.filePath = filePath;
        get(url, callback);
    }
}
