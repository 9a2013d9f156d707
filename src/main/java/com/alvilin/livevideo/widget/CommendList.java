/*
 * Wraps a ProgramListScrollView together with a title text and a down-arrow icon. It passes
 * content, click listeners and first-item queries on to the scroll list. The child views are
 * looked up only in onFinishInflate, so the view must be inflated from a layout holding logo_text,
 * scroll and drown_icon before other methods are used. As the list's scroll listener, it switches
 * the arrow's visibility based on whether the list has reached its bottom.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.RecommendList;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.program.label.ProgramButton;

public class CommendList extends ScaleLayoutParamsLinearLayout implements ProgramListScrollView.ScrollListener{

    private TextView mLogoText;
    private ProgramListScrollView mList;
    private ImageView mDownIcon;

    public CommendList(Context context) {
        this(context, null);
    }

    public CommendList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }


    private void initView(){
        mLogoText = (TextView) findViewById(R.id.logo_text);
        mList = (ProgramListScrollView) findViewById(R.id.scroll);
        mDownIcon = (ImageView) findViewById(R.id.drown_icon);
        mList.setOnScrollListener(this);
    }

    public CategoryText getFirstLabelListView(){
        return mList.getFirstLabelListView();
    }
    
    public ProgramButton getFirstLabelListItem(){
        return mList.getFirstLabelListItemData();
    }

    public void setContent(RecommendList list){
        mList.setContent(list);

    }

    /**
     * Only logoText is applied; icon and defIcon are not read here.
     */
    public void initLogo(String icon, String defIcon, String logoText){
        mLogoText.setText(logoText);
    }
    
    public void setOnItemClickListener(OnClickListener listener){
        mList.setOnItemClickListener(listener);
    }
    
    @Override
    public void onScrolled(boolean toTop, boolean toBottom) {
        // Hides the arrow once the list reports it is at the bottom; toTop is not consulted.
        if(toBottom){
            mDownIcon.setVisibility(View.INVISIBLE);
        }else{
            mDownIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckShowComplete(boolean show) {
        if(show){
            mDownIcon.setVisibility(View.VISIBLE);
        }
    }
}
