/* Stand-in for Aliyun's fusion-auth SDK (not served by any registry here): only what AliyunFusionAuthEngine calls. */
package com.alicom.fusion.auth.upsms;

/** The upstream-SMS page, which the engine leaves as it is. */
public class AlicomFusionUpSMSView {
}
