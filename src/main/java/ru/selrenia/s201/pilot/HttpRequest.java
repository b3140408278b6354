/*
 * Runs one HTTP GET or POST on its own thread and delivers the outcome to a Callbacks object
 * through a Handler. The constructor stores the request and builds the Handler, tying delivery to
 * the constructing thread. start then runs run, which encodes the parameters, opens the
 * connection, reads the response and posts a RESULT_OK or RESULT_ERROR message. The handler turns
 * that message into onCheck, onStringResult, onJSONResult or onError according to the request
 * type. cancelRequest sets a flag that run checks so it can drop results instead of posting them.
 */
package ru.selrenia.s201.pilot;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class HttpRequest extends Thread {
    // <editor-fold defaultstate="collapsed" desc=" Variables ">
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;

    private String url;
    /**
     * Written by cancelRequest on the caller's thread and read by run, hence volatile. It does not
     * interrupt a blocked connect or read; it only stops the text read loop between chunks and
     * suppresses messages.
     */
    private volatile boolean shouldCancel = false;
    // </editor-fold>

    private final String method;
    private final List<KeyValuePair> params;
    private final RequestType type;
    private final MyHandler handler;

    HttpRequest(String url, String method, List<KeyValuePair> params,
                      RequestType type, Callbacks callbacks) {

        this.url = url;
        this.method = method;
        this.params = params;
        this.type = type;

        // Handler's no-argument constructor binds to the current thread's Looper, so the request
        // must be built on a thread that has one, and the callbacks then run on that thread.
        this.handler = new MyHandler(type, callbacks);
    }

    void cancelRequest() {
        shouldCancel = true;
    }

    /**
     * Static nested class, so it holds only the type and callbacks and no reference to the
     * HttpRequest thread.
     */
    @SuppressLint("HandlerLeak")
    private static class MyHandler extends Handler {
        RequestType type;
        Callbacks callbacks;

        MyHandler(RequestType type, Callbacks callbacks) {
            this.type = type;
            this.callbacks = callbacks;
        }

        @Override
        public void handleMessage(Message msg) {
            // For json requests the body text is parsed here on the handler's thread. A parse
            // failure arrives as onError with the parser's message, so an empty or non-JSON
            // response never reaches onJSONResult.
            if (msg.what == RESULT_OK) {

                if (type == RequestType.checkImage)
                    callbacks.onCheck(true);
                else if (type == RequestType.string) {

                    String result = (String) msg.obj;
                    callbacks.onStringResult(result);

                } else {

                    try {
                        final JSONObject json = new JSONObject((String) msg.obj);
                        callbacks.onJSONResult(json);
                    } catch (JSONException e) {
                        callbacks.onError(e.getLocalizedMessage());
                    }
                }
            } else if (msg.what == RESULT_ERROR) {
                // Image-check errors carry no message and map to onCheck(false). Other errors pass
                // the exception's message text, which may be null.
                if (type == RequestType.checkImage)
                    callbacks.onCheck(false);
                else
                    callbacks.onError((String) msg.obj);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void run() {
        // Each run replaces the process-wide default cookie handler with a new one that accepts
        // all cookies, so cookies stored by earlier requests are not kept.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        StringBuilder paramsString = new StringBuilder();

        // Only values are URL-encoded; keys are appended as given. For example, pairs (a, "x y")
        // and (b, "1") give "a=x+y&b=1".
        if (params != null) {
            int index = 0;
            for (KeyValuePair pair : params) {
                try {
                    if (index != 0) paramsString.append("&");
                    paramsString.append(pair.key).append("=")
                            .append(URLEncoder.encode(pair.value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ++index;
            }
        }

        HttpURLConnection httpCon;
        URL url;

        // For GET the query is appended to the stored url field itself, while POST sends it as the
        // body instead. Any other method string matches neither branch below, so the connection
        // keeps its default GET and the parameters are not sent.
        if (method.equals("GET") && paramsString.length() != 0)
            this.url += "?" + paramsString.toString();

        try {
            url = new URL(this.url);
        } catch (MalformedURLException e) {
            handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
            return;
        }

        try {
            httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setRequestProperty("Accept-Charset", "UTF-8");
            httpCon.setRequestProperty("User-Agent", "SelreNia HTTP Request");
            // Both timeouts are 15000 ms; the GET branch sets the same values again.
            httpCon.setReadTimeout(15000);
            httpCon.setConnectTimeout(15000);
        } catch (Exception e) {
            if (!shouldCancel)
                handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
            return;
        }

        if (method.equals("POST")) {
            try {
                httpCon.setRequestMethod("POST");
                httpCon.setDoOutput(true);
                String params = paramsString.toString();
                BufferedOutputStream bos = new BufferedOutputStream(httpCon.getOutputStream());
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                bos.write(params.getBytes());
                bos.flush();
                bos.close();
            } catch (IOException e) {
                httpCon.disconnect();
                if (!shouldCancel)
                    handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
                return;
            }
        } else if (method.equals("GET")) {
            try {
                httpCon.setDoOutput(false);
                httpCon.setRequestMethod("GET");
                httpCon.setRequestProperty("Accept-Charset", "UTF-8");
                httpCon.setConnectTimeout(15000);
                httpCon.setReadTimeout(15000);

                // connect only opens the connection; the response is read below through
                // getInputStream.
                httpCon.connect();
            } catch (IOException e) {
                if (!shouldCancel)
                    handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
                return;
            }
        }

        // Image checks download the whole body in 4096-byte chunks and succeed only if
        // BitmapFactory can decode it; neither outcome carries data.
        if (type == RequestType.checkImage) {
            InputStream is = null;

            try {
                is = new BufferedInputStream(httpCon.getInputStream());

                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                int bufferSize = 4096;
                byte[] buffer = new byte[bufferSize];

                int len;

                // read returns -1 at end of stream, and the > 0 test stops on that too.
                while ((len = is.read(buffer)) > 0)
                    byteBuffer.write(buffer, 0, len);

                Bitmap bitmap = BitmapFactory.decodeByteArray(byteBuffer.toByteArray(), 0,
                        byteBuffer.size());

                if (bitmap == null)
                    handler.sendMessage(handler.obtainMessage(RESULT_ERROR, null));
                else
                    handler.sendMessage(handler.obtainMessage(RESULT_OK, null));
            } catch (IOException e) {
                handler.sendMessage(handler.obtainMessage(RESULT_ERROR, null));
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignore) {}
            }
            
        } else {
            BufferedInputStream is;
            BufferedReader reader;
            StringBuilder result = null;

            try {
                is = new BufferedInputStream(httpCon.getInputStream());
                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                reader = new BufferedReader(new InputStreamReader(is));

                result = new StringBuilder();
                int readBytes;
                char[] buffer = new char[256];

                while ((readBytes = reader.read(buffer)) != -1) {
                    result.append(buffer, 0, readBytes);

                    // Cancelling mid-read throws a RuntimeException that is caught below and
                    // returns without any callback, while disconnect still runs in finally.
                    if (shouldCancel)
                        throw new RuntimeException();
                }
            } catch (IOException e) {
                if (!shouldCancel)
                    handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
                return;
            } catch (RuntimeException ignore) {
                return;
            } finally {
                httpCon.disconnect();
            }

            // result is non-null here, since every exception path above returns; the text is
            // trimmed before it is posted.
            if (!shouldCancel)
                handler.sendMessage(handler.obtainMessage(RESULT_OK, result.toString().trim()));
        }
    }

    /**
     * Every method must be implemented. onCheck is used only for checkImage, onStringResult for
     * string and onJSONResult for json, while onError serves the last two.
     */
    interface Callbacks {
        void onStringResult(String string);
        void onJSONResult(JSONObject json);
        void onCheck(boolean status);
        void onError(String error);
    }

    enum RequestType {string, json, checkImage}

    /**
     * value is passed through URLEncoder.encode when parameters are built; key is appended
     * unchanged.
     */
    public static class KeyValuePair {
        String key, value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
