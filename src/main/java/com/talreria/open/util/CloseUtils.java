package com.talreria.open.util;

import java.io.Closeable;

public final class CloseUtils {
    private CloseUtils() {
    }

    /** Closes quietly: a null or a failing close is ignored. */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
