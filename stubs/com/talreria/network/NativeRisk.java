/*
 * Stand-in for the maker's native risk library, which is not to be had. Its checks are reported
 * as not run: values below 0, as DeviceIntegrity reads them.
 */
package com.talreria.network;

public final class NativeRisk {
    private NativeRisk() {
    }

    /** Bits 0x1 root, 0x2 emulator, 0x4 hook; -1: not checked. */
    public static int detect() {
        return -1;
    }

    /** Signature status for the given certificate hash; -1: not checked. */
    public static int checkSig(byte[] sha256) {
        return -1;
    }
}
