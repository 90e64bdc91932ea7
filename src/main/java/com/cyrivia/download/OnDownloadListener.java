/*
 * Download outcomes, each called on the main thread through DownloadManager's handler.
 */
package com.cyrivia.download;

//下载回调，都在主线程调用
public interface OnDownloadListener {

    void onProgress(int progress); //0 - 100

    void onException(); //保存文件出错

    void onSuccess();

    void onFailed(); //请求失败

    void onPaused();

    void onCanceled();
}
