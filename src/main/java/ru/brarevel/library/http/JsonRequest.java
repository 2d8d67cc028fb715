/*
 * Decodes a 200 body as UTF-8 JSON into the given ResponseInfo subclass with Gson, and hands that
 * object's data field to onSuccess. Parsing happens in postProcess on the request thread; deliver
 * then picks success or error from the parsed object.
 */
package ru.brarevel.library.http;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ru.brarevel.library.http.data.ResponseInfo;

public class JsonRequest<T extends ResponseInfo> extends HTTPRequest {

    private Class<T> type;
    private T result;

    public JsonRequest(Context context, Class<T> type) {
        super(context);
        this.type = type;
    }

    @Override
    protected void postProcess(Object data, Callback callback) throws UnsupportedEncodingException {
        String json = new String((byte[]) data, "UTF-8");
        try {
            // A body Gson cannot parse throws the runtime JsonSyntaxException, not an IOException,
            // so it reaches doRequest's general catch and is reported as -3.
            result = parse(json);
        } catch (IOException ex) {
            Log.e("HTTPJsonRequest", "Occured error for parse json for " + json);
        }
    }

    private T parse(String json) throws IOException {
        if (json == null)
            throw new NullPointerException("response message is null value");

        Gson gson = new GsonBuilder().create();

        return gson.fromJson(json, type);
    }

    @Override
    protected void deliver(Object data, HTTPRequest.Callback callback) {
        if (result == null) {
            // An empty body makes Gson return null, which ends here as error -3.
            callback.onError(-3);

        } else {
            callback.onSuccess(result.data);
        }
    }

    public interface JsonCallback<M> extends HTTPRequest.Callback<M> {

    }
}
