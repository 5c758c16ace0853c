/* Stand-in for Aliyun's fusion-auth SDK (not served by any registry here): only what AliyunFusionAuthEngine calls. */
package com.alicom.fusion.auth;

public class HalfWayVerifyResult {
    public void verifyResult(boolean ok) {
        AlicomFusionLog.log("halfway verify " + ok);
    }
}
