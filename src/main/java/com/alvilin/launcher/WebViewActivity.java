/*
 * Opens the URL passed in the intent extra inside a WebView with JavaScript enabled. An animated
 * loader shows while pages load, and an error text shows when a load fails. The WebViewClient
 * drives the loader and the error flag: a page start shows the loader and clears mIsLoadError, an
 * error sets the flag, and a page finish hides the loader and, if the flag is set, swaps the
 * WebView for the error text. Pages can call WebJavaScript methods under the name
 * JavaScriptInterface to send a bind broadcast or to read device details as a JSON string.
 */
package com.alvilin.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class WebViewActivity extends Activity{
	private WebView mWebView;
	private ImageView mLoadView;
	private TextView mErrorTextView;
	private AnimationDrawable mAnimationDrawable;
	private final String JAVA_SCRIPT_INTERFACE = "JavaScriptInterface";
	private boolean mIsLoadError = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		mWebView = (WebView) findViewById(R.id.webView);
		mLoadView = (ImageView)findViewById(R.id.loading_view);
		mErrorTextView = (TextView)findViewById(R.id.error_text);
		initAnimation();
		mErrorTextView.setVisibility(View.GONE);
		setLoadingVisibility(View.VISIBLE);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebViewClient(mWebViewClient);
		// Only methods annotated with @JavascriptInterface can be called from page scripts.
		mWebView.addJavascriptInterface(new WebJavaScript(), JAVA_SCRIPT_INTERFACE);
		Intent receiveIntent = getIntent();
		String sourceUrl = receiveIntent.getStringExtra("intent.extra.source_url");
		try {
		    // If Uri.decode throws, the undecoded value is kept.
		    sourceUrl = Uri.decode(sourceUrl);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		// With no URL to load there is nothing to show, so the activity closes.
		if(StringUtil.isBlank(sourceUrl)){
			finish();
		}else mWebView.loadUrl(sourceUrl);
	}
	/**
	 * 加载进度条图片
	 */
	private void initAnimation() {
		try {
			mLoadView.setImageResource(R.drawable.loadicon_drawable);
			// If the drawable is not an AnimationDrawable, the cast throws and mAnimationDrawable
			// stays null, so the start and stop calls do nothing.
			mAnimationDrawable = (AnimationDrawable) mLoadView.getDrawable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置加载框
	 */
	public void setLoadingVisibility(int visible) {
		if (mLoadView != null) {
			mLoadView.setVisibility(visible);
			// Any other value, INVISIBLE or GONE alike, stops the animation.
			if (visible == View.VISIBLE) {
				runAnimation();
			} else {
				stopAnimation();
			}
		}
	}

	/**
	 * 停止动画. 
	 */
	private void stopAnimation() {
		if (mAnimationDrawable != null) {
			mAnimationDrawable.stop();
		}
	}

	/**
	  * 执行动画
	  */
	 public void runAnimation() {
		// The isRunning check stops each new page start from restarting an animation that is
		// already running.
		if (mAnimationDrawable != null && mLoadView != null && !mAnimationDrawable.isRunning()) {
			mAnimationDrawable.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mWebView.stopLoading();
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.destroyDrawingCache();
			mWebView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
	
	public class WebJavaScript{
		@JavascriptInterface
		public void startPushServer(){
			try {
				Intent intent = new Intent("intent.action.BIND_WEIXIN");
				intent.putExtra("isBindWeixin", true);
				intent.putExtra("isShowWeixinWindow", false);
				sendBroadcast(intent, Launcher.BROADCAST_PERMISSION);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		@JavascriptInterface
		public String getDeviceInfo(){
			// Fields are added one by one, so if a call throws, the returned string holds whatever
			// was added before the failure. qrCode is included only when a cached value exists.
			JSONObject deviceObject = new JSONObject();
			try {
				deviceObject.put("deviceId", AccountApi.getDeviceId(WebViewActivity.this));
				deviceObject.put("versionCode", Launcher.versionCodeText);
				String qrCode = AccountApi.getWeixinQrcodeCache(WebViewActivity.this);
				if(!StringUtil.isBlank(qrCode))
					deviceObject.put("qrCode", qrCode);
				putMacInfo(deviceObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return deviceObject.toString();
		}	
	}
	
	private static void putMacInfo(JSONObject deviceObject) {
        if(deviceObject != null) {
            // Keys are interface names. Any key starting with eth fills eth_mac and any starting
            // with wlan fills wifi_mac, with colons removed, so 00:11:22:33:44:55 becomes
            // 001122334455. When several interfaces match, each overwrites the last, so the one
            // latest in HashMap order wins. Blank addresses are skipped.
            HashMap<String, String> interfaceMacMap = AccountApi.getMacAddresses();
            Set<String> interfaceSet = interfaceMacMap.keySet();
            Iterator<String> iterator = interfaceSet.iterator();
            while(iterator.hasNext()) {
                String macKey = iterator.next();
                if(macKey.startsWith("eth")) {
                    String macAddress = interfaceMacMap.get(macKey);
                    if (!StringUtil.isBlank(macAddress)) {
                        try {
                            deviceObject.put("eth_mac", macAddress.replace(":", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if(macKey.startsWith("wlan")) {
                    String macAddress = interfaceMacMap.get(macKey);
                    if (!StringUtil.isBlank(macAddress)) {
                        try {
                            deviceObject.put("wifi_mac", macAddress.replace(":", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
	
	private WebViewClient mWebViewClient = new WebViewClient(){
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setLoadingVisibility(View.VISIBLE);
            // Reset for each page, so an error on an earlier load does not mark this one.
            mIsLoadError = false;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setLoadingVisibility(View.INVISIBLE);
            if(mIsLoadError){
            	view.setVisibility(View.GONE);
            	mErrorTextView.setVisibility(View.VISIBLE);
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only records the failure; the view swap waits for onPageFinished.
            mIsLoadError = true;
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every followed link in this same WebView and returns true, so the system does
            // not hand the link to another app.
            view.loadUrl(url);
            return true;
        }
    };
    
}
