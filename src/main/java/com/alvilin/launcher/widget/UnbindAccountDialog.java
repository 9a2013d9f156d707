/*
 * Asks the user to confirm unbinding the account. Cancel closes the dialog; confirm starts a
 * background server call and closes the dialog at once without waiting for it. On success the task
 * broadcasts BindAccountActivity.ACTION_GET_PINCODE, and on failure it shows a toast on the
 * clicked button.
 */
package com.alvilin.launcher.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.doule.video.R;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.widget.ToastPopup;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.launcher.BindAccountActivity;

public class UnbindAccountDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "UnbindAccountDialog";
    
    private Context mContext;

    public UnbindAccountDialog(Context context) {
        super(context, R.style.TranslucentNoTitle);
        
        mContext = context;
        // The width is a dimension resource scaled by ViewScaler; the height wraps the content.
        int width = (int)(context.getResources().getDimension(R.dimen.unbind_dialog_width));
        width = ViewScaler.scaleWidthPixels(width);
        
        setContentView(View.inflate(context, R.layout.layout_unbind_account_dialog, null), 
                new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        initView();

        // Any toast still showing is cancelled when the dialog is created.
        ToastPopup.cancel();
    }

    private void initView() {
        Button cancel = (Button) findViewById(R.id.cancel_unbind);
        Button confirm = (Button) findViewById(R.id.confirm_unbind);

        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.cancel_unbind) {
            dismiss();
        } else if (id == R.id.confirm_unbind) {
            //unbind account with server
            AsyncTask<Void, Void, Boolean> unbindTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Log.v(TAG, "unbind account with server");
                    boolean result = AccountApi.unbindAccount(mContext);
                    if (result) {
                        mContext.sendBroadcast(new Intent(BindAccountActivity.ACTION_GET_PINCODE));
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Runs on the UI thread after the dialog is already dismissed, so the failure
                    // message appears without it.
                    if (result == null || !result) {  //if unbind failed, toast a popup
                        ToastPopup.show(view, mContext.getResources().getString(R.string.unbind_failed));
                    }
                }
            };

            unbindTask.execute();
            // Dismissal does not wait for the task; the task keeps mContext and the clicked view
            // until it finishes.
            dismiss();
        }
    }

}
