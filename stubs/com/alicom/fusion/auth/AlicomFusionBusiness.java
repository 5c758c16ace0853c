/*
 * Stand-in for Aliyun's fusion-auth SDK (not served by any registry here): only what
 * AliyunFusionAuthEngine calls. No network: a non-empty auth token passes token auth, a scene runs
 * the engine's page customisations and then reports a verify token derived from the auth token
 * and the scene. Callbacks arrive on the main looper, as the SDK's do.
 */
package com.alicom.fusion.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AlicomFusionBusiness {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlicomFusionAuthToken token;
    private AlicomFusionAuthCallBack callback;
    private String scene;
    private boolean destroyed;

    public void initWithToken(Context context, String schemeCode, AlicomFusionAuthToken authToken) {
        token = authToken;
        AlicomFusionLog.log("init scheme " + schemeCode);
        main.post(() -> {
            AlicomFusionAuthCallBack cb = callback;
            if (cb == null || destroyed) return;
            String value = token == null ? null : token.getAuthToken();
            if (value == null || value.isEmpty()) {
                cb.onSDKTokenAuthFailure(token, new AlicomFusionEvent("600011", "auth token is empty"));
            } else {
                cb.onSDKTokenAuthSuccess();
            }
        });
    }

    public void setAlicomFusionAuthCallBack(AlicomFusionAuthCallBack callBack) {
        callback = callBack;
    }

    /**
     * Only logs here, as adapterPageShape does; the SDK applies the orientation to its auth pages.
     */
    public void setAllPageOrientation(int orientation) {
        AlicomFusionLog.log("orientation " + orientation);
    }

    public void adapterPageShape(boolean adapt) {
        AlicomFusionLog.log("page shape " + adapt);
    }

    public void startSceneWithTemplateId(Activity activity, String templateId, AlicomFusionAuthUICallBack ui) {
        scene = templateId;
        ui.onPhoneNumberVerifyUICustomView(templateId, "number", new FusionNumberAuthModel());
        ui.onSMSCodeVerifyUICustomView(templateId, "sms", true, new AlicomFusionVerifyCodeView(activity));
        verifyLater(templateId);
    }

    /** Another attempt at the scene; the user passes it again. */
    public void continueSceneWithTemplateId(String templateId, boolean passed) {
        if (templateId.equals(scene)) verifyLater(templateId);
    }

    public void stopSceneWithTemplateId(String templateId) {
        if (templateId.equals(scene)) scene = null;
    }

    public void destory() {
        destroyed = true;
        scene = null;
        callback = null;
    }

    private void verifyLater(String templateId) {
        main.post(() -> {
            AlicomFusionAuthCallBack cb = callback;
            if (cb == null || destroyed || !templateId.equals(scene)) return;
            cb.onVerifySuccess(verifyToken(templateId), "{\"scene\":\"" + templateId + "\"}",
                    new AlicomFusionEvent("600000", "verify success"));
        });
    }

    private String verifyToken(String templateId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((token.getAuthToken() + "|" + templateId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
