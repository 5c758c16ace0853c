/*
 * Runs one fusion-authentication session on the SDK's AlicomFusionBusiness for a host Activity and
 * reports the outcome through FusionAuthEngine.Events. start resets state on the UI thread and
 * fetches a token on the single IO thread. Back on the UI thread, initBusinessInstance creates the
 * SDK object and registers callback. When the SDK then reports token auth success,
 * doTokenAuthSuccess starts the scene with uiCallback, which restyles the number and SMS pages.
 * SDK callbacks that touch business, scene or sceneStarted are posted to the activity's UI thread
 * as tasks, and each finishing path calls teardownEngine so that later callbacks find the session
 * closed.
 */
package cn.alnolio.wave.fusionauth;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.Log;

import cn.alnolio.wave.app.R;

import com.alicom.fusion.auth.AlicomFusionAuthCallBack;
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack;
import com.alicom.fusion.auth.AlicomFusionBusiness;
import com.alicom.fusion.auth.AlicomFusionLog;
import com.alicom.fusion.auth.HalfWayVerifyResult;
import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.smsauth.AlicomFusionInputView;
import com.alicom.fusion.auth.smsauth.AlicomFusionSendVerifyCodeView;
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 基于阿里云融合认证 SDK（com.alicom.fusion.auth）的认证引擎实现。
 */
public class AliyunFusionAuthEngine implements FusionAuthEngine {

    /**
     * Static, so every engine instance shares it; being single-threaded, token fetches from start
     * and from the main-thread branch of onSDKTokenUpdate run one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Compared against the scene id the SDK passes to the page callbacks; on a match the pages get
     * bind-phone wording instead of login wording.
     */
    private static final String SCENE_BIND = "100004";
    private static final int BRAND = Color.parseColor("#2869FF");
    private static final int INK = Color.parseColor("#172743");
    private static final int MUTED = Color.parseColor("#8591A5");

    static {
        // Runs once when the class loads, before any AlicomFusionBusiness is created here, so SDK
        // logging is off for every session.
        AlicomFusionLog.setLogEnable(false);
    }

    /**
     * Null whenever no session is live: only initBusinessInstance assigns it and teardownEngine
     * clears it, so each SDK call site checks it first.
     */
    private AlicomFusionBusiness business;

    // Read on the SDK's callback threads, so each write on the UI thread is seen there at once.
    private volatile Events events;
    /**
     * Set by teardownEngine and cleared only by start; callbacks that arrive after a session ended
     * see true and do nothing.
     */
    private volatile boolean closed;
    /**
     * Not cleared by teardownEngine, so stop and verified can still post to this Activity's UI
     * thread after a session ends.
     */
    private volatile Activity activity;
    /**
     * Template id of the current session, passed to every start, stop and continue call made on
     * business.
     */
    private String scene;
    private Map<String, String> ui;
    /**
     * Consulted by onSDKTokenUpdate whenever the SDK asks for a fresh token during the session.
     */
    private TokenSource tokens;
    /**
     * Lets a repeated token-auth-success callback start the scene only once per session; start
     * resets it.
     */
    private boolean sceneStarted;

    // SDK 回调：多数转到界面线程处理
    private final AlicomFusionAuthCallBack callback = new AlicomFusionAuthCallBack() {
        @Override
        public AlicomFusionAuthToken onSDKTokenUpdate() {
            // Read once so the null check and the fetch below use the same source even if start
            // swaps it.
            final TokenSource src = tokens;
            String token = null;
            if (src != null) {
                try {
                    // 在主线程上时交给 IO 线程取 Token，最多等 20 秒
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        // get blocks the main thread for at most 20 seconds; a timeout,
                        // interruption or exception thrown by fetch lands in the catch and leaves
                        // token null.
                        token = IO.submit(() -> src.fetch()).get(20, TimeUnit.SECONDS);
                    } else {
                        token = src.fetch();
                    }
                } catch (Exception ignored) {}
            }
            // A missing token is handed to the SDK as an empty string, never as null.
            return authToken(token == null ? "" : token);
        }

        @Override
        public void onSDKTokenAuthSuccess() {
            // Nothing is posted when no start has set activity yet.
            final Activity act = activity;
            if (act == null) return;
            act.runOnUiThread(new AuthEventTask(AliyunFusionAuthEngine.this, act, 2));
        }

        @Override
        public void onSDKTokenAuthFailure(AlicomFusionAuthToken token, AlicomFusionEvent event) {
            final Activity act = activity;
            if (act == null) return;
            act.runOnUiThread(new AuthEventTask(AliyunFusionAuthEngine.this, event, 0));
        }

        @Override
        public void onVerifySuccess(String token, String extInfo, AlicomFusionEvent event) {
            // Not posted to the UI thread: token and extInfo go to Events straight from the SDK's
            // calling thread, unless the session is closed or its events were cleared.
            final Events ev = events;
            if (ev == null || closed) return;
            ev.token(token, extInfo);
        }

        @Override
        public void onTemplateFinish(AlicomFusionEvent event) {
            final Activity act = activity;
            if (act == null) return;
            act.runOnUiThread(new AuthEventTask(AliyunFusionAuthEngine.this, event, 1));
        }

        @Override
        public void onAuthEvent(AlicomFusionEvent event) {}

        @Override
        public String onGetPhoneNumberForVerification(String phoneNumberVerifySceneId, AlicomFusionEvent event) {
            // Always answers the SDK with an empty string.
            return "";
        }

        @Override
        public void onVerifyFailed(AlicomFusionEvent event, String s) {
            final Activity act = activity;
            if (act == null) return;
            act.runOnUiThread(new EngineCallTask(0, AliyunFusionAuthEngine.this));
        }

        @Override
        public void onVerifyInterrupt(AlicomFusionEvent event) {}

        @Override
        public void onHalfWayVerifySuccess(String s, String s1, AlicomFusionEvent event, HalfWayVerifyResult halfWayVerifyResult) {
            if (halfWayVerifyResult != null) {
                // Each half-way result is answered with false at once, without asking Events.
                halfWayVerifyResult.verifyResult(false);
            }
        }
    };

    // 界面回调：定制一键登录页与短信页样式
    private final AlicomFusionAuthUICallBack uiCallback = new AlicomFusionAuthUICallBack() {
        @Override
        public void onSMSSendVerifyUICustomView(String s, String s1, AlicomFusionUpSMSView upSMSView, String s2, String s3) {
            // 不使用上行验证页
        }

        @Override
        public void onPhoneNumberVerifyUICustomView(String scene, String phoneNumberUrl, FusionNumberAuthModel authModel) {
            if (authModel == null) return;
            // scene here is the SDK's parameter, not the field of the same name.
            boolean bind = SCENE_BIND.equals(scene);
            // 白底深色字、品牌蓝胶囊登录按钮
            FusionNumberAuthModel.Builder b = authModel.getBuilder();
            b.setStatusBarColor(Color.WHITE).setLightColor(true)
                    .setNavColor(Color.WHITE).setNavText(bind ? "绑定手机号" : "").setNavTextColor(INK)
                    .setWebNavColor(Color.WHITE).setWebNavTextColor(INK).setWebViewStatusBarColor(Color.WHITE)
                    .setPageBackgroundDrawable(new ColorDrawable(Color.WHITE))
                    .setLogoWidth(72).setLogoHeight(72).setLogoOffsetY(40)
                    .setNumberColor(INK).setNumberSizeDp(26).setNumFieldOffsetY(140)
                    .setSloganTextColor(MUTED).setSloganTextSizeDp(13).setSloganOffsetY(182)
                    .setLogBtnHeight(48).setLogBtnMarginLeftAndRight(32).setLogBtnOffsetY(236).setLogBtnTextSizeDp(16)
                    .setSwitchAccText(bind ? "换一个手机号" : "其他手机号登录").setSwitchAccTextColor(BRAND)
                    .setSwitchAccTextSizeDp(14).setSwitchOffsetY(300)
                    .setPrivacyMargin(32).setPrivacyTextSizeDp(12)
                    .setLogBtnTextColor(Color.WHITE)
                    .setAppPrivacyColor(MUTED, BRAND)
                    .setPrivacyState(false)
                    .setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》");
            // In the bind scene the SDK's default login button text is kept; only the login scene
            // sets its own.
            if (!bind) b.setLogBtnText("本机号码一键登录");
            // Logo 用应用图标，登录按钮用品牌色胶囊
            Activity act = activity;
            if (act != null) {
                // When getDrawable returns null, the SDK's default logo stays.
                Drawable icon = act.getDrawable(R.mipmap.ic_launcher);
                if (icon != null) b.setLogoImgDrawable(icon);
                b.setLogBtnBackgroundDrawable(pill(act, BRAND));
            }
            // 协议名称与地址由上层 ui 配置传入，缺项则不设置
            Map<String, String> ui2 = ui;
            if (ui2 != null) {
                String oneName = ui2.get("privacyOneName");
                String oneUrl = ui2.get("privacyOneUrl");
                String twoName = ui2.get("privacyTwoName");
                String twoUrl = ui2.get("privacyTwoUrl");
                // Each agreement is set only when both its name and its URL keys map to non-null
                // values; a name without a URL is skipped.
                if (oneName != null && oneUrl != null) b.setAppPrivacyOne(oneName, oneUrl);
                if (twoName != null && twoUrl != null) b.setAppPrivacyTwo(twoName, twoUrl);
            }
        }

        @Override
        public void onSMSCodeVerifyUICustomView(String s, String s1, boolean cancelable, AlicomFusionVerifyCodeView codeView) {
            // 短信验证页：标题、背景与按钮换成品牌样式
            final Activity act = activity;
            if (codeView == null || act == null) return;
            // Each view getter is null-checked and the whole block is guarded, so a missing view
            // or any throw leaves the rest of the page in the SDK's default style.
            try {
                if (codeView.getTitleContentTV() != null) {
                    codeView.getTitleContentTV().setText(SCENE_BIND.equals(s) ? "绑定手机号" : "手机号登录");
                    codeView.getTitleContentTV().setTextColor(INK);
                }
                // 标题条 + 根容器白底
                if (codeView.getTitleRl() != null) codeView.getTitleRl().setBackgroundColor(Color.WHITE);
                if (codeView.getRootRl() != null) codeView.getRootRl().setBackgroundColor(Color.WHITE);

                AlicomFusionInputView input = codeView.getInputView();
                if (input != null && input.getInputNumberRequestCodeTV() != null) {
                    input.getInputNumberRequestCodeTV().setBackground(pill(act, BRAND));
                    input.getInputNumberRequestCodeTV().setTextColor(Color.WHITE);
                }
                if (input != null && input.getPrivacyTV() != null) {
                    input.getPrivacyTV().setTextColor(MUTED);
                }
                AlicomFusionSendVerifyCodeView send = codeView.getSendVerifyCodeView();
                if (send != null && send.getSendSmsCode() != null) {
                    send.getSendSmsCode().setTextColor(BRAND);
                }
                if (send != null && send.getSendSmsHint() != null) {
                    send.getSendSmsHint().setTextColor(MUTED);
                }
            } catch (Throwable t) {
                Log.w("FusionAuth", "短信页换样式失败，用 SDK 默认样式", t);
            }
        }
    };

    // SDK 回调在界面线程上的处理逻辑

    private void doTokenAuthSuccess(Activity act) {
        // Skipped when no SDK object exists, the session is closed or the scene already started;
        // the flag is set before the call, so a start that throws is not retried.
        if (business == null || closed || sceneStarted) return;
        sceneStarted = true;
        try {
            business.startSceneWithTemplateId(act, scene, uiCallback);
        } catch (Throwable e) {
            // A failed start ends the session with code ENGINE_ERROR through finishWithError.
            engineError("startScene", e);
        }
    }

    private void doTokenAuthFailure(AlicomFusionEvent event) {
        // A null event yields an empty code and an empty message.
        finishWithError(code(event), msg(event));
    }

    private void doTemplateFinish(AlicomFusionEvent event) {
        if (closed) return;
        // Captured before teardownEngine nulls the field, so finish still reaches the caller.
        Events ev = events;
        if (business != null) {
            try { business.stopSceneWithTemplateId(scene); } catch (Throwable ignored) {}
        }
        teardownEngine();
        if (ev != null) ev.finish(code(event));
    }

    private void doVerifyFailedRetry() {
        if (business == null || closed) return;
        // Passes false to continue the scene; a throw here is ignored and no error is reported.
        try { business.continueSceneWithTemplateId(scene, false); } catch (Throwable ignored) {}
    }

    @Override
    public void start(Activity act, String schemeCode, String templateId, Map<String, String> uiConfig, TokenSource src, Events ev) {
        act.runOnUiThread(() -> {
            // Ends any previous session first; teardown sets closed, so closed has to be cleared
            // again below after the new fields are stored.
            teardownEngine();
            this.activity = act;
            this.scene = templateId;
            this.ui = uiConfig;
            this.tokens = src;
            this.events = ev;
            this.sceneStarted = false;
            this.closed = false;
            // 在 IO 线程取鉴权 Token，再回到界面线程初始化 SDK
            IO.execute(new EngineDispatchTask(this, src, act, ev, schemeCode));
        });
    }

    @Override
    public void stop() {
        final Activity act = activity;
        if (act == null) return;
        // Nothing is posted when start was never called, since activity is still null.
        act.runOnUiThread(new EngineCallTask(1, this));
    }

    @Override
    public void verified(boolean passed) {
        final Activity act = activity;
        if (act == null) return;
        act.runOnUiThread(new FlagDispatchTask(this, passed, 0));
    }

    // 延迟任务（AuthEventTask / EngineCallTask / EngineDispatchTask / FlagDispatchTask）的入口

    public static void runTokenAuthSuccess(AliyunFusionAuthEngine engine, Activity act) {
        engine.doTokenAuthSuccess(act);
    }

    public static void runTokenAuthFailure(AliyunFusionAuthEngine engine, AlicomFusionEvent event) {
        engine.doTokenAuthFailure(event);
    }

    public static void runTemplateFinish(AliyunFusionAuthEngine engine, AlicomFusionEvent event) {
        engine.doTemplateFinish(event);
    }

    public static void runVerifyFailedRetry(AliyunFusionAuthEngine engine) {
        engine.doVerifyFailedRetry();
    }

    public static void runStopScene(AliyunFusionAuthEngine engine) {
        engine.stopSceneInstance();
    }

    public static void runFetchToken(AliyunFusionAuthEngine engine, TokenSource src, Activity act,
            Events ev, String schemeCode) {
        engine.fetchAndDispatch(src, act, ev, schemeCode);
    }

    public static void runInitBusiness(AliyunFusionAuthEngine engine, Events ev, String token, Activity act,
            String schemeCode) {
        engine.initBusinessInstance(ev, token, act, schemeCode);
    }

    public static void runVerified(AliyunFusionAuthEngine engine, boolean passed) {
        engine.verifiedInstance(passed);
    }

    // 实际逻辑方法（private）

    private void stopSceneInstance() {
        // The scene is stopped only while the session is open, but teardown runs in every case; no
        // Events method is called on this path.
        if (business != null && !closed) {
            try { business.stopSceneWithTemplateId(scene); } catch (Throwable ignored) {}
        }
        teardownEngine();
    }

    private void verifiedInstance(boolean passed) {
        // Ignored when no session is live.
        if (business == null || closed) return;
        try {
            if (passed) {
                // A passed result stops the scene and tears the session down without calling
                // Events.finish; a failed one continues the scene with false.
                business.stopSceneWithTemplateId(scene);
                teardownEngine();
            } else {
                business.continueSceneWithTemplateId(scene, false);
            }
        } catch (Throwable e) {
            // A throw from either branch ends the session with ENGINE_ERROR.
            engineError("verified", e);
        }
    }

    private void fetchAndDispatch(final TokenSource src, final Activity act, final Events ev, final String schemeCode) {
        // Runs on the IO thread, where fetch may block; a null result is carried to the UI thread
        // and reported there as TOKEN_FETCH.
        String t = src.fetch();
        act.runOnUiThread(new EngineDispatchTask(this, ev, t, act, schemeCode));
    }

    private void initBusinessInstance(Events ev, String token, Activity act, String schemeCode) {
        // Drops a result that belongs to an earlier start. Example: start with events A, then
        // start with B before A's fetch returns; when A's token arrives, events is B, so no SDK
        // object is created for A.
        if (closed || events != ev) return;
        if (token == null) {
            finishWithError("TOKEN_FETCH", "鉴权 Token 拿不到");
            return;
        }
        try {
            business = new AlicomFusionBusiness();
            // The SDK receives the application context, not the Activity itself.
            business.initWithToken(act.getApplicationContext(), schemeCode, authToken(token));
            // Callbacks are registered right after init, before any scene can start.
            business.setAlicomFusionAuthCallBack(callback);
            business.setAllPageOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            business.adapterPageShape(true);
        } catch (Throwable e) {
            engineError("init", e);
        }
    }

    private void finishWithError(String code, String message) {
        Events ev = events;
        if (business != null && !closed) {
            try { business.stopSceneWithTemplateId(scene); } catch (Throwable ignored) {}
        }
        teardownEngine();
        // ev was captured before teardown nulled events, so the error still reaches the caller.
        if (ev != null) ev.error(code, message);
    }

    private void teardownEngine() {
        // closed is set first so callbacks racing this teardown drop out; business is moved to a
        // local and nulled before destory, so no other path reaches the object being destroyed.
        closed = true;
        AlicomFusionBusiness b = business;
        business = null;
        events = null;
        if (b != null) {
            try { b.destory(); } catch (Throwable ignored) {}
        }
    }

    private void engineError(String where, Throwable t) {
        Log.e("FusionAuth", "SDK 调用失败 @" + where, t);
        // The message joins the call site and exception type, for example
        // "init:IllegalStateException".
        finishWithError("ENGINE_ERROR", where + ":" + t.getClass().getSimpleName());
    }

    private static String code(AlicomFusionEvent event) {
        return event == null ? "" : event.getErrorCode();
    }

    private static String msg(AlicomFusionEvent event) {
        return event == null ? "" : event.getErrorMsg();
    }

    private static AlicomFusionAuthToken authToken(String token) {
        AlicomFusionAuthToken t = new AlicomFusionAuthToken();
        t.setAuthToken(token);
        return t;
    }

    private static Drawable pill(Activity act, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The radius is 24dp converted to pixels; at density 3.0 that is 72px.
        d.setCornerRadius(24 * act.getResources().getDisplayMetrics().density);
        return d;
    }
}
