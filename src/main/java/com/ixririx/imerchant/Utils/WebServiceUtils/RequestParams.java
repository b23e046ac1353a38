/*
 * Collects request parameters in one key-to-value map, then renders them either as a multipart
 * form body or as URL query parameters. String and boolean values are stored as strings, and files
 * are stored as FileWrapper pairs of file and upload name. Adding a key that is already present
 * replaces its earlier value. Parts and query parameters follow HashMap iteration order, not the
 * order in which they were added.
 */
package com.ixririx.imerchant.Utils.WebServiceUtils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RequestParams {

    private static final String TAG = "RequestParams";

    /**
     * Values are either String or FileWrapper, and a repeated key overwrites the previous entry.
     */
    private HashMap<String, Object> params;

    public RequestParams() {
        params = new HashMap<>();
    }

    public void addParam(String key, String value) {
        // A null value is stored as an empty string, so the key is still sent, with an empty value
        // rather than the text "null".
        if (value == null) {
            params.put(key, "");
        } else {
            params.put(key, value);
        }
    }

    public String getAction() {
        // Returns "" when no "sAction" key was added; the cast assumes that key was set through
        // one of the addParam overloads.
        if (params.containsKey("sAction")) {
            return (String) params.get("sAction");
        }

        return "";
    }

    public void addParam(String key, boolean value) {
        try {
            // A boolean is stored as the text "true" or "false".
            params.put(key, String.valueOf(value));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            params.put(key, "");
        }
    }

    public void addFile(String key, File file) throws FileNotFoundException {
        // The upload name defaults to the last part of the file's path, so /tmp/a.jpg is sent as
        // a.jpg.
        addFile(key, file, file.getName());
    }

    public void addFile(String key, File file, String fileName) throws FileNotFoundException {
        params.put(key, new FileWrapper(file, fileName));
    }

    public RequestBody buildBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        for (HashMap.Entry<String, Object> entry : params.entrySet()) {
            // File entries become file parts under their stored name; a file that is missing when
            // the body is built is logged and left out, and the body is still built.
            if (entry.getValue() instanceof FileWrapper) {
                if (((FileWrapper) entry.getValue()).getFile().exists()) {
                    builder.addFormDataPart(entry.getKey(),
                            ((FileWrapper) entry.getValue()).getFileName(),
                            RequestBody.create(MediaType.parse("multipart/form-data"), ((FileWrapper) entry.getValue()).getFile()));
                } else {
                    Log.e(TAG, "file: " + ((FileWrapper) entry.getValue()).getFileName() + " not exist");
                }
            } else {
                // All other values become plain text form fields.
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        return builder.build();
    }

    public String buildUrl(String url) {
        try {
            // HttpUrl.parse returns null for a URL it cannot parse, so newBuilder then throws and
            // the catch makes this method return "".
            HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
            for (HashMap.Entry<String, Object> entry : params.entrySet()) {
                // Each entry is added as an encoded query parameter after any query parameters
                // already in the URL.
                httpBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }

            return httpBuilder.build().toString();
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }

        return "";
    }
}
