package com.alvilin.common.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.doule.video.R;
import com.alvilin.common.util.LogUtil;

/**
 * Confirmation dialog with OK and Cancel. Both choices are forwarded to the hosting activity
 * through NetworkWarmingListener.
 */
public class NetworkWarmingDialogFragment extends DialogFragment {
    
    private static final String TAG = "NetworkWarmingDialogFragment";
    
    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface NetworkWarmingListener {
        public void onOkClick(DialogFragment dialog);

        public void onCancelClick(DialogFragment dialog);
    }
    
    /**
     * Set in onAttach from the host activity. It stays null when the host does not implement the
     * interface.
     */
    private NetworkWarmingListener mListener;
    
    /**
     * Message and button labels come from string resources. Each button passes this fragment so
     * the host can tell which dialog fired.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_mobile_network_warming)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Send the positive button event back to the
                                // host activity
                                mListener.onOkClick(NetworkWarmingDialogFragment.this);
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Send the negative button event back to the
                                // host activity
                                mListener.onCancelClick(NetworkWarmingDialogFragment.this);
                            }
                        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    @Override
    public void onAttach(Activity activity) {
        // super runs first so getActivity() returns the host for the cast below.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NetworkWarmingListener so we can send events to the
            // host
            mListener = (NetworkWarmingListener) getActivity();
        } catch (Exception e) {
            // The activity doesn't implement the interface, log it
            LogUtil.info("NetworkWarmingDialogFragment",
                    "host activity must implement NetworkWarmingListener!!!!!!");
            // A failed cast is only logged, so attaching still succeeds and the dialog still
            // shows.
            e.printStackTrace();
        }
    }
}
