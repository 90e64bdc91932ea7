/*
 * Downloads a URL with OkHttp into the external storage root and reports progress, failure or
 * success to an OnDownloadListener by posting each call to the main looper. One shared instance
 * keeps the path of the last file saved, which a caller reads after onSuccess and can later pass
 * to clearCacheFile.
 */
package com.cyrivia.download;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

//下载文件到外部存储根目录，进度和结果回到主线程
public class DownloadManager {

    private static final String TAG = "com.cyrivia.Download";
    private static DownloadManager instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String downloadFilePath; //最后下载的文件

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void startDownload(String url, final OnDownloadListener listener) {
        final File file = new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.d(TAG, "onFailure: " + e);
                // OkHttp calls back on its own threads, so each listener call is posted to the
                // main looper's handler.
                handler.post(listener::onFailed);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                if (!response.isSuccessful()) {
                    // The body is closed here because the try-with-resources below, which would
                    // close it, is not reached.
                    response.close();
                    handler.post(listener::onFailed);
                    return;
                }
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    long total = response.body().contentLength();
                    long done = 0;
                    int last = -1;
                    byte[] b = new byte[1024];
                    int len;
                    while ((len = in.read(b)) != -1) {
                        out.write(b, 0, len);
                        done += len;
                        // With 2048 bytes in total and 1024-byte reads, progress goes 50 then 100;
                        // posting only when the percentage changes keeps it to one post per step.
                        final int progress = (int) (done * 100 / total);
                        if (progress != last) {
                            last = progress;
                            handler.post(() -> listener.onProgress(progress));
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onResponse: " + e);
                    handler.post(listener::onException);
                    return;
                }
                // Set only after both streams closed without error, so a failed call leaves the
                // previous path in place.
                downloadFilePath = file.getPath();
                handler.post(listener::onSuccess);
            }
        });
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    //安装完成后删除下载的文件
    public void clearCacheFile(String path) {
        // A null path is skipped, and a failed delete is not logged.
        if (path != null && new File(path).delete()) {
            Log.d(TAG, "clearCacheFile: " + path);
        }
    }
}
