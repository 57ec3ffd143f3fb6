// Small replacement for the engine host's HTTP request, over java.net.HttpURLConnection.
// Any HTTP response fires onLoad; a connection that fails fires onError with status 0.
package com.ideateca.core.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLHttpRequest {

    private final List<XMLHttpRequestListener> listeners = new ArrayList<XMLHttpRequestListener>();
    private final Map<String,String> headers = new LinkedHashMap<String,String>();
    private String method;
    private URL url;
    private boolean async;
    private int status;
    private String responseText;
    private String encoding;

    public XMLHttpRequest(Context context) {
    }

    /**
     * User and password are ignored here; a standard XMLHttpRequest uses them for HTTP
     * authentication.
     */
    public void open(String method, String url, boolean async, String user, String password) throws MalformedURLException {
        this.method = method;
        this.url = new URL(url);
        this.async = async;
    }

    public void setRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addListener(XMLHttpRequestListener listener) {
        listeners.add(listener);
    }

    public void send(final byte[] body, boolean flag) {
        Runnable transfer = new Runnable() {
            public void run() {
                transfer(body);
            }
        };
        if (async) {
            new Thread(transfer).start();
        }
        else {
            transfer.run();
        }
    }

    /**
     * Only onError or onLoad reaches the listeners; a standard XMLHttpRequest also fires
     * loadstart, readystatechange and loadend events.
     */
    private void transfer(byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String,String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String type = connection.getContentType();
            encoding = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
            responseText = in != null ? new String(in.readAllBytes(), encoding) : "";
        } catch (IOException ex) {
            status = 0;
            for (XMLHttpRequestListener listener : listeners) {
                listener.onError(this, ex.toString());
            }
            return;
        }
        for (XMLHttpRequestListener listener : listeners) {
            listener.onLoad(this);
        }
    }

    public int getStatus() {
        return status;
    }

    public String[] getResponseTextAndEncoding(boolean flag) {
        return new String[] {responseText, encoding};
    }
}
