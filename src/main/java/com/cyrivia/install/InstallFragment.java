/*
 * Drives the app-center page. When the view is created it posts a JSON body with language, MAC and
 * a fixed vendor ID to the app-list endpoint via OkHttp, parses the reply with Gson into
 * DataEntity and builds an InstallAdapter on the callback thread. A Handler message then moves the
 * work to the main thread, where the adapter is attached to a five-column grid and its click
 * listener is wired. Clicks on missing or outdated apps start a DownloadManager download whose
 * progress updates the matching row, and a finished file is handed to the system installer through
 * a VIEW intent. Visibility changes restyle the shared tab and set Utils flags.
 */
package com.cyrivia.install;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.hzy.platinum.media.utils.StringUtils;
import com.cyrivia.castplus.MainFraActivity;
import com.cyrivia.castplus.R;
import com.cyrivia.castplus.Utils;
import com.cyrivia.download.DownloadManager;
import com.cyrivia.download.OnDownloadListener;
import com.cyrivia.model.DataEntity;
import com.cyrivia.model.Entity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class InstallFragment extends Fragment {

    private static final String TAG = "com.cyrivia.InstallFra";
    private RecyclerView recyclerView;    //声明一个RecyclerView对象
    private TextView noNet;
    /**
     * Replaced wholesale by the server's list once a valid reply arrives.
     */
    private List<DataEntity.DataBean> data = new ArrayList<>();
    private InstallAdapter adapter;
    private static final int MSG_DATA = 1;
    private DownloadManager downloadManager;
    private boolean pendingFlag;
    /**
     * Content type for the POSTed Entity JSON body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private Gson gson;
    private Entity entity;
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_DATA) {
                // setAdapter must come before setupItemClick. Both read the adapter field, which
                // the network callback assigned before sending MSG_DATA.
                recyclerView.setAdapter(adapter); //为recyclerView设置适配器
                setupItemClick();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_install, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        recyclerView = view.findViewById(R.id.recyclerView);
        noNet = view.findViewById(R.id.bt_no_net);
        // Swaps the no-network banner's background as it gains or loses focus, using the same two
        // drawables as the app tiles.
        noNet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    noNet.setBackgroundResource(R.drawable.appnofocus);
                } else {
                    noNet.setBackgroundResource(R.drawable.apphasfocus);
                }
            }
        });
        //定义一个网格式布局管理器, 作用是让recyclerview管理其子视图的位置
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 5);
        Log.d(TAG, "onViewCreated:---------" + mLayoutManager);
        // Five columns per row, filled left to right and then downward.
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);//设置为纵向排列
        recyclerView.setLayoutManager(mLayoutManager); //为recyclerView设置布局管理器
        recyclerView.requestFocus();//获取焦点
        recyclerView.getNextFocusUpId();   //获取向上的焦点ID
        // The request is started only after recyclerView is found, because the reply path reaches
        // it through the handler.
        initData();
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MainFraActivity.setTextViewBg(MainFraActivity.textView_appcenter, R.drawable.appmallfous);
            MainFraActivity.textView_appcenter.setTextColor(Color.WHITE);
            Utils.current_fragment = 4;
            if (isNetworkAvailable(MainFraActivity.getAppContext())) {
                noNet.setVisibility(View.GONE);
                Utils.isHasNet = true;
            } else {
                noNet.setVisibility(View.VISIBLE);
                Utils.isHasNet = false;
            }
        } else {
            MainFraActivity.setTextViewBg(MainFraActivity.textView_appcenter, R.drawable.appmall);
            MainFraActivity.textView_appcenter.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //获取当前应用的语言
    private String getLocalLanguage() {
        Locale locale = null;
        try {
            locale = getActivity().getApplicationContext().getResources().getConfiguration().locale;
            Log.d(TAG, " locale = " + locale);
            Log.d(TAG, "getLocalLanguage:  == " + locale.getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (locale == null) {
            Log.d(TAG, "getLocalLanguage:   CN");
            return "CN";
        }
        return locale.getLanguage();
    }

    //从服务器获取数据
    private void initData() {
        // Builds the request body by serialising an Entity with language, MAC and vendor ID;
        // vendor ID is the fixed value "1024".
        downloadManager = DownloadManager.getInstance();
        gson = new Gson();
        entity = new Entity();
        entity.setLanguage(getLocalLanguage());
        Log.d(TAG, "initData: " + getLocalLanguage());
        entity.setMac(Utils.getMac());
        Log.d(TAG, "initData: " + Utils.getMac());
        entity.setVendovID("1024");
        // Uses the OkHttp form of create that takes the content string first and the media type
        // second.
        RequestBody requestBody = RequestBody.create (gson.toJson(entity), JSON);
        final Call call = new OkHttpClient().newCall(new Request.Builder()      //创建OKHttpClient对象,调用newCall
                .url(Utils.serverUrl("https://203.0.113.1/app/OurAppUpdateANDIMG")) //要访问的网址
                .post(requestBody)      //添加到请求中去
                .build());        //别忘了调用build
        // enqueue runs the request on a background thread. For that reason, nothing in either
        // callback touches views directly.
        call.enqueue(new Callback() {        //enqueue异步调用
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                ToastUtils.showShort("无网络数据，请连接网络.....");
                Log.d(TAG, "onFailure: " + e);
            }
            @Override        //网络请求成功后回调
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The body can be read only once, so it is kept as a string. requireNonNull throws
                // if the response carries no body.
                String body = Objects.requireNonNull(response.body()).string(); // response.body()获取返回的内容
                DataEntity dataEntity;
                try {
                    // A non-JSON page such as an HTML error throws JsonParseException and is
                    // treated as a null result.
                    dataEntity = gson.fromJson(body, DataEntity.class);
                } catch (JsonParseException e) {
                    dataEntity = null;
                }
                //错误状态、空内容或非JSON页面按请求失败处理
                if (!response.isSuccessful() || dataEntity == null || dataEntity.getData() == null) {
                    // Any bad reply reuses the failure path, giving the same toast and a log line.
                    // For example, an HTTP 500 HTML page fails parsing and logs "app list: HTTP
                    // 500". The return stops the adapter from being built.
                    onFailure(call, new IOException("app list: HTTP " + response.code()));
                    return;
                }
                // Stored before the activity check, so a detached fragment still keeps the fetched
                // list.
                data = dataEntity.getData();
                //因为Fragment的context有时为null会导致空指针，在里加一个判断获取对象
                if (getActivity() == null) {
                    return;
                }
                // Built off the main thread with the application context, which is why the
                // adapter's launch intent adds NEW_TASK.
                adapter = new InstallAdapter(getActivity().getApplicationContext(), data);
                //发送消息到主线程
                sendMessage(MSG_DATA, null);
            }
        });
        // 通过post请求方式将JSON对象从请求主体传输到指定的位置，即这里的url
    }

    //通过Handler发送消息
    private void sendMessage(int what, Object object) {
        // Message.obtain reuses a pooled message instead of allocating a new one.
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;
        handler.sendMessage(message);
    }

    private void setupItemClick() {
        // Every click that reaches here starts a download of the entry's URL, whether the app is
        // missing or has an update pending.
        adapter.setOnItemClickListener(new InstallAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int position, final String url) {
                downloadManager.startDownload(url, new OnDownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        // The holder is looked up by position on each progress tick. It is null
                        // when the row is off screen or not yet laid out, so that tick is skipped
                        // without stopping the download.
                        InstallAdapter.ViewHolder viewHolder = (InstallAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        if (viewHolder == null) return;
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setCurrentCount(progress);
                    }

                    @Override
                    public void onException() {

                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onSuccess: ");
                        InstallAdapter.ViewHolder viewHolder = (InstallAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        if (viewHolder != null) viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "onSuccess:  holder = " + viewHolder);
                        // The path is read from DownloadManager at completion time and passed on
                        // to the installer.
                        installApk(getActivity(), downloadManager.getDownloadFilePath());
                    }

                    @Override
                    public void onFailed() {

                    }

                    @Override
                    public void onPaused() {

                    }

                    @Override
                    public void onCanceled() {

                    }
                });
            }
        });
    }

    /**
     * Returns true as soon as any reported network is CONNECTED. A null manager, a null network
     * array or an empty one all give false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 去进行判断网络是否连接
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo[] netWorkInfos = connectivity.getAllNetworkInfo();

            if (netWorkInfos != null && netWorkInfos.length > 0) {
                for (int i = 0; i < netWorkInfos.length; i++) {
                    Log.d(TAG, "isNetworkAvailable:     " + i + "===状态===" + netWorkInfos[i].getState());
                    Log.d(TAG, "isNetworkAvailable:     " + i + "===类型===" + netWorkInfos[i].getTypeName());
                    //判断是否有已连接的网络
                    if (netWorkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An empty path only logs and returns, so no installer is started.
     */
    public void installApk(Context context, String apkPath) {
        if (StringUtils.isEmpty(apkPath)) {
            Log.e(TAG, "apkPath is null.");
            return;
        }
        File apkFile = new File(apkPath);

            /*
                    * 通过隐式意图调用系统安装程序安装APK
                    */
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces all flags, so it must come before the addFlags calls; reversing the
        // order would drop the URI grants.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "installApk:  grantUriPermission ");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//重要
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//重要
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        // Points the intent at the file by a file URI, with the type taken from the extension
        // table.
        intent.setDataAndType(Uri.fromFile(apkFile), getMIMEType(apkFile));

        context.startActivity(intent);
        Log.d(TAG, "installApk: ontext.startActivity(intent); " + intent);
    }


    /**
     * Maps lower-case extensions, dot included, to MIME types; any extension not listed gets the
     * wildcard type.
     */
    private final String[][] MIME_MapTable = {
            //{后缀名，MIME类型}
            {".apk",        "application/vnd.android.package-archive"},
            {".bin",        "application/octet-stream"},
            {".exe",        "application/octet-stream"},
    };


    /** 获取文件MimeType */
    private String getMIMEType(File file) {
        // Wildcard type, returned when there is no dot or the extension is not in the table.
        String type = "*/*";
        String fName = file.getName();
//获取后缀名前的分隔符"."在fName中的位置。
        int dotIndex = fName.lastIndexOf(".");
        // lastIndexOf finds the final dot, so "app.v2.apk" yields ".apk".
        if (dotIndex < 0) {
            return type;
        }
        /* 获取文件的后缀名 */
        String end = fName.substring(dotIndex, fName.length()).toLowerCase();
        if (end.equals("")) return type;
//在MIME和文件类型的匹配表中找到对应的MIME类型。
        for (int i = 0; i < MIME_MapTable.length; i++) {
            if (end.equals(MIME_MapTable[i][0]))
                type = MIME_MapTable[i][1];
        }
        return type; }


}
