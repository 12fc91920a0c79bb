/*
 * Builds the ad server's endpoint URLs: one base address assembled when the class loads, plus a
 * fixed path for each endpoint, with each getter returning a new String.
 */
package com.dalvedor.c.a;

/**
 * 广告接口列表
 * 
 */
public final class ApiUrls {
    
    /**
     * 获取返回基础服务器域名
     */
    private static final StringBuffer baseUrl;
    
    static {
        // Runs once at class initialisation. The base has no trailing slash, so each path below
        // begins with one.
        baseUrl = (new StringBuffer().append("https://").append("api.").append("adserver").append(".example"));
    }
    
    /**
     * 初始化接口
     * 
     * @return 接口URL
     */
    public static String getInitUrl() {
        return baseUrl + "/init";
    }
    
    /**
     * 查询广告接口
     * 
     * @return 接口URL
     */
    public static String getAdUrl() {
        return baseUrl + "/adcpm";
    }
    
    /**
     * 客户端上传基本信息接口
     * 
     * @return 接口URL
     */
    public static String getClientInfoUrl() {
        return baseUrl + "/clientinfo";
    }
    
    /**
     * 下载计数上报接口
     * 
     * @return 接口URL
     */
    public static String getDownCountUrl() {
        return baseUrl + "/downCount";
    }
    
    /**
     * 安装计数上报接口
     * 
     * @return 接口URL
     */
    public static String getInstallCountUrl() {
        return baseUrl + "/installCount";
    }
    
}
