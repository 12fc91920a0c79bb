/*
 * Downloads APK files one at a time on a single background thread. A caller prepares an
 * ApkDownloader with a URL and a target folder, sets a callback and enqueues it, and the shared
 * executor runs queued downloaders in order. Each run streams the HTTP body into a file named
 * after the URL's last path segment, reporting whole-percent progress and then the finished path.
 * Failures are only logged, so the callback hears nothing about them.
 */
package com.dalvedor.core.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * APK 下载管理：在后台线程依次下载
 */
public final class DownloadManager {

    private static DownloadManager instance;

    /**
     * There is one worker thread, so a second enqueued download waits until the first run returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so concurrent first calls build only one instance and thus one executor.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void enqueue(ApkDownloader downloader) {
        executor.execute(downloader);
    }

    /**
     * 下载回调
     */
    public interface DownloadCallback {
        /**
         * @param rate 已下载的百分比，0 到 99
         */
        void setProgressBar(int rate);

        /**
         * @param path 下载完成的文件路径
         */
        void onDownloaded(String path);
    }

    /**
     * 把一个 APK 下载到指定目录，文件名取自 URL
     */
    public static final class ApkDownloader implements Runnable {
        private String apkUrl;
        private String folderPath;
        private DownloadCallback callback;

        public void prepare(Context context, String apkUrl, String folderPath) {
            this.apkUrl = apkUrl;
            this.folderPath = folderPath;
        }

        public void setCallback(DownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);
                File file = new File(folderPath, new File(url.getPath()).getName());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // Any status outside 200–299, e.g. 404, whose division by 100 gives 4, ends
                    // the run here; the IOException is logged below and onDownloaded is not
                    // called.
                    if (connection.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + apkUrl);
                    }
                    long length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int lastRate = -1;
                        for (int n; (n = in.read(buffer)) != -1;) {
                            out.write(buffer, 0, n);
                            done += n;
                            // The percent is capped at 99, so 100 is never reported before
                            // onDownloaded, and it stays 0 when the length is unknown (-1).
                            // Example: 5,000 of 10,000 bytes gives 50.
                            int rate = length > 0 ? (int) Math.min(99, done * 100 / length) : 0;
                            if (rate != lastRate && callback != null) {
                                callback.setProgressBar(rate);
                            }
                            lastRate = rate;
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
                if (callback != null) {
                    callback.onDownloaded(file.getAbsolutePath());
                }
            } catch (IOException e) {
                Log.w("DownloadManager", e.toString());
            }
        }
    }
}
