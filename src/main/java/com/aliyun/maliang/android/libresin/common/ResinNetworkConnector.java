/*
 * Wraps HttpURLConnection for a pull-style download. Callers configure timeouts and headers, call
 * connect with a method, then call allocateBuffer and call readData repeatedly until it returns
 * -1. The instance owns the connection and the stream, and release() closes them; it also runs on
 * any connect or read exception, after the message is kept for getLastErrorMsg. The response code
 * and the first value of each response header are cached during connect.
 */
package com.aliyun.maliang.android.libresin.common;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResinNetworkConnector {

    /**
     * Holds one value per key; a later addHeader with the same key replaces the earlier value.
     */
    private Map<String, String> mHeaders = new HashMap<>();
    /**
     * Keeps only the first value for each response header name; lookups are case-sensitive, and
     * entries from an earlier connect stay unless overwritten.
     */
    private Map<String, String> mResponseHeaders = new HashMap<>();

    private String mUrl;
    private String mLastErrorMsg;
    /**
     * Both timeouts are in milliseconds and only take effect if set before connect.
     */
    private int mConnectTimeout = 5000;
    private int mReadTimeout = 30000;

    private HttpURLConnection mUrlConnection;
    private InputStream mInputStream;

    private int mResponseCode;
    private int mLastReadSize;

    private byte[] mBuffer;

    public ResinNetworkConnector(String url) {
        mUrl = url;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    public String getResponseHeader(String key) {
        return mResponseHeaders.get(key);
    }

    public void connect(String method) {
        try {
            URL url = new URL(mUrl);
            mUrlConnection = (HttpURLConnection) url.openConnection();
            mUrlConnection.setReadTimeout(this.mReadTimeout);
            mUrlConnection.setConnectTimeout(this.mConnectTimeout);
            mUrlConnection.setRequestMethod(method);

            for (String headerKey : mHeaders.keySet()) {
                mUrlConnection.addRequestProperty(headerKey, mHeaders.get(headerKey));
            }
            mUrlConnection.connect();
            // The status code is stored before the body stream is opened.
            mResponseCode = mUrlConnection.getResponseCode();

            Map<String, List<String>> headerMap = mUrlConnection.getHeaderFields();
            Set<String> keySet = headerMap.keySet();
            for (String header : keySet) {
                // A header whose value list is empty maps to an empty string.
                mResponseHeaders.put(header, headerMap.get(header).size() > 0 ? headerMap.get(header).get(0) : "");
            }
            // For error status codes getInputStream throws, so the catch releases the connection
            // while the response code and headers stay cached.
            mInputStream = mUrlConnection.getInputStream();
        } catch (Exception e) {
            Log.e("ResinNetworkConnector", "ResinNetworkConnector#connect", e);
            onException(e);
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Returns the number of bytes read into the buffer from allocateBuffer, or -1 at end of
     * stream, after a read failure, or when no stream is open.
     */
    public int readData() {
        if (mInputStream == null) {
            mLastReadSize = -1;
        } else {
            try {
                mLastReadSize = mInputStream.read(mBuffer, 0, mBuffer.length);
            } catch (IOException e) {
                Log.e("ResinNetworkConnector", "ResinNetworkConnector#readData", e);
                onException(e);
                mLastReadSize = -1;
            }
        }
        return mLastReadSize;
    }

    public byte[] allocateBuffer(int bufferLen) {
        // Reuses the buffer when the length matches, so calling this before each read does not
        // reallocate.
        if (mBuffer == null || mBuffer.length != bufferLen) {
            mBuffer = new byte[bufferLen];
        }
        return mBuffer;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    private void onException(Exception e) {
        mLastErrorMsg = e.getMessage();
        release();
    }

    public String getLastErrorMsg() {
        return mLastErrorMsg;
    }

    /**
     * Each resource is nulled after closing, so a repeated call does nothing, and close failures
     * are ignored.
     */
    public void release() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
            } finally {
                mInputStream = null;
            }
        }
        if (mUrlConnection != null) {
            mUrlConnection.disconnect();
            mUrlConnection = null;
        }
    }
}
