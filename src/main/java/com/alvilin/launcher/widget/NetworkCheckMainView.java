/*
 * Displays a stepwise network check that runs router, then internet, then service, then speed.
 * startNetworkCheck starts the logo animation, marks the router row as checking and hides the
 * later rows. Each *CheckFinished callback then either marks its row failed and ends the check, or
 * marks it normal and puts the next row into checking. networkSpeedCheckFinished ends a successful
 * run, and stopNetworkCheck releases the logo view.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.doule.video.R;

public class NetworkCheckMainView extends RelativeLayout {
    
    private FaultCheckLogoView mCheckLogo;
    private FaultCheckItemView mRouterView;
    private FaultCheckItemView mInternetView;
    private FaultCheckItemView mServiceView;
    private FaultCheckItemView mNetworkSpeedView;
    
    private TextView mCheckStateInfo;

    public NetworkCheckMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NetworkCheckMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkCheckMainView(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }
    
    private void initView() {
        mCheckLogo = (FaultCheckLogoView) findViewById(R.id.check_animation_view);
        mRouterView = (FaultCheckItemView) findViewById(R.id.router_check);
        mInternetView = (FaultCheckItemView) findViewById(R.id.network_check);
        mServiceView = (FaultCheckItemView) findViewById(R.id.service_check);
        mNetworkSpeedView = (FaultCheckItemView) findViewById(R.id.network_speed_check);
        
        mCheckStateInfo = (TextView) findViewById(R.id.check_state_info);
        
        mRouterView.setStateInfos(R.string.check_item_router_checking,
                R.string.check_item_router_normal,
                R.string.check_item_router_fail);
        
        mInternetView.setStateInfos(R.string.check_item_net_checking,
                R.string.check_item_net_nomal,
                R.string.check_item_net_fail);
        
        mServiceView.setStateInfos(R.string.check_item_service_checking,
                R.string.check_item_service_nomal,
                R.string.check_item_service_fail);
        
        // The speed row gets 0 as its failure text, because it only completes through
        // networkSpeedCheckFinished with the normal state.
        mNetworkSpeedView.setStateInfos(R.string.check_item_network_speed_checking,
                R.string.check_item_network_speed_nomal,
                0);
    }
    
    public void startNetworkCheck() {
        mCheckLogo.startAnimation();
        mCheckStateInfo.setText(R.string.network_checking);
        mRouterView.refreshCheckState(FaultCheckItemView.CheckState.checking);
        // INVISIBLE rather than GONE keeps the space of these rows in the layout.
        hideUnActiveChilds();
    }
    
    public void stopNetworkCheck() {
        mCheckLogo.destory();
    }
    
    /**
     * Shared end step for both outcomes: it sets the summary text and stops the logo animation.
     */
    private void checkFinished(boolean error) {
        if (error) {
            mCheckStateInfo.setText(R.string.network_check_complete_fail);
        } else {
            mCheckStateInfo.setText(R.string.network_check_complete_normal);
        }
        mCheckLogo.stopAnimation();
    }
    
    /**
     * Values above 1000 are divided by 1024 and shown with two decimals, so 2048 gives "2.00mb/s".
     * Up to 1000 the value is truncated, so 512.7 gives "512kb/s". String.format uses the default
     * locale, so the decimal mark can differ between devices.
     */
    private String parserSpeed(double speed) {
        if (speed > 1000) {
            return String.format("%.2f", (speed / 1024)) + "mb/s"; 
        } else {
            return (int)speed + "kb/s";
        }
    }
    
    public void routerCheckFinished(int errorCode) {
        // Only -1 and 1 are handled; any other code changes nothing in the view.
        if (errorCode == -1) { //没有连接
            mRouterView.refreshCheckState(FaultCheckItemView.CheckState.fail);
            checkFinished(true);
        } else if (errorCode == 1) { //连接正常
            mRouterView.refreshCheckState(FaultCheckItemView.CheckState.normal);
            mInternetView.refreshCheckState(FaultCheckItemView.CheckState.checking);
        }
    }
    
    public void internetCheckFinished(int errorCode) {
        if (errorCode == -1) { //没有连接
            mInternetView.refreshCheckState(FaultCheckItemView.CheckState.fail);
            checkFinished(true);
        } else if (errorCode == 1) { //连接正常
            mInternetView.refreshCheckState(FaultCheckItemView.CheckState.normal);
            mServiceView.refreshCheckState(FaultCheckItemView.CheckState.checking);
        }
    }
    
    public void alvilinServicesCheckFinished(int errorCode) {
        if (errorCode == -1) { //没有连接
            mServiceView.refreshCheckState(FaultCheckItemView.CheckState.fail);
            checkFinished(true);
        } else if (errorCode == 1) { //连接正常
            mServiceView.refreshCheckState(FaultCheckItemView.CheckState.normal);
            mNetworkSpeedView.refreshCheckState(FaultCheckItemView.CheckState.checking);
        }
    }
    
    private void hideUnActiveChilds() {
        mServiceView.setVisibility(View.INVISIBLE);
        mInternetView.setVisibility(View.INVISIBLE);
        mNetworkSpeedView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Can be called at any stage: it hides the later rows and reports the failure on the router
     * row.
     */
    public void networkDisconnect() {
        hideUnActiveChilds();
        mRouterView.refreshCheckState(FaultCheckItemView.CheckState.fail);
        checkFinished(true);
    }
    
    public void networkSpeedCheckFinished(double networkSpeed) {
        // The normal-state string is formatted with the speed text, e.g. "2.00mb/s" for 2048.
        mNetworkSpeedView.refreshCheckState(FaultCheckItemView.CheckState.normal, 
                getResources().getString(R.string.check_item_network_speed_nomal,
                        parserSpeed(networkSpeed))
                );
        checkFinished(false);
    }
}
