/*
 * Holds one app's display data for the list: name, package name, icon, size, version and source.
 * All of it is set by the constructor and only read afterwards, since no field has a setter.
 * MainActivityTest reads list adapter items as this type and compares the stored backup folder
 * against defaultLocation.
 */
package com.pellero.storeandshareapps.model;

import android.graphics.drawable.Drawable;
import android.os.Environment;

public class MyModel {
    // The backup folder used until another is chosen in MySetting.
    public static String defaultLocation = Environment.getExternalStorageDirectory() + "/StoreAndShareApps";

    private String appName;
    private String packageName;
    private Drawable appLogo;
    private String appSize;
    private String appVersion;
    private String appSource;
    private Object extra;

    /**
     * Takes every value as given without checks, so a null passed here comes back unchanged from
     * its getter.
     */
    public MyModel(String appName, String packageName, Drawable appLogo, String appSize, String appVersion, String appSource, Object extra) {
        this.appName = appName;
        this.packageName = packageName;
        this.appLogo = appLogo;
        this.appSize = appSize;
        this.appVersion = appVersion;
        this.appSource = appSource;
        this.extra = extra;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getAppLogo() {
        return appLogo;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppSource() {
        return appSource;
    }
}
