/*
 * Lazily created singleton with no state or behaviour beyond getInstance.
 */
package com.dalvedor.core.log;

/**
 * 调试帮助类
 */
public final class DebugHelper {

    private static DebugHelper instance;

    public static DebugHelper getInstance() {
        if (instance == null) {
            instance = new DebugHelper();
        }
        return instance;
    }
}
