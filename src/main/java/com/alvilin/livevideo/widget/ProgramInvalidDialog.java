/*
 * A fixed-size dialog without a window title that tells the user a program is invalid, using a
 * title, a content text and OK and cancel buttons. The constructor inflates the layout and binds
 * both buttons to this dialog's onClick. Either button dismisses the dialog, and OK first calls
 * the registered OkListener.
 */
package com.alvilin.livevideo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

public class ProgramInvalidDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "ProgramInvalidDialog";

    private TextView mTitle;
    private TextView mContent;
    private Button mOkButton;
    private Button mCancelButton;

    public interface OkListener {
        void onConfirm();
    }

    /**
     * Declares no callback methods, so cancelling works the same whether or not a listener is set.
     */
    public interface CancelListener {}

    private OkListener mOkListener;

    private CancelListener mCancelListener;

    public ProgramInvalidDialog(Context context) {
        super(context, R.style.TranslucentNoTitle);
        View layout = null;
        int width = ViewScaler.scaleWidthPixels((int)context.getResources().getDimension(R.dimen.invalid_dialog_with));
        // Both the width and the height use the width scale factor.
        int height = ViewScaler.scaleWidthPixels((int)context.getResources().getDimension(R.dimen.invalid_dialog_height));
        layout = View.inflate(context, R.layout.dialog_layout, null);
        setContentView(layout, new ViewGroup.LayoutParams(width, height));
        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);
        mOkButton = (Button) findViewById(R.id.ok_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

    }

    public void setTitle(String text) {
        mTitle.setText(text);
    }

    /**
     * Overrides the framework method so that the text goes into the layout's own title view, not
     * the window title.
     */
    @Override
    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setContent(String text) {
        mContent.setText(text);
    }

    public void setContent(int resId) {
        mContent.setText(resId);
    }

    public void setOkListener(OkListener listener) {
        mOkListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        mCancelListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Any exception raised by the listener or by dismiss is printed and not passed on.
        try{
        	int viewId = view.getId();
        	if (viewId == R.id.ok_button) {
                if (mOkListener != null) {
                    // The listener runs before dismiss, so it still sees the dialog open.
                    mOkListener.onConfirm();
                }
                dismiss();
            } else if (viewId == R.id.cancel_button) {
                if (mCancelListener != null) {
                    
                }
                dismiss();
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

}
