/*
 * Drives a launcher tile for Weixin pictures. getInnerView inflates a WeixinDataView with the page
 * background, and setData passes this object to that view. Objects are restored from a Parcel
 * through the ImageData constructor, and getNotification returns the action for a new picture.
 */
package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.doule.video.R;
import com.alvilin.launcher.widget.WeixinDataView;

import java.util.Map;

public class WeixinData extends ImageData {
    
    public WeixinData(String link, String background, String defBackground, String label, String url, String landLabel, String event) {
        super(link, background, defBackground, label, url, landLabel, event);
    }
    
    public WeixinData(Map<String, String> params, String subjectForeground) {
        super(params, subjectForeground);
    }
    
    public WeixinData(Parcel in){
        super(in);
    }
    
    @Override
    protected View getInnerView(Context ctx){
        LayoutInflater infalter = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout params of the XML root are not applied.
        WeixinDataView dv = (WeixinDataView)infalter.inflate(R.layout.launcher_weixindataview_layout, null, false); 
        dv.setBackgroundResource(R.drawable.metro_page_background);
        return dv;
    }
    

    @Override
    public String getNotification() {
        // Replaces the notification action that ImageData returns with one for new pictures.
        return "doule.intent.action.NEW_WEIXIN_PIC_NOTIFICATION";
    }

    
    @Override
    protected void setData(){
        try {
            if(mView != null){
                // The content view must be the WeixinDataView created in getInnerView; a failed
                // cast or other exception is printed and ignored.
                WeixinDataView dv = (WeixinDataView)mView.getContentView();
                dv.setData(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public int describeContents() {
        return 12292;
    }
    
    public static final Parcelable.Creator<WeixinData> CREATOR = new Parcelable.Creator(){
        public WeixinData createFromParcel(Parcel in) {
             // Rebuilds the object through the Parcel constructor, which reads only the fields of
             // ImageData.
             return new WeixinData(in);
         }
         public WeixinData[] newArray(int size) {
             return new WeixinData[size];
         }
     };
     
}
