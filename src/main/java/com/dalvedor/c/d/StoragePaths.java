/*
 * Resolves a directory path under external storage when it is mounted, or under the app's private
 * files directory otherwise, and creates the directory if it is absent. A lazily created instance
 * serves getStoragePath, while the mount check is a static method that can also be called on its
 * own. The returned string joins the storage root and the given subdirectory with exactly one
 * slash between them.
 */
package com.dalvedor.c.d;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 获得本地存储路径
 * 
 */
public final class StoragePaths {
    /**
     * 单例
     **/
    private static StoragePaths instance;
    
    /**
     * get the instance of {@link StoragePaths}
     * 
     * @return the instance
     */
    public static StoragePaths getInstance() {
        if (instance == null) {
            instance = new StoragePaths();
        }
        return instance;
    }
    
    /**
     * 获得文件全路径,如果外部存储不可用，返回内部存储路径；目录不存在时会创建
     * 
     * @param context context
     * @param secondDir 二级目录路径
     * @return 完整的路径
     */
    public String getStoragePath(Context context, String secondDir) {
        String path;
        // The mount state alone picks the root, and the returned path does not show which root was
        // used.
        if (StoragePaths.isExternalStorageMounted()) {
            String externalPath;
            if (!StoragePaths.isExternalStorageMounted()) {
                externalPath = null;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append(Environment.getExternalStorageDirectory());
                // For example, secondDir "ads/img" gives root + "/ads/img", while "/ads/img" is
                // appended unchanged. A null secondDir throws here.
                if (!secondDir.startsWith("/")) {
                    sb.append("/");
                }
                sb.append(secondDir);
                
                File file = new File(sb.toString());
                if (!file.exists()) {
                    // mkdirs also creates any missing parent directories.
                    file.mkdirs();
                }
                
                externalPath = sb.toString();
            }
            path = externalPath;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(context.getFilesDir().getAbsolutePath());
            
            if (!secondDir.startsWith("/")) {
                sb.append("/");
            }
            sb.append(secondDir);
            
            File file = new File(sb.toString());
            if (!file.exists()) {
                file.mkdirs();
            }
            path = sb.toString();
        }
        return path;
    }
    
    /**
     * check Ext storage
     * 
     * @return 外部存储是否已挂载
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts. Environment reports a read-only mount with a different
        // state, so this returns false for it.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
    
}
