/*
 * Mutable configuration record for one project: a MAC address, project and customer names, system
 * version, integer switches for authentication and same-screen modes, creation and usage times, a
 * hint text, batch, city and an advertising flag. Each private field has a getter and setter that
 * store and return the value as given, so nulls and any int value pass through unchanged. Unset
 * fields keep Java defaults (null, 0, false). Nothing here validates or ties fields together, and
 * toString summarizes only a few of them.
 */
package com.cyrivia.model;

//项目配置
public class ProjectEntity {

    private String macaddr;  //mac地址
    private String project_id;  //项目名
    /**
     * Held as an int, not a boolean, so the meaning of each value is up to callers; 0 until set.
     */
    private int authenticate; // 鉴权
    private String cusname;
    private String system_version;
    /**
     * An int while usetime is a long, so a value above Integer.MAX_VALUE cannot be stored here.
     */
    private int createtime; //项目生成时间
    private int wired_same_screen; //有线同屏
    private int huawei_same_screen; //无线同屏

    private String hint; //安排界面提示语
    private long usetime;  //使用时长时间戳
    private int args; //厂家参数

    private String batch; //生产批次
    private int wireless_same_screen; // 华为无线同屏

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    private String city;  //城市
    /**
     * False until setAdvertising is called; the getter uses the get prefix rather than is.
     */
    private boolean advertising;

    public int getArgs() {
        return args;
    }

    public void setArgs(int args) {
        this.args = args;
    }

    public String getMacaddr() {
        return macaddr;
    }

    public void setMacaddr(String macaddr) {
        this.macaddr = macaddr;
    }

    public String getProject_id() {
        return project_id;
    }

    public void setProject_id(String project_id) {
        this.project_id = project_id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(int authenticate) {
        this.authenticate = authenticate;
    }

    public String getCusname() {
        return cusname;
    }

    public void setCusname(String cusname) {
        this.cusname = cusname;
    }

    public String getSystem_version() {
        return system_version;
    }

    public void setSystem_version(String system_version) {
        this.system_version = system_version;
    }

    public int getCreatetime() {
        return createtime;
    }

    public void setCreatetime(int createtime) {
        this.createtime = createtime;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public long getUsetime() {
        return usetime;
    }

    public void setUsetime(long usetime) {
        this.usetime = usetime;
    }

    public int getWired_same_screen() {
        return wired_same_screen;
    }

    public void setWired_same_screen(int wired_same_screen) {
        this.wired_same_screen = wired_same_screen;
    }

    public int getHuawei_same_screen() {
        return huawei_same_screen;
    }

    public void setHuawei_same_screen(int huawei_same_screen) {
        this.huawei_same_screen = huawei_same_screen;
    }

    public int getWireless_same_screen() {
        return wireless_same_screen;
    }

    public void setWireless_same_screen(int wireless_same_screen) {
        this.wireless_same_screen = wireless_same_screen;
    }


    public boolean getAdvertising() {
        return advertising;
    }

    public void setAdvertising(boolean advertising) {
        this.advertising = advertising;
    }

    /**
     * Covers only macaddr, project_id, system_version and the three screen fields, under the label
     * Entity; hint, city, usetime, batch and the rest are left out.
     */
    @Override
    public String toString() {
        return "Entity{" +
                "macaddr='" + macaddr + '\'' +
                ", project_id='" + project_id + '\'' +
                ", system_version='" + system_version + '\'' +
                ", wireless_same_screen=" + huawei_same_screen +

                ", wired_same_screen=" + wired_same_screen +
                ", huawei_same_screen=" + wireless_same_screen +
                '}';
    }
}
