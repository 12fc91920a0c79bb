/*
 * Immutable record of one download, holding its id, APK name and APK URL, each set once in the
 * constructor and read through getters.
 */
package com.dalvedor.b;

/**
 * 下载中的应用信息
 */
public final class AppInfo {
    private final int id;
    private final String apkName;
    private final String apkUrl;

    public AppInfo(int id, String iconUrl, String apkName, String apkUrl) {
        this.id = id;
        this.apkName = apkName;
        this.apkUrl = apkUrl;
    }

    public int getId() {
        return id;
    }

    public String getApkName() {
        return apkName;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
