/*
 * Holds one public, mutable static int starting at zero, shared by every caller.
 */
package com.dalvedor.a;

/**
 * 共享的静态计数器
 */
public final class SharedCounter {

    public static int count = 0;
}
