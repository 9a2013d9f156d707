/*
 * Shows the bound account's user name, a status tip ending with the account site address, and a
 * profile photo, and offers a button to unbind. onCreateView inflates the layout, and initView
 * fills each view from AccountApi, AppSettings and a system setting before the view is returned.
 * The unbind button opens an UnbindAccountDialog.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.image.ImageFetcher;

public class AccountStatusFragment extends Fragment {

	private TextView mForumNameView;
	private Context mContext;
	private ImageView mForumPhotoView;
	private Button mUnbindAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_frag_account_status, null, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		// mContext comes from getActivity(), so initView must run while the fragment is attached,
		// as it does from onCreateView.
		mContext = getActivity();
		mForumNameView = (TextView)view.findViewById(R.id.forum_id);
		mForumNameView.setText(AccountApi.getUserName(mContext));
		
		String tips = getResources().getString(R.string.account_already_binded) + AppSettings.accountNetworkUrl;
		((TextView) view.findViewById(R.id.status_tips)).setText(tips);
		
		mForumPhotoView = (ImageView)view.findViewById(R.id.forum_photo);
		// The default drawable stays in place until ImageFetcher delivers the photo.
		mForumPhotoView.setImageDrawable(view.getResources().getDrawable(R.drawable.default_forum_photo));
		// The photo URL is HttpSettings.forumPhotoUrl formatted with the "doule_usrID" system
		// setting. If that setting is absent, getString returns null and String.format inserts the
		// text "null".
		ImageFetcher.getImage(mContext).displayImage(
		        String.format(
                    HttpSettings.forumPhotoUrl,
                    Settings.System.getString(mContext.getContentResolver(), "doule_usrID")), mForumPhotoView);
		
		
		
		mUnbindAccount = (Button)view.findViewById(R.id.unbind);
		// Focus goes to the unbind button, so it is selected as soon as the view appears.
		mUnbindAccount.requestFocus();
		mUnbindAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    showUnbindAccountDialog();
			}
		});
	}
	
	private void showUnbindAccountDialog(){
        UnbindAccountDialog dialog = new UnbindAccountDialog(getActivity());
        dialog.show();
        return;
    }
}
