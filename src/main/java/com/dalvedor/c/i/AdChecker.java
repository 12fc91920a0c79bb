/*
 * Singleton that tells whether a package is installed by asking the package manager for its info.
 * A NameNotFoundException from that lookup means it is not installed.
 */
package com.dalvedor.c.i;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 检查应用是否已安装
 */
public final class AdChecker {

    private static AdChecker instance;

    public static AdChecker getInstance() {
        if (instance == null) {
            instance = new AdChecker();
        }
        return instance;
    }

    /**
     * @param context context
     * @param packageName 包名
     * @return 包管理器是否知道该包
     */
    public boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details, since only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
