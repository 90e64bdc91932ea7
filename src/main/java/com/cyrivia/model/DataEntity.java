/*
 * The app center's app list from the server, one DataBean per app. Most fields have only getters
 * and keep the values parsed from the response; activityName and hasApp have setters for values
 * looked up on this device.
 */
package com.cyrivia.model;

import java.util.List;

//应用中心服务器返回的应用列表
public class DataEntity {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String appName;      //应用名
        private String IMG;          //图标地址
        private String packageName;  //包名
        private String appDownload;  //APK下载地址
        /**
         * Utils.isUpdateAvailable treats an installed versionCode below this one as an available
         * update.
         */
        private int versionCode;     //服务器上的版本号
        private String activityName; //启动Activity(本机查得)
        private boolean hasApp;      //本机是否已安装

        public String getAppName() {
            return appName;
        }

        public String getIMG() {
            return IMG;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAppDownload() {
            return appDownload;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getActivityName() {
            return activityName;
        }

        public void setActivityName(String activityName) {
            this.activityName = activityName;
        }

        public void setHasApp(boolean hasApp) {
            this.hasApp = hasApp;
        }
    }
}
