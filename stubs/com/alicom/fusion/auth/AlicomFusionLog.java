/* Stand-in for Aliyun's fusion-auth SDK (not served by any registry here): only what AliyunFusionAuthEngine calls. */
package com.alicom.fusion.auth;

public final class AlicomFusionLog {
    private static volatile boolean enabled = true;

    private AlicomFusionLog() {
    }

    public static void setLogEnable(boolean enable) {
        enabled = enable;
    }

    static void log(String message) {
        if (enabled) android.util.Log.d("AlicomFusion", message);
    }
}
