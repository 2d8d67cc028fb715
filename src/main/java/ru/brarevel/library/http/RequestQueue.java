/*
 * Runs file downloads one after another on a single worker thread. add queues a request and starts
 * a worker when none is running. The worker takes the oldest request, posts its download to the
 * thread that called add, and polls every second until it finishes. Once the queue is empty, the
 * worker marks itself ended and stops, and the next add starts a fresh one.
 */
package ru.brarevel.library.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestQueue {

    private List<QueuedRequest> queue = Collections.synchronizedList(new ArrayList<QueuedRequest>());
    private android.content.Context context;
    private Thread thread;
    /** Set, under this object's lock, by a worker that found the queue empty and is ending. */
    private boolean ended;

    public RequestQueue(android.content.Context context) {
        this.context = context;
    }

    public void stop() {
        // The interrupt makes the worker's next sleep throw, so the worker returns; a download
        // already posted is not cancelled.
        thread.interrupt();
    }

    public synchronized void add(final String url, final String filePath, final FileDownloadRequest.StringCallback callback) {
        // Created on the caller's thread, which must have a Looper; downloads start there, so
        // their AsyncTasks are also started from that thread.
        final android.os.Handler handler = new android.os.Handler();

        final QueuedRequest queued = new QueuedRequest(url, filePath, callback);

        queue.add(queued);

        //start thread; a worker that is ending takes no more requests, so a new one is started
        if (thread == null || !thread.isAlive() || ended) {
            ended = false;
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        while (true) {
                            QueuedRequest request = null;

                            // Locks the list itself, the same lock its synchronized wrapper uses,
                            // so reading and removing the head happen as one step.
                            synchronized (queue) {

                                if (queue.size() != 0) {
                                    request = queue.get(0);
                                    queue.remove(0);
                                } else {
                                    continue;
                                }
                            }

                            if (request != null) {
                                final FileDownloadRequest downloader = new FileDownloadRequest(context);
                                final QueuedRequest req = request;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloader.download(req.url, req.callback, req.filePath);
                                    }
                                });
                                // Downloads never overlap: the next request is taken only after
                                // the current one reports finished.
                                while (!downloader.isFinished()) {
                                    Thread.sleep(1000);
                                }
                            } else {
                                Thread.sleep(2000);
                            }

                            // Checked under the same lock as add, so an add either lands before
                            // this check and is picked up, or sees ended and starts a new worker.
                            synchronized (RequestQueue.this) {
                                if (queue.size() == 0) {
                                    ended = true;
                                    return;
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });

            thread.start();
        }
    }

    public class QueuedRequest {

        public QueuedRequest(String url, String path, FileDownloadRequest.StringCallback callback) {
            this.url = url;
            this.filePath = path;
            this.callback = callback;
        }

        public String url;
        public String filePath;
        public FileDownloadRequest.StringCallback callback;
    }
}
