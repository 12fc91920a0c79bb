/*
 * Holds a single static method whose empty body does nothing.
 */
package com.dalvedor.c.g;

/**
 * 空Helper
 * 
 * 
 */
public final class NoopHelper {

    public static void doNothing() {
    }

}
