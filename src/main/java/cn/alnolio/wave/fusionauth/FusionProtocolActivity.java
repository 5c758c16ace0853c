/*
 * Shows one agreement page in a WebView under a bar with a back button and a title, taking the
 * address and title from the intent extras "url" and "name". Only http and https addresses are
 * opened. Any other address at start closes the screen, and any other link the page follows is
 * blocked.
 */
package cn.alnolio.wave.fusionauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 在 App 内 WebView 展示协议页面，只加载 http/https 地址。
 */
public class FusionProtocolActivity extends Activity {

	private WebView web;

	private int dp(int v) {
		// Rounds to whole pixels; at density 2.625, 12dp is 31.5 and rounds to 32.
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView's history and leaves the screen only when there is none.
		if (web != null && web.canGoBack()) { web.goBack(); return; }
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("name");
		// 只放行 http/https 地址
		if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
			// Finishes before any layout is built, so a missing or non-web address never shows an
			// empty page.
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		// 顶栏：返回 + 标题
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(12), dp(8), dp(12), dp(8));

		TextView back = new TextView(this);
		back.setText("‹ 返回");
		back.setTextColor(Color.parseColor("#2869FF"));
		back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		back.setPadding(0, dp(6), dp(16), dp(6));
		back.setOnClickListener(v -> finish());
		bar.addView(back);

		TextView tv = new TextView(this);
		// The 《 and 》 brackets are stripped from the title; a missing name shows an empty title.
		tv.setText(title == null ? "" : title.replace("《", "").replace("》", ""));
		tv.setTextColor(Color.parseColor("#172743"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setSingleLine(true);
		// Width 0 with weight 1 lets the title take all bar space left after the back button.
		bar.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar);

		web = new WebView(this);
		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
				String u = req.getUrl().toString();
				// Returning true blocks every non-web scheme; http and https return false, so the
				// WebView loads them in place.
				return !(u.startsWith("https://") || u.startsWith("http://"));
			}
		});
		// Height 0 with weight 1 makes the WebView fill everything below the bar.
		root.addView(web, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);
		web.loadUrl(url);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed and the reference nulled before super, so onBackPressed no
		// longer reaches it.
		if (web != null) { web.destroy(); web = null; }
		super.onDestroy();
	}
}
