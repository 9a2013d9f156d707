/*
 * Text line for one check item, showing a state icon to the left of a message. Callers pick a
 * CheckState. The icon comes from STATE_ICON, and the message is either passed in (as text or as a
 * resource id) or taken from the per-state messages stored by setStateInfos. Every refresh also
 * makes the view visible.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleTextView;

public class FaultCheckItemView extends ScaleTextView {
    private StateInfos mStateInfos;
    public enum CheckState {
        normal, fail, checking
    }
    
    /**
     * Per-state messages. This object is created only by setStateInfos, so until then getStateInfo
     * returns null.
     */
    final class StateInfos {
        String checkingInfo;
        String normalInfo;
        String failInfo;
    }
    
    /**
     * The order must match getStateIcon: index 0 is normal, 1 is fail and 2 is checking.
     */
    private static final int[] STATE_ICON = {
        R.drawable.icon_check_success, R.drawable.icon_check_failed, R.drawable.icon_checking
    };

    public FaultCheckItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FaultCheckItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaultCheckItemView(Context context) {
        super(context);
    }
    
    public void refreshCheckState(CheckState checkState, String info) {
        refreshCheckState(getStateIcon(checkState), info);
    }
    
    public void refreshCheckState(CheckState checkState) {
        // If setStateInfos was never called, or the message for this state is null, the text is
        // set to null, which TextView shows as empty.
        refreshCheckState(getStateIcon(checkState), getStateInfo(checkState));
    }
    
    private String getStateInfo(CheckState checkState){
        String info = null;
        if(mStateInfos != null){
            switch (checkState) {
                case normal:
                    info = mStateInfos.normalInfo;
                    break;
                case fail:
                    info = mStateInfos.failInfo;
                    break;
                case checking:
                    info = mStateInfos.checkingInfo;
                    break;
                default:
                    break;
            }
        }
        return info;
    }

    private int getStateIcon(CheckState checkState) {
        // 0 means no drawable for setCompoundDrawablesWithIntrinsicBounds; it is returned only for
        // a state with no case below.
        int icon = 0;
        switch (checkState) {
            case normal:
                icon = STATE_ICON[0];
                break;
            case fail:
                icon = STATE_ICON[1];
                break;
            case checking:
                icon = STATE_ICON[2];
                break;
            default:
                break;
        }
        return icon;
    }
    
    public void refreshCheckState(CheckState checkStatus, int infoId){
        // infoId must be a valid string resource; getString throws for an unknown id.
        refreshCheckState(checkStatus, getContext().getResources().getString(infoId));
    }

    private void refreshCheckState(int icon, String info) {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        // The icon goes in the left slot; the zeros clear any top, right or bottom drawables.
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        setText(info);
    }
    
    public void setStateInfos(int checkingInfoId, int normalInfoId, int failInfoId){
        Resources res = getContext().getResources();
        String checkingInfo = null, normalInfo = null, failInfo = null;
        // An id of 0 leaves that state's message null instead of looking up the resource.
        if(checkingInfoId != 0){
            checkingInfo = res.getString(checkingInfoId);
        }
        if(normalInfoId != 0){
            normalInfo = res.getString(normalInfoId);
        }
        if(failInfoId != 0){
            failInfo = res.getString(failInfoId);
        }
        setStateInfos(checkingInfo, normalInfo, failInfo);
    }
    
    public void setStateInfos(String checkingInfo, String normalInfo, String failInfo){
        // The holder is reused, but each call overwrites all three messages, including with null.
        if(mStateInfos == null){
            mStateInfos = new StateInfos();
        }
        mStateInfos.checkingInfo = checkingInfo;
        mStateInfos.normalInfo = normalInfo;
        mStateInfos.failInfo = failInfo;
    }

}
