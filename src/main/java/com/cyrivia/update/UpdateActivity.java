/*
 * Downloads an APK update and hands it to the system installer. The positive button enqueues the
 * Retrofit download. On a response, an RxJava Observable copies the body to BirdCastPlus.apk in
 * the app's files directory on an io thread and emits percentages. A main-thread observer shows
 * those percentages on the progress bar and reveals the install button when the copy finishes.
 * installApk then opens the file with an ACTION_VIEW intent, using a FileProvider content URI on
 * Android 7.0 and later. The install button relies on mFile, which is set only once a download has
 * begun writing.
 */
package com.cyrivia.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivia.castplus.R;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import retrofit2.Call;
import retrofit2.Callback;

public class UpdateActivity extends Activity {

    private static final String TAG = "UpdateActivity";
    /**
     * Shared by all instances and reset to 0 at each download start, so writing always begins at
     * offset 0.
     */
    static long downloadedBytes = 0;
    String mDirectory;
    File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        TextView tvMessage = findViewById(R.id.message);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        Button btnNegtive = findViewById(R.id.negtive);
        Button btnPositive = findViewById(R.id.positive);
        Button btnInstall = findViewById(R.id.install);
        btnNegtive.setOnClickListener(v -> UpdateActivity.this.finish());
        btnPositive.setOnClickListener(v -> ApiClient.retrofit().create(Api.class).downloadApk().enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> response) {
                Observable.create((ObservableOnSubscribe<Integer>) emitter -> {
                    try {
                        InputStream inputStream;
                        // Retrofit leaves body() null for a non-success status; the resulting
                        // exception is caught below and reaches onError as a network-error toast.
                        inputStream = response.body().byteStream();
                        long fileSizeDownloaded = 0;
                        downloadedBytes = 0;

                        mDirectory = getFilesDir().getPath();
                        mFile = new File(mDirectory + "/BirdCastPlus.apk");

                        // Removing the old file matters because mode "rw" does not truncate, so a
                        // longer stale file would keep trailing bytes after the new content.
                        if (mFile.exists()) {
                            boolean deleted = false;
                            try {
                                deleted = deleteSingleFile(mDirectory + "/BirdCastPlus.apk");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "onResponse: " + deleted);
                        }
                        RandomAccessFile savedFile = new RandomAccessFile(mFile, "rw");
                        long fileSize = response.body().contentLength();
                        // True only when the body length is 0, since downloadedBytes was just
                        // reset; then 100 is emitted without reading anything.
                        if (downloadedBytes == fileSize) {
                            emitter.onNext(100);
                            emitter.onComplete();
                        } else {
                            savedFile.seek(downloadedBytes);
                            byte[] b = new byte[1024];
                            int len;
                            while ((len = inputStream.read(b)) != -1) {
                                savedFile.write(b, 0, len);
                                fileSizeDownloaded = fileSizeDownloaded + len;
                                // Multiplies before dividing, in long arithmetic, so small counts
                                // do not round to 0: 1,024,000 of 2,048,000 bytes gives
                                // 102,400,000 / 2,048,000 = 50.
                                int progress = (int) ((fileSizeDownloaded + downloadedBytes) * 100 / fileSize);
                                Log.d(TAG, "onNext progress: " + progress);
                                emitter.onNext(progress);
                            }
                            savedFile.close();
                            inputStream.close();
                            emitter.onComplete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "onNext: " + e);
                        // Any failure, including a write error partway through the loop, ends the
                        // stream here and leaves a partial file on disk.
                        emitter.onError(e);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        progressBar.setVisibility(android.view.View.VISIBLE);
                        btnNegtive.setVisibility(android.view.View.GONE);
                        btnPositive.setEnabled(false);
                        tvMessage.setText(R.string.downloading);
                    }

                    @Override
                    public void onNext(@NonNull Integer progress) {
                        Log.d(TAG, "onNext: " + progress);
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Toast.makeText(UpdateActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                        btnNegtive.setVisibility(android.view.View.VISIBLE);
                        btnPositive.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete: ");
                        progressBar.setProgress(100);
                        tvMessage.setText(R.string.download_success);
                        btnPositive.setVisibility(android.view.View.GONE);
                        btnInstall.setVisibility(android.view.View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                Toast.makeText(UpdateActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }));
        btnInstall.setOnClickListener(v -> {
            installApk(mFile);
        });

    }

    /**
     * Returns true only when the path names an existing regular file and delete succeeds; a
     * directory or a missing path gives false.
     */
    public static boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                Log.d(TAG, "deleteSingleFileCopy: 删除单个文件" + filePath + "成功！");
                return true;
            } else {
                Log.d(TAG, "deleteSingleFile: 删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            Log.d(TAG, "deleteSingleFile: 删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    public void installApk(File f) {
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(this, "com.cyrivia.castplus.fileprovider", f);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            // Before Android 7.0 the installer reads the file path directly, so the private file
            // is made readable by all.
            f.setReadable(true, false);
            i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        }
        startActivity(i);
        downloadedBytes = 0;
    }
}
