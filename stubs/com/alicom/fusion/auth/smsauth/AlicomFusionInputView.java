/* Stand-in for Aliyun's fusion-auth SDK (not served by any registry here): only what AliyunFusionAuthEngine calls. */
package com.alicom.fusion.auth.smsauth;

import android.content.Context;
import android.widget.TextView;

public class AlicomFusionInputView {
    private final TextView requestCode;
    private final TextView privacy;

    public AlicomFusionInputView(Context context) {
        requestCode = new TextView(context);
        privacy = new TextView(context);
    }

    public TextView getInputNumberRequestCodeTV() {
        return requestCode;
    }

    public TextView getPrivacyTV() {
        return privacy;
    }
}
