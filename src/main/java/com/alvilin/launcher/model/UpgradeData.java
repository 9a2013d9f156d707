/*
 * Drives a launcher tile that shows upgrade information. getInnerView inflates an UpgradeDataView
 * with the page background, and setData passes this object to that view. Parcel handling comes
 * from the ImageData constructor, and getNotification supplies the action string specific to
 * upgrades.
 */
package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.doule.video.R;
import com.alvilin.launcher.widget.UpgradeDataView;

import java.util.Map;

public class UpgradeData extends ImageData {
    
    private static final long serialVersionUID = 1L;
    
    public UpgradeData(String link, String background, String defBackground, String label, String url, String landLabel, String event) {
        super(link, background, defBackground, label, url, landLabel, event);
    }
    
    public UpgradeData(Map<String, String> params, String subjectForeground) {
        super(params, subjectForeground);
    }
    
    public UpgradeData(Parcel in){
        super(in);
    }
    
    @Override
    protected View getInnerView(Context ctx){
        LayoutInflater infalter = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout params of the XML root are not applied.
        UpgradeDataView dv = (UpgradeDataView)infalter.inflate(R.layout.launcher_upgradedataview_layout, null, false); 
        dv.setBackgroundResource(R.drawable.metro_page_background);
        return dv;
    }
    
    @Override
    protected void setData(){
        try {
            if(mView != null){
                // The content view must be the UpgradeDataView created in getInnerView; a failed
                // cast or other exception is printed and ignored.
                UpgradeDataView dv = (UpgradeDataView)mView.getContentView();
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
    
    public static final Parcelable.Creator<UpgradeData> CREATOR = new Parcelable.Creator(){
        // Rebuilds the object through the Parcel constructor, which reads only the fields of
        // ImageData.
        public UpgradeData createFromParcel(Parcel in) {
             return new UpgradeData(in);
         }
         public UpgradeData[] newArray(int size) {
             return new UpgradeData[size];
         }
     };
     
     @Override
     public String getNotification() {
         // Replaces the notification action that ImageData returns with one for upgrades.
         return "doule.intent.action.UPGRADE_NOTIFICATION";
    }
     
}
