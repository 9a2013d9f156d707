package com.alvilin.livevideo;

import com.alvilin.launcher.WebViewActivity;

/**
 * The web page screen under the name that the players open it by; all behaviour comes from
 * WebViewActivity.
 */
public class WebActivity extends WebViewActivity {

}
