/*
 * Models one launchable app with its label, a resized icon, a launch intent and a component name.
 * loadAppInfo builds an instance from a ResolveInfo by redrawing the app's icon into a square
 * bitmap whose side comes from a dimension resource. Equality and hashing use the component name
 * only, so two entries for the same component match in sets and maps.
 */
package com.alvilin.launcher.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.doule.video.R;

import java.util.Comparator;

public final class AppInfo{

    /**
     * Orders apps alphabetically by title, ignoring case; every title must be non-null, because
     * toString() is called on it.
     */
    public static final Comparator<AppInfo> TITLE_COMPARATOR= new Comparator<AppInfo>(){
        @Override
        public final int compare(AppInfo a1, AppInfo a2){
            return a1.title.toString().compareToIgnoreCase(a2.title.toString());
        }
    };

    /**
     * Shared by every loadAppInfo call, so calls must not overlap.
     */
    private static Canvas iconCanvas = new Canvas();
    /**
     * Width and height start at -1, meaning the icon size has not been read yet.
     */
    private static int iconWidth = -1;
    private static int iconHeight = -1;

    public CharSequence title = "";
    public Drawable icon = null;
    public Intent intent = null;
    public ComponentName componentName = null;

    public final boolean equals(Object obj){
        boolean isEquals = false;
        if(obj != this){
            if(obj instanceof AppInfo){
                // An instance whose componentName is null equals only itself, which matches the
                // identity-hash fallback in hashCode.
                if(componentName != null){
                    isEquals = componentName.equals(((AppInfo)obj).componentName);
                }
            }
        } else {
            isEquals = true;
        }
        return isEquals;
    }

    public final int hashCode(){
        return componentName != null ? componentName.hashCode() : System.identityHashCode(this);
    }
    
    public final String toString(){
        return "title:" + title + " cpnName:" + componentName;
    }

    public static AppInfo loadAppInfo(Context launcher, PackageManager manager, ResolveInfo info) {
        AppInfo appInfo = new AppInfo();
        appInfo.title = info.loadLabel(manager);
        Drawable drawable = info.loadIcon(manager);
        // The size is read once, on the first call; width and height come from the same resource,
        // so every icon is square.
        if(iconWidth <= 0 || iconHeight <= 0){
            iconWidth = iconHeight = (int) launcher.getResources().getDimension(R.dimen.IconSize);
        }
        Bitmap iconBitmap = Bitmap.createBitmap( iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        final Canvas dest = iconCanvas;
        dest.setBitmap( iconBitmap );
        // The drawable's own bounds are saved here and restored after drawing, so scaling it for
        // this bitmap does not change how it draws elsewhere.
        final Rect destRect = drawable.copyBounds();
        drawable.setBounds( 0, 0, iconWidth, iconHeight );
        drawable.draw( dest );
        drawable.setBounds(destRect);
        appInfo.icon = new BitmapDrawable(launcher.getResources(), iconBitmap);
        return appInfo;
    }

}
