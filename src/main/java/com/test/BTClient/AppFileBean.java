/*
 * Plain mutable holder with a getter and setter per field and no validation; each String field
 * stays null, and versionCode stays 0, until its setter is called.
 */
package com.test.BTClient;

/**
 * 升级服务器 app.txt 中的一项：应用代码、版本号、版本名和 apk 文件名
 */
public class AppFileBean {

    private String code;
    private int versionCode;
    private String versionName;
    private String apk;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }
}
