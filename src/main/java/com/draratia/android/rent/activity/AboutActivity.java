/*
 * Shows an about screen with the app's version and three buttons: back closes the screen, visit
 * opens the in-app web view, and share sends the app's share message as plain text to whichever
 * app accepts it. The activity itself listens for visit and share clicks and tells them apart by
 * comparing the clicked view with the stored buttons.
 */
package com.draratia.android.rent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;

public class AboutActivity extends AbsActivity implements OnClickListener{

	private Button shareButton;
	private Button visitButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		initUI();
	}
	
	private void initUI() {
		visitButton = (Button) this.findViewById(R.id.visit_website_button);
		visitButton.setOnClickListener(this);
		shareButton = (Button) this.findViewById(R.id.share_to_friends_button);
		shareButton.setOnClickListener(this);
		TextView versionText = (TextView) findViewById(R.id.about_version_text);
		// The version name fills the placeholder in the version string resource.
		versionText.setText(String.format(getString(R.string.info_about_version_info), Rent.getVersionName(AboutActivity.this)));
		
		Button backIV = (Button) findViewById(R.id.back_imageview);
		backIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		// Any click on another view falls through both branches and does nothing.
		if (visitButton.equals(v)) {
			Intent webViewIntent = new Intent(this, WebViewActivity.class);
			startActivity(webViewIntent);
		}
		else if (shareButton.equals(v)) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The message goes under both "body" and EXTRA_TEXT so apps reading either key receive
			// it.
			shareIntent.putExtra("body", getString(R.string.rent_setting_share_app));
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.rent_setting_share_app));
			shareIntent.setType("text/plain");
			startActivity(shareIntent);
		}
	}
	
}
