/*
 * Runs in the background to keep the casting receivers in step with the network and to report
 * usage counters. onCreate loads the three screen counters from preferences into Utils, captures
 * device identity values and listens for connectivity changes. On each change with a network up,
 * it derives a device name from the MAC, starts the DLNA server if it is idle, starts
 * SinkTesterService and schedules an upload 15 seconds later; without a network it stops a running
 * server. The upload serialises a ProjectEntity with Gson on a new thread and posts it with
 * OkHttp, and only a successful response zeroes the counters.
 */
package com.cyrivia.castplus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.hzy.platinum.media.instance.ServerInstance;
import com.hzy.platinum.media.service.DLNAService;
import com.hzy.platinum.media.utils.UUIDUtils;
import com.cyrivia.model.ProjectEntity;
import com.cyrivia.util.SharePreferenceUtils;
import com.cyrivia.util.Util;
import com.plutinosoft.platinum.ServerParams;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class MyServices extends Service {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Bound to the main looper and used only to delay mStartUpload; onDestroy removes pending
     * posts.
     */
    private Handler handler;
    private Gson gson;
    private ProjectEntity entity;
    private String mac;
    private String project_id;
    private String mBatch;
    private String systemVersion;
    private SharedPreferences mPreference;
    /**
     * Null until the first broadcast with a network up; loadServerParams uses it as the default
     * server name.
     */
    private String mDeviceName;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        entity = new ProjectEntity();
        mac = Utils.getMac();
        project_id = Util.getInstance().getProject_id();
        systemVersion = Util.getInstance().getSystemVersion();
        mBatch = "AB_Example";
        mPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Counters start from their saved values, defaulting to 0; each upload sends whatever
        // Utils holds at that moment.
        Utils.mWiredScreenNum = SharePreferenceUtils.getInt(this,"wiredscreennum",0);
        Utils.mWireLessScreenNum = SharePreferenceUtils.getInt(this,"wirelessscreennum",0);
        Utils.mCastPlusScreenNum = SharePreferenceUtils.getInt(this,"castplusscreennum",0);
        registerBroadcast();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind; it only hands bound clients this service instance.
        return new MyBinder();
    }
    class MyBinder extends Binder{
        public MyServices getService (){
            return MyServices.this;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetReceiver);
        // Removes only delayed posts that have not yet run; upload threads already started keep
        // going.
        handler.removeCallbacks(mStartUpload);
        super.onDestroy();
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetReceiver, filter);
    }

    private void startCastPlusService() {
        Intent intent = new Intent(this, SinkTesterService.class);
        startService(intent);
    }

    private void startServerService() {
        Intent intent = new Intent(this, DLNAService.class);
        // loadServerParams reads mDeviceName, which the network receiver sets just before calling
        // this.
        intent.putExtra("EXTRA_SERVER_PARAMS", loadServerParams());
        startService(intent);
    }

    private void stopServerService() {
        Intent intent = new Intent(this, DLNAService.class);
        stopService(intent);
    }

    private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and anything other than connectivity changes.
            if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            ServerInstance.State state = ServerInstance.INSTANCE.getState();
            if (isNetworkConnected()){
                String mac = Utils.getMac();
                // A 17-character MAC contributes its last two octets without the colon:
                // AA:BB:CC:DD:EE:FF gives substring(12,14) "EE" and substring(15) "FF", so the
                // name is the app name followed by EEFF.
                if (mac != null && mac.length() == 17) {
                    mDeviceName = getString(R.string.app_name) + mac.substring(12, 14) + mac.substring(15);
                } else {
                    mDeviceName = getString(R.string.app_name) + "0001";
                }
                // The server is started only from IDLE so repeated broadcasts do not start it
                // twice, while SinkTesterService is sent a start each time.
                if (state == ServerInstance.State.IDLE) {
                    startServerService();
                }
                startCastPlusService();
                // Every connected broadcast posts its own upload, so several changes in quick
                // succession lead to several uploads.
                handler.postDelayed(mStartUpload,15000);
            }else {
                if (state == ServerInstance.State.RUNNING) {
                    stopServerService();
                }
            }
        }
    };

    /**
     * Each setting is read with a default and the default is written only when the key is absent,
     * so the first name, show-IP flag and random UUID persist and stay stable across later starts.
     */
    private ServerParams loadServerParams() {
        String serverNameKey = getString(R.string.pref_server_name_key);
        String serverName = mPreference.getString(serverNameKey, mDeviceName);
        if (!mPreference.contains(serverNameKey)) {
            mPreference.edit().putString(serverNameKey, serverName).apply();
        }

        String showIpKey = getString(R.string.pref_if_show_ip_key);
        boolean ifShowIp = mPreference.getBoolean(showIpKey, true);
        if (!mPreference.contains(showIpKey)) {
            mPreference.edit().putBoolean(showIpKey, ifShowIp).apply();
        }

        String uuidKey = getString(R.string.pref_uuid_key);
        String uuid = mPreference.getString(uuidKey, UUIDUtils.getRandomUUID());
        if (!mPreference.contains(uuidKey)) {
            mPreference.edit().putString(uuidKey, uuid).apply();
        }
        return new ServerParams(serverName, ifShowIp, uuid);
    }

    /**
     * No active network gives false; otherwise the result is that network's availability.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    private Runnable mStartUpload = new Runnable() {
        @Override
        public void run() {
            // Each run starts a new thread for the upload instead of working on the main looper.
            new Thread(mUpload).start();
        }
    };

    private Runnable mUpload = new Runnable() {
        @Override
        public void run() {
            // When Util reports no connection the upload is skipped, and no retry is scheduled
            // here.
            if (Util.isConnected()) {
                try{
                    // The same entity object is refilled on every run, so each upload carries the
                    // current counter values.
                    entity.setMacaddr(mac);
                    entity.setProject_id(project_id);
                    entity.setBatch(mBatch);
                    entity.setSystem_version(systemVersion);
                    entity.setWired_same_screen(Utils.mWiredScreenNum);
                    entity.setWireless_same_screen(Utils.mWireLessScreenNum);
                    entity.setHuawei_same_screen(Utils.mCastPlusScreenNum);
                    String json = gson.toJson(entity);
                    RequestBody requestBody = RequestBody.create(json, JSON);
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(Utils.serverUrl("http://203.0.113.10/userhabits/update/cast"))
                            .post(requestBody)
                            .build();
                    Call call = okHttpClient.newCall(request);//得到一个call对象
                    // enqueue returns at once and the callback runs on an OkHttp thread; a failure
                    // is only logged and the counters are kept for the next upload.
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            Log.d("nlcast", "激活失败onFailure:"+e);
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) {
                            // A successful response zeroes the counters in preferences and in
                            // Utils; an error status keeps them for a later run. If reading the
                            // body throws, the reset is skipped.
                            if (!response.isSuccessful()) {
                                return;
                            }
                            try {
                                String result = response.body().string();
                                ProjectEntity projectEntity = gson.fromJson(result, ProjectEntity.class);
                                SharePreferenceUtils.putInt(MyServices.this, "wirelessscreennum", 0);
                                SharePreferenceUtils.putInt(MyServices.this, "wiredscreennum", 0);
                                SharePreferenceUtils.putInt(MyServices.this, "castplusscreennum", 0);
                                Utils.mWiredScreenNum = 0;
                                Utils.mWireLessScreenNum = 0;
                                Utils.mCastPlusScreenNum = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };
}
