/*
 * Hosts the main screen: a ViewPager of four pages (cast, wireless, wired, NFC), plus an
 * app-center page once it has been unlocked, under a row of text tabs. The tab views and page
 * fragments sit in public static fields so the fragments can restyle their own tab. Fragments
 * record the visible page in Utils.current_fragment, and this activity restores that page on
 * resume. onCreate starts MyServices, compares the installed version code against the server's,
 * builds the pages, listens for installed packages and asks for storage permission. A run of four
 * D-pad center or Enter presses unlocks the app-center page and saves that choice in preferences.
 */
package com.cyrivia.castplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrivia.download.DownloadManager;
import com.cyrivia.install.InstallFragment;
import com.cyrivia.model.MyFragmentAdapter;
import com.cyrivia.update.Api;
import com.cyrivia.update.ApiClient;
import com.cyrivia.update.UpdateActivity;
import com.cyrivia.update.Version;
import com.cyrivia.util.SharePreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFraActivity extends AppCompatActivity {

    /**
     * APP_MALL_SHOW is the value stored under the preference key APP_MALL_SHARE; initView shows
     * the app-center tab only when the stored string equals this value.
     */
    private static final String APP_MALL_SHOW = "appmallshow";

    private static final String APP_MALL_SHARE = "appmallisshow";


    private DownloadManager downloadManager = DownloadManager.getInstance();

    private static final String TAG = "com.cyrivia.Mainfra";

    private static int [] tabIcons ;

    /**
     * Set to the application context in onCreate, so getAppContext returns null until the first
     * onCreate has run.
     */
    public static Context context;

    /**
     * Stays 0 if the package lookup in getVersionCode fails, so any server version above 0 would
     * then open the update screen.
     */
    private static int mVersionCode ;

    public static Context getAppContext (){
        return context;
    }


    private static View view;

    @SuppressLint("StaticFieldLeak")
    private static ImageView imageView;



    private static MyFragmentAdapter pagerAdapter;
    private static String [] tabTitle;

    /**
     * A fresh instance of each fragment is made on every initView; the public static references
     * let other classes reach the current ones.
     */
    public static Fragment castFragment;
    public static Fragment wirelessProjectionFragment;
    public static Fragment wiredPlayerFragment;
    public static Fragment nfcPlayerFragment;
    public static Fragment appCenterFragment;


    /**
     * Assigned in initView; fragment visibility callbacks such as
     * NFCPlayerFragment.setUserVisibleHint dereference these, so initView must have run before any
     * page becomes visible.
     */
    public static TextView textView_appcenter ;
    @SuppressLint("StaticFieldLeak")
    public static TextView textView_cast ;
    public static TextView textView_wireless ;
    public static TextView textView_wired ;
    public static TextView textView_nfc ;

    public static void setTextViewBg (TextView textView, int res){
        textView.setBackgroundResource(res);
    }


    ViewPager viewPager;



    /**
     * List position is the page index: 0 cast, 1 wireless, 2 wired, 3 NFC, 4 app center. The
     * indices in onKeyDown's switch and in each fragment's Utils.current_fragment value depend on
     * this order.
     */
    List<Fragment> fragments;

    LinearLayout mainFraLinear;
    LinearLayout tabLayout;




    /**
     * Returns the pager to the page last recorded in Utils.current_fragment, which fragments set
     * when they become visible and Back resets to 0.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.d(TAG, "onResumeFragments:  "+Utils.current_fragment);
        viewPager.setCurrentItem(Utils.current_fragment);
    }

    /**
     * Deletes the download cache directory whenever any package is installed. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                downloadManager.clearCacheFile(downloadManager.getDownloadFilePath());
            }

        }
    };

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        // PACKAGE_ADDED broadcasts carry a package: data URI, and a filter without a matching data
        // scheme would not receive them.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }



    /**
     * Scans at most 100 running services and returns true at the first whose class name contains
     * StartPlayerService; an empty list gives false.
     */
    public boolean isServiceRunning() {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList  = activityManager.getRunningServices(100);
        if (!(serviceList.size() >0)) {

            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().contains("StartPlayerService")==true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_fra);
        context  = getApplicationContext();
        startService(new Intent(this, MyServices.class));
        // Reads the installed version before the update request so mVersionCode holds it when the
        // async response is compared.
        getVersionCode();
        getUpdateInfo();
        initView();
        initReceiver();
        requestPermission();

    }



    /**
     * Requests both storage permissions if either is missing; request code 0 is what
     * onRequestPermissionsResult matches.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // Only the first result (write storage) is checked. While it is denied, the request is
            // raised again, unless the user chose not to be asked again or the system never asks.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermission();
            }
        }
    }

    @SuppressLint({"ResourceAsColor", "CutPasteId"})
    private void initView() {
        Log.d(TAG, "initView: ");
        viewPager = findViewById(R.id.vp);
        tabLayout = findViewById(R.id.tab);
        textView_cast = findViewById(R.id.tv_cast);
        textView_appcenter = findViewById(R.id.tv_appcenter);
        textView_wired = findViewById(R.id.tv_wired);
        textView_wireless = findViewById(R.id.tv_wireless);
        textView_nfc = findViewById(R.id.tv_nfc);
        castFragment = new FirstFragment();
        wirelessProjectionFragment = new WirelessProjectionFragment();
        wiredPlayerFragment = new WiredPlayerFra();
        nfcPlayerFragment = new NFCPlayerFragment();
        appCenterFragment = new InstallFragment();
        fragments = new ArrayList<>();
        fragments.add(castFragment);

        fragments.add(wirelessProjectionFragment);
        fragments.add(wiredPlayerFragment);
        fragments.add(nfcPlayerFragment);
        // Without the saved value the pager has four pages; the fifth is added here or later in
        // onKeyDown.
        if (SharePreferenceUtils.getString(this,APP_MALL_SHARE).equals(APP_MALL_SHOW)){
            textView_appcenter.setVisibility(View.VISIBLE);
            fragments.add(appCenterFragment);
        }
        pagerAdapter = new MyFragmentAdapter(getSupportFragmentManager(),fragments);
        viewPager.setAdapter(pagerAdapter);
    }




    /**
     * Runs on each center or Enter press, but acts only while Utils.isHasNet is false: it opens
     * the system Wi-Fi settings and moves the pager back to page 0.
     */
    private void openWifiSettingActivity (){
        if (!Utils.isHasNet) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
            viewPager.setCurrentItem(0);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back makes the next onResumeFragments return to page 0.
        if (event.getKeyCode() ==KeyEvent.KEYCODE_BACK){
            Utils.current_fragment = 0;
        }
        // Each D-pad center or Enter press counts in Utils.appMallKeyCount
        // and any other key resets the count, so four of them in a row unlock the app center.
        // Example: center, center, Enter, center shows it; center, Back, center starts over from
        // 1.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
            openWifiSettingActivity();
            Utils.appMallKeyCount ++;
            // The count keeps rising past 4, so a fifth press in a row gives 5 and does not repeat
            // the unlock.
            if (Utils.appMallKeyCount == 4){
                Log.d(TAG, "onKeyDown:  show appCenter");
                // The visibility check keeps the fragment from being appended twice when the tab
                // is already showing.
                if (textView_appcenter.getVisibility() == View.GONE){
                    SharePreferenceUtils.putString(this,APP_MALL_SHARE,APP_MALL_SHOW);
                    // Appended last, so the app center becomes page 4; notifyDataSetChanged makes
                    // the adapter pick up the new count before the current page is reselected.
                    fragments.add(appCenterFragment);
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(Utils.current_fragment);
                    textView_appcenter.setVisibility(View.VISIBLE);
                    // Restores the focused background on the current tab after the pager refresh;
                    // page 4 has no case, so nothing is restyled there.
                    switch (Utils.current_fragment){
                        case 0 :
                            textView_cast.setBackgroundResource(R.drawable.cast2);
                            break;
                        case 1:
                            textView_wireless.setBackgroundResource(R.drawable.wirelesspalyerfous);
                            break;
                        case 2:
                            textView_wired.setBackgroundResource(R.drawable.wiredplayerfous);
                            break;
                        case 3:
                            textView_nfc.setBackgroundResource(R.drawable.nfcplayerfous);
                            break;
                    }
                }
            }
        }else {
            Utils.appMallKeyCount = 0;
        }
        // Passing every key on to super keeps the default Back handling, so Back still closes the
        // activity after resetting the page index.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Fetches the server Version asynchronously with Retrofit and opens UpdateActivity only when
     * its code is higher than mVersionCode. A null body throws inside the try and is only printed;
     * a network failure does nothing.
     */
    private void getUpdateInfo() {
        Api client = ApiClient.retrofit().create(Api.class);
        client.getVersions().enqueue(new Callback<Version>() {
            @Override
            public void onResponse(Call<Version> call, Response<Version> response) {
                Log.d(TAG, "onResponse: ");
                try {
                    int version = response.body().getVersionCode();
                    if (version > mVersionCode) {
                        Intent intent = new Intent(MainFraActivity.this, UpdateActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Version> call, Throwable t) {

            }
        });
    }

    /**
     * Stores the installed versionCode in mVersionCode; if the lookup fails the old value is kept.
     */
    private void getVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            mVersionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


   @Override
    protected void onDestroy() {
        super.onDestroy();
       // Matches the registerReceiver in initReceiver, which onCreate calls.
       unregisterReceiver(receiver);
    }


}
