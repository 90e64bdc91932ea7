/*
 * Plain holder for three strings, Mac, vendovID and Language, each read and replaced through its
 * own getter and setter with no checks or defaults.
 */
package com.cyrivia.model;

public class Entity {

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        Language = language;
    }


    public String getMac() {
        return Mac;
    }

    public void setMac(String mac) {
        Mac = mac;
    }

    public String getVendovID() {
        return vendovID;
    }

    public void setVendovID(String vendovID) {
        this.vendovID = vendovID;
    }

    private String Mac;
    private String vendovID;
    private String Language;

}
