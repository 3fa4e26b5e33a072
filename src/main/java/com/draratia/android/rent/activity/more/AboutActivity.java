/*
 * Shows the about screen with a version line built from Rent.getVersionName and a back button that
 * finishes the activity. Two more buttons hand off to other apps through ACTION_SEND: one starts
 * an email to a fixed address, and the other shares a text.
 */
package com.draratia.android.rent.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;

public class AboutActivity extends AbsActivity implements View.OnClickListener {

    private Button shareButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        enableMobClick(true);

        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about);

        initUI();
    }

    private void initUI() {

        findViewById(R.id.hezuo).setOnClickListener(this);

        shareButton = (Button) findViewById(R.id.share_to_friends_button);
        shareButton.setOnClickListener(this);
        TextView versionText = (TextView)findViewById(R.id.about_version_text);
        // The format string receives the version name as its single argument.
        versionText.setText(String.format(getString(R.string.info_about_version_info),Rent.getVersionName(this)));

        Button backButton = (Button) findViewById(R.id.back_imageview);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.hezuo: {
                // Sent without a chooser; the recipient array holds one address, and no subject or
                // body is set.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                    "partner@mail.example"
                });
                startActivity(emailIntent);

                break;
            }

            case R.id.share_to_friends_button: {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // The same share text goes under both a plain "body" extra and EXTRA_TEXT, so a
                // receiver reading either key gets it.
                intent.putExtra("body", getString(R.string.rent_setting_share_app));
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.rent_setting_share_app));
                intent.setType("text/plain");
                startActivity(intent);

                break;
            }

            default:
                break;
        }
    }

}
