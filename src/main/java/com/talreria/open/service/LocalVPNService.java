/*
 * Starts one VpkCore on the first start command and stops it on destroy, with VpnStatus.running
 * following whether a core is running.
 */
package com.talreria.open.service;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.talreria.network.VpkCore;
import com.tencent.mmkv.MMKV;

import unnamed.VpnStatus;

/** Runs the local VPN core on its control and proxy ports while the service lives. */
public class LocalVPNService extends VpnService {
    public static final int defaultControlPort = 17721;
    public static final int defaultProxyPort = 17722;
    /** Holds vpk_port_control and vpk_port_proxy, which replace the defaults when positive. */
    public static MMKV mmkv = MMKV.mmkvWithID("vpk_core", MMKV.MULTI_PROCESS_MODE);

    private VpkCore core;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the running core; one that failed to start is tried again on
        // the next command.
        if (core == null) {
            int controlPort = mmkv.decodeInt("vpk_port_control", 0);
            int proxyPort = mmkv.decodeInt("vpk_port_proxy", 0);
            try {
                // A stored port of 0 or less falls back to the default, so a missing
                // vpk_port_control gives 17721.
                core = new VpkCore(controlPort > 0 ? controlPort : defaultControlPort, proxyPort > 0 ? proxyPort : defaultProxyPort);
                VpnStatus.running = true;
            } catch (Exception e) {
                Log.e("LocalVPNService", "VpkCore start failed", e);
            }
        }
        // START_STICKY is returned even when the core failed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        VpnStatus.running = false;
        if (core != null) {
            core.stop();
            core = null;
        }
        super.onDestroy();
    }
}
