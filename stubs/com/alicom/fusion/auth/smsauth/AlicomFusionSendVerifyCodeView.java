/* Stand-in for Aliyun's fusion-auth SDK (not served by any registry here): only what AliyunFusionAuthEngine calls. */
package com.alicom.fusion.auth.smsauth;

import android.content.Context;
import android.widget.TextView;

public class AlicomFusionSendVerifyCodeView {
    private final TextView code;
    private final TextView hint;

    public AlicomFusionSendVerifyCodeView(Context context) {
        code = new TextView(context);
        hint = new TextView(context);
    }

    public TextView getSendSmsCode() {
        return code;
    }

    public TextView getSendSmsHint() {
        return hint;
    }
}
