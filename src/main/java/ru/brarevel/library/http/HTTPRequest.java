/*
 * Runs a GET or POST per execute with Apache HttpClient, either through an AsyncTask or inline on
 * the caller. Each run first checks the network. doRequest then sends the request and, for status
 * 200, reads the body with readResponse and lets postProcess work on it on the same thread.
 * onResult hands the result to deliver or reports an error code. The callback sees onProgress
 * while the body is read, then onSuccess or onError, then onFinished, after which isFinished turns
 * true.
 */
package ru.brarevel.library.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

public class HTTPRequest {

    private Context context;
    private Boolean async;
    private Handler handler;
    /**
     * Codes sent to onError: -1 for no network, -2 for a read or address failure, -3 for a failure
     * after the request was built with no more specific code, and -4 for not enough disk space.
     * The field keeps its last value between runs.
     */
    private int errorCode = -2;

    /**
     * Volatile because RequestQueue's worker polls isFinished while onResult sets it on another
     * thread.
     */
    private volatile Boolean finished;
    private AsyncTask<Void, Void, Object> task;

    protected Object readResponse(HttpResponse response, Callback callback) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        // This is -1 when the server sends no length, and it is passed to onProgress as the
        // maximum unchanged.
        long contentLength = response.getEntity().getContentLength();
        int bytesRead = 0;
        long totalBytes = 0;
        while ((bytesRead = bis.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);

            totalBytes += bytesRead;
            // Copied into a final local so each posted Runnable reports the total at its own
            // chunk.
            final long progress = totalBytes;

            if (async) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(progress, contentLength);
                    }
                });
            } else {
                callback.onProgress(progress, contentLength);
            }
        }

        // The whole body is held in memory and returned as byte[], which is the form JsonRequest's
        // postProcess casts to.
        byte[] data = baos.toByteArray();

        baos.flush();
        baos.close();
        bis.close();
        response.getEntity().getContent().close();
        return data;
    }

    /**
     * Runs on the same thread as doRequest and before onResult; here it does nothing.
     */
    protected void postProcess(Object data, Callback callback) throws UnsupportedEncodingException {

    }

    protected void deliver(Object data, Callback callback) {
        callback.onSuccess(data);
    }

    public HTTPRequest(Context context) {
        this.context = context;
        finished = false;
    }

    public void get(String url, Callback callback) {
        execute(url, callback, RequestType.rtGET, true);
    }

    protected void execute(final String url, final Callback callback, final RequestType requestType, boolean runAsync) {
        Log.d("HTTPRequest", "Trying request to " + url);
        // Reset so a reused instance reads as unfinished until this run's onResult.
        finished = false;
        async = runAsync;

        // The Handler binds to the calling thread's Looper, so execute must be called from a
        // thread that has one; progress posts land there.
        handler = new Handler();

        // With no callback, nothing is sent and finished stays false.
        if (callback == null) {
            Log.e("HTTPRequest", "Callback function is null. This request will not received response.");
            return;
        }

        // Without a connection the error comes back at once on the calling thread, even in async
        // mode.
        if (!isNetworkAvailable()) {
            callback.onError(-1);
            callback.onFinished();
            finished = true;
        } else if (runAsync) {
            // doInBackground runs the request on a background thread; onPostExecute brings the
            // result back to the main thread for onResult.
            task = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    return doRequest(url, callback, requestType);
                }

                @Override
                protected void onPostExecute(Object data) {
                    onResult(data, callback);
                }
            }.execute();
        } else {
            onResult(doRequest(url, callback, requestType), callback);
        }
    }

    private Object doRequest(String url, Callback callback, RequestType requestType) {
        try {
            HttpClient client = HttpClientBuilder.create().build();

            final URL u = new URL(url);
            // Rebuilding through URI's multi-argument constructor quotes illegal characters in the
            // path and query, e.g. the spaces of a search text. It quotes the percent sign of an
            // escape already in the URL too, which is undone so the escape stays as it was.
            URI uri = URI.create(new URI(
                    u.getProtocol(),
                    u.getUserInfo(),
                    u.getHost(),
                    u.getPort(),
                    u.getPath(),
                    u.getQuery(),
                    u.getRef()).toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));

            HttpUriRequest request = null;

            switch (requestType) {
                case rtGET:
                    request = new HttpGet(uri.toString());
                    Log.d("HTTPRequest", "GET Type");
                    break;
                case rtPOST:
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

                    Pattern p = Pattern.compile("(\\?|\\&)([^=]+)\\=([^&]+)");
                    Matcher m = p.matcher(url);

                    while (m.find()) {
                        String name = m.group(2);
                        String value = m.group(3);

                        if (value != null && value.length() != 0) {
                            params.add(new BasicNameValuePair(name, value));
                        }
                    }

                    HttpPost post = new HttpPost(uri.toString());
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    request = post;
                    Log.d("HTTPRequest", "POST Type");
                    break;
            }

            // From here on, a null result with no more specific catch, including a null from
            // readResponse, is reported as -3.
            errorCode = -3;

            HttpResponse response = client.execute(request);

            // Any other status is turned into an IOException, which is reported as -2.
            if (response.getStatusLine().getStatusCode() == 200) {
                Object data = readResponse(response, callback);
                postProcess(data, callback);
                return data;
            } else {
                throw new IOException("Server error code " + response.getStatusLine().getStatusCode());
            }
        } catch (NotEnoughSpaceException nese) {
            Log.e("HTTPRequest", "Not enough space on device");
            errorCode = -4;
        } catch (IOException ioe) {
            Log.e("HTTPRequest", "Retrieve data from " + url + " failed");
            errorCode = -2;
        } catch (IllegalArgumentException e) {
            Log.e("HTTPRequest", e.getMessage());
            errorCode = -2;
        } catch (NullPointerException e) {
            Log.e("HTTPRequest", "Retrive data is null for url " + url);
        } catch (ClassCastException e) {
            Log.e("HTTPRequest", "Cannot class cast to target class instance of url: " + url);
        } catch (Exception e) {
            Log.e("HTTPRequest", "Unknown error");
            e.printStackTrace();
        }

        return null;
    }

    private void onResult(Object data, Callback callback) {
        if (data == null) {
            callback.onError(errorCode);
        } else {
            deliver(data, callback);
        }
        callback.onFinished();

        Log.e("HTTPRequest", "Retrieve data completed");

        // Set after the callbacks, so a poller sees true only once onFinished has returned.
        finished = true;
    }

    protected boolean isAsync() {
        return async;
    }

    public interface Callback<T> {
        void onFinished();

        void onProgress(long current, long max);

        void onSuccess(T data);

        void onError(int errorCode);
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so neither the callback nor finished is updated
     * afterwards.
     */
    public void cancel() {
        if (task != null)
            task.cancel(true);
    }

    protected Handler getHandler() {
        return handler;
    }

    public Boolean isFinished() {
        return finished;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    private enum RequestType {
        rtGET,
        rtPOST
    }
}
