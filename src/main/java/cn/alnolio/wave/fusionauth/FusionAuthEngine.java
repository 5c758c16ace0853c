package cn.alnolio.wave.fusionauth;

import android.app.Activity;

import java.util.Map;

/**
 * 融合认证引擎抽象。
 * <p>
 * start 参数：activity / schemeCode / templateId / uiConfig(页面展示配置) / tokens(鉴权token) / events(回调)。
 * uiConfig 键与 AliyunFusionAuthEngine 一致：privacyOneName/privacyOneUrl/privacyTwoName/privacyTwoUrl；空值视为无。
 */
public interface FusionAuthEngine {

	/**
	 * fetch may be called on the IO thread or on an SDK callback thread. Returning null ends the
	 * run with error TOKEN_FETCH.
	 */
	interface TokenSource { String fetch(); }

	interface Events {
		void token(String authToken, String extInfo);
		void finish(String code);
		/**
		 * code is TOKEN_FETCH, ENGINE_ERROR or the SDK's error code.
		 */
		void error(String code, String msg);
	}

	void start(Activity activity, String schemeCode, String templateId,
			Map<String,String> uiConfig, TokenSource tokens, Events events);

	// verified=true 结束场景，false 继续场景。
	void verified(boolean verified);

	void stop();
}
