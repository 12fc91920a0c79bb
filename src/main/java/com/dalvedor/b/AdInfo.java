package com.dalvedor.b;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 广告信息
 * 
 */
public final class AdInfo implements Serializable {
    /** 广告ID */
    private int adId;
    /** 图标 */
    private String appIcon;
    /** 包名 */
    private String packageName;
    /** 名称 */
    private String name;
    /** 广告语 */
    private String info;
    /** 访问地址 */
    private String wapUrl;

    /**
     * Defaults to 0 when the JSON has no "pushid" key.
     */
    private int pushId;
    /** 是否为试玩广告（字段名属于序列化形式，保持不变） */
    private boolean shown = false;

    /**
     * False until markTrial runs; the JSON constructor always starts it at false.
     */
    public boolean isTrial() {
        return shown;
    }

    public void markTrial(boolean trial) {
        this.shown = true;
    }

    public AdInfo() {
    }

    /**
     * Missing keys never throw: int fields become 0, and string fields become the empty string, as
     * optString returns.
     */
    public AdInfo(JSONObject jsonObject) {
        this.adId = jsonObject.optInt("adid");
        this.appIcon = jsonObject.optString("appicon");
        this.packageName = jsonObject.optString("package", "");
        this.name = jsonObject.optString("name");
        this.info = jsonObject.optString("info");
        this.wapUrl = jsonObject.optString("wapurl");
        this.pushId = jsonObject.optInt("pushid", 0);
        this.shown = false;
    }

    /**
     * 获得访问地址
     * 
     * @return 访问地址
     */
    public String getWapUrl() {
        return wapUrl;
    }

    /**
     * 广告ID
     * 
     * @return 广告ID
     */
    public int getAdId() {
        return adId;
    }

    /**
     * 得到图标
     * 
     * @return appIcon 图标
     */
    public String getAppIcon() {
        return appIcon;
    }

    /**
     * 包名称
     * 
     * @return 返回包名
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * 名称
     * 
     * @return 应用名
     */
    public String getName() {
        return name;
    }

    /**
     * 描述
     * 
     * @return 描述
     */
    public String getInfo() {
        return info;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints only the ad ID, so two ads with the same ID look alike.
        return String.valueOf(adId);
    }

    public int getPushId() {
        return pushId;
    }
}
