/*
 * Shows a registration web page in a WebView with JavaScript on, and keeps a loading bar visible
 * until the first page finishes. When a finished page's URL carries a non-empty username
 * parameter, that username is sent to LoginActivity with an isRegister flag and this screen
 * closes. On a CMWAP connection, platform notifications are turned on at creation and off again at
 * destroy.
 */
package com.netease.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.netease.book.R;
import com.netease.util.NetUtils;

public class AccountWebViewRegister  extends Activity{
	private WebView registerWebview;
	private LinearLayout loadingbar;
	private boolean cmwap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.accountwebviewregister);
		findViewsById();
		registerWebview.getSettings().setJavaScriptEnabled(true);
		cmwap = NetUtils.isCMWAP(this);
		if(cmwap){
			WebView.enablePlatformNotifications();	
			registerWebview.setHttpAuthUsernamePassword("10.0.0.172", "", "", "");
		}
		setListener();
		// A WebView is driven from the UI thread only.
		registerWebview.loadUrl("http://reg.provider.example/reg/reg_mob2.jsp?product=newsclient");
	}
	
	private void findViewsById() {
		registerWebview = (WebView)this.findViewById(R.id.registerWebview);
		loadingbar = (LinearLayout)findViewById(R.id.weibologin_loadingbar);
		loadingbar.setVisibility(View.VISIBLE);
	}

	private void setListener() {
		registerWebview.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView webView, String url) {
				loadingbar.setVisibility(View.GONE);
				super.onPageFinished(webView, url);
				// This check runs on every finished page, so the page whose URL carries username
				// ends registration. An empty parsed value keeps the user on the page.
				if(url != null && url.contains("username=")) {
					String name = NetUtils.parseURL(url, "username");
					if(!"".equals(name)) {
						Intent i = new Intent(AccountWebViewRegister.this, LoginActivity.class);
						Bundle b = new Bundle();
						b.putString("username", name);
						b.putBoolean("isRegister", true);
						i.putExtras(b);
						startActivity(i);
						finish();
						registerWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					}
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
				if(handler != null) {
					try{
						handler.cancel(); 
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Platform notifications are disabled when onCreate enabled them, whatever the network is
		// now.
		if(cmwap){
			if(registerWebview!=null){
				WebView.disablePlatformNotifications();
			}
		}
	}

}
