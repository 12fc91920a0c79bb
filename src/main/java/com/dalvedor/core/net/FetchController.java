/*
 * Runs JSON POST requests on a two-thread pool. A caller fills a FetchTask with a URL, an optional
 * app key and a body, sets a callback and hands the task to the shared FetchController. The task
 * posts the body, reads the reply as UTF-8 text and reports it on the pool thread. Success is true
 * only when a 2xx reply was read; network errors and other statuses both give false with a null
 * result. A system property can send every request to another host while keeping its path and
 * query.
 */
package com.dalvedor.core.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网络请求线程池：execute 与 submit 都在后台线程运行 {@link FetchTask}
 */
public final class FetchController extends ThreadPoolExecutor {

    /**
     * 系统属性：设置后所有请求改发到该基础地址（如 http://localhost:8080），路径不变
     */
    public static final String SERVER_PROPERTY = "dalvedor.server";

    private static FetchController instance;

    private FetchController() {
        // Core and maximum size are both 2 and the queue is unbounded, so at most two requests run
        // at once and extra tasks wait instead of being rejected.
        super(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static synchronized FetchController getInstance() {
        if (instance == null) {
            instance = new FetchController();
        }
        return instance;
    }

    /**
     * 请求回调
     */
    public interface FetchCallback {
        /**
         * @param success 请求是否成功
         * @param result 返回内容，失败时为 null
         */
        void onFetch(boolean success, String result);
    }

    /**
     * 以 POST 发送 JSON 并带上 appkey 的请求
     */
    public static final class FetchTask implements Runnable {
        private String url;
        private String appKey;
        private String body;
        private FetchCallback callback;

        public void setParams(Context context, String url, String appKey, String body) {
            this.url = url;
            this.appKey = appKey;
            this.body = body;
        }

        public void setCallback(FetchCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            String result = null;
            try {
                result = post();
            } catch (IOException e) {
                Log.w("FetchController", e.toString());
            }
            if (callback != null) {
                callback.onFetch(result != null, result);
            }
        }

        private String post() throws IOException {
            URL target = new URL(url);
            String server = System.getProperty(SERVER_PROPERTY);
            if (server != null && server.length() > 0) {
                target = new URL(new URL(server), target.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (appKey != null) {
                    connection.setRequestProperty("appkey", appKey);
                }
                OutputStream out = connection.getOutputStream();
                // The body is sent as UTF-8 bytes to match the charset in the Content-Type header.
                // Closing the stream ends the request body before the status is read.
                out.write(body.getBytes("UTF-8"));
                out.close();
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
