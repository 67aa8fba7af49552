/*
 * Holds the download addresses built from one base address, the local folder for downloaded files,
 * the preference keys for the alert settings, and the static default thresholds shown when no
 * setting is stored.
 */
package com.test.BTClient;

import android.os.Environment;

public class Constants {

    public static final String APK_URL = "/BTClient.apk";

    public static final String APP_NAME = "BTClient";
    
    // 升级服务器地址，系统属性 btclient.base_url 可以指向别的服务器
    public static final String BASE_URL = System.getProperty("btclient.base_url", "http://203.0.113.10:8080/invoice/");

    /**
     * Each download address is BASE_URL plus a fixed path and query, joined once when the class
     * loads, so setting the system property later does not change them.
     */
    public static final String APP_URL = BASE_URL + "weixin/download?softtype=4&filename=app.txt";

    public static final String LIST_URL = BASE_URL + "weixin/download?softtype=4&filename=list.txt";

    /**
     * Ends with an empty filename parameter, so a caller appends the file name to it.
     */
    public static final String FILE_URL = BASE_URL + "weixin/download?softtype=4&filename=";

    /**
     * FileUtils writes downloaded files into this folder.
     */
    public static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/" + Constants.APP_NAME;
    
    
    public static final String SP_PASSWORD = "SP_PASSWORD";

    /**
     * These keys are used by the settings screen to read and write its stored values.
     */
    public static final String sp_temperaturemin = "sp_temperaturemin";
    public static final String sp_temperaturemax = "sp_temperaturemax";
    public static final String sp_humiditymax = "sp_humiditymax";
    public static final String sp_humiditymin = "sp_humiditymin";
    public static final String sp_alertsong = "sp_alertsong";
    public static final String sp_bt_address = "sp_bt_address";
    
    /**
     * Not final, so any class can change these defaults at run time. The settings screen uses the
     * four numbers as fallbacks when a key has no stored integer.
     */
    public static int temperaturemin = 25;
    public static int temperaturemax = 30;
    public static int humiditymin = 50;
    public static int humiditymax = 70;
    public static boolean alertsong = true;
    public static String bt_address = "";
    
}
