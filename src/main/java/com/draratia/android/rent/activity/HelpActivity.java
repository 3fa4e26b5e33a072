/*
 * Picks the title and text for one help page by the intent's "flag" index and shows them; the back
 * button closes the screen.
 */
package com.draratia.android.rent.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.tools.CommonTools;

import java.io.IOException;

/**
 * Shows one help text from res/raw: extra "flag" 0 is the usage help, 1 to 6 the renting tips in
 * the order RentTipsActivity lists them.
 */
public class HelpActivity extends AbsActivity {

    /**
     * Indexed together with TITLE_IDS: both hold seven entries, and entry i of one pairs with
     * entry i of the other.
     */
    private static final int[] RAW_IDS = { R.raw.help_faq, R.raw.renting_tips_1,
            R.raw.renting_tips_2, R.raw.renting_tips_3, R.raw.renting_tips_4,
            R.raw.renting_tips_5, R.raw.renting_tips_6 };
    private static final int[] TITLE_IDS = { R.string.settings_use_help, R.string.rent_tip0,
            R.string.rent_tip1, R.string.rent_tip2, R.string.rent_tip3, R.string.rent_tip4,
            R.string.rent_tip5 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rent_help);

        int flag = getIntent().getIntExtra("flag", 0);
        // Any index outside the arrays falls back to 0; for example a flag of 7 or -1 shows the
        // usage help.
        if (flag < 0 || flag >= RAW_IDS.length) {
            flag = 0;
        }
        ((TextView) findViewById(R.id.help_title)).setText(TITLE_IDS[flag]);
        ((TextView) findViewById(R.id.text_help)).setText(readRaw(RAW_IDS[flag]));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns an empty string when the raw resource cannot be read, so the text area is left blank
     * instead of failing.
     */
    private String readRaw(int id) {
        try {
            return CommonTools.readRaw(this, id);
        } catch (IOException e) {
            return "";
        }
    }
}
