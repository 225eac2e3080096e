/*
 * Only holds types: the quota status, active or exhausted, and a mutable record of one day's
 * total, used and remaining seconds with its owner ids.
 */
package com.talreria.open.service;

/** The daily VPN quota's state, as VpnQuotaStore keeps it. */
public final class VpnQuota {
    private VpnQuota() {
    }

    public enum QuotaStatus {
        ACTIVE,
        EXHAUSTED
    }

    public static final class QuotaState {
        public QuotaStatus status;
        public String date;
        public long totalSeconds;
        public long usedSeconds;
        public long remainingSeconds;
        public long lastUpdateTime;
        public String deviceId;
        public String userId;
    }
}
