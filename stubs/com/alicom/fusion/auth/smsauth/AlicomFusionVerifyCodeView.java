/* Stand-in for Aliyun's fusion-auth SDK (not served by any registry here): only what AliyunFusionAuthEngine calls. */
package com.alicom.fusion.auth.smsauth;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** The SMS page: a root, a title bar with its text, the number input and the send-code part. */
public class AlicomFusionVerifyCodeView {
    private final RelativeLayout root;
    private final RelativeLayout titleBar;
    private final TextView title;
    private final AlicomFusionInputView input;
    private final AlicomFusionSendVerifyCodeView send;

    public AlicomFusionVerifyCodeView(Context context) {
        root = new RelativeLayout(context);
        titleBar = new RelativeLayout(context);
        title = new TextView(context);
        titleBar.addView(title);
        root.addView(titleBar);
        input = new AlicomFusionInputView(context);
        send = new AlicomFusionSendVerifyCodeView(context);
    }

    public TextView getTitleContentTV() {
        return title;
    }

    public RelativeLayout getTitleRl() {
        return titleBar;
    }

    public RelativeLayout getRootRl() {
        return root;
    }

    public AlicomFusionInputView getInputView() {
        return input;
    }

    public AlicomFusionSendVerifyCodeView getSendVerifyCodeView() {
        return send;
    }
}
