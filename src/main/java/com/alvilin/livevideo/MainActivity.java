/*
 * Declares an activity that adds nothing and inherits all behaviour from SplashActivity.
 */
package com.alvilin.livevideo;

import com.alvilin.launcher.SplashActivity;

public class MainActivity extends SplashActivity {

}
