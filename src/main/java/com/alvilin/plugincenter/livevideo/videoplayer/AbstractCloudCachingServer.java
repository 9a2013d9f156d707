/*
 * Base type for a caching server in which every method does nothing and getPlayingUrl returns
 * null, so the subclass that CloudCachingServerFactory loads overrides what it needs.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import android.content.Context;

public class AbstractCloudCachingServer {
    public AbstractCloudCachingServer(Context context) {}
    public void startShare() throws Throwable{}
    public void stopShare() throws Throwable{};
    public void destroy() throws Throwable{};
    public String getPlayingUrl(String url) throws Throwable{return null;};
    public void stopSync(String url) throws Throwable{};
}
