/*
 * Shows a fixed list of six rental tips, each row opening HelpActivity with a "flag" extra from 1
 * to 6 that matches its place in the list. Rows are inflated one by one from the same item layout
 * and added in order to mytab_record_ll, so that order sets both what the user sees and which flag
 * each row sends. The back button finishes the activity.
 */
package com.draratia.android.rent.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.HelpActivity;

public class RentTipsActivity extends AbsActivity
{
	private LinearLayout mLinearLayout_record;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

	       // Enabled before super.onCreate, the same order AboutActivity uses.
	       enableMobClick(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rent_tips);
		
		init();
	}

	private void init() {
		mLinearLayout_record = (LinearLayout) findViewById(R.id.mytab_record_ll);
		// Runs after mLinearLayout_record is found, since every row is added to it.
		addRecordLayout();
		
		findViewById(R.id.back_imageview).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RentTipsActivity.this.finish();
			}
		});
	}
	
    private void addRecordLayout(){
    	
    	// Inflated with a null parent, so the root's layout_ attributes are dropped and the
    	// LinearLayout's default params apply when the row is added.
    	LinearLayout ll_tips_1 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.mytab_common_item, null);
    	// The first row takes the head background, rows two to five the center one and the last
    	// row the end one; a row added in the middle should use center.
    	ll_tips_1.setBackgroundResource(R.drawable.head_linearlayout_background);
    	((TextView)ll_tips_1.findViewById(R.id.mytab_common_label)).setText(R.string.rent_tip0);
    	ll_tips_1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RentTipsActivity.this,HelpActivity.class);
				// Flag 1 goes with rent_tip0, and each later row adds one to both, up to flag 6
				// with rent_tip5.
				intent.putExtra("flag",1);
				startActivity(intent);
			}
        });
    	mLinearLayout_record.addView(ll_tips_1);
    	
    	LinearLayout ll_tips_2 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.mytab_common_item, null);
    	ll_tips_2.setBackgroundResource(R.drawable.center_linearlayout_background);
    	((TextView)ll_tips_2.findViewById(R.id.mytab_common_label)).setText(R.string.rent_tip1);
    	ll_tips_2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RentTipsActivity.this,HelpActivity.class);
				intent.putExtra("flag",2);
				startActivity(intent);
			}
        });
    	mLinearLayout_record.addView(ll_tips_2);
    	
    	LinearLayout ll_tips_3 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.mytab_common_item, null);
    	ll_tips_3.setBackgroundResource(R.drawable.center_linearlayout_background);
    	((TextView)ll_tips_3.findViewById(R.id.mytab_common_label)).setText(R.string.rent_tip2);
    	ll_tips_3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RentTipsActivity.this,HelpActivity.class);
				intent.putExtra("flag",3);
				startActivity(intent);
			}
        });
    	mLinearLayout_record.addView(ll_tips_3);
    	
    	LinearLayout ll_tips_4 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.mytab_common_item, null);
    	ll_tips_4.setBackgroundResource(R.drawable.center_linearlayout_background);
    	((TextView)ll_tips_4.findViewById(R.id.mytab_common_label)).setText(R.string.rent_tip3);
    	ll_tips_4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RentTipsActivity.this,HelpActivity.class);
				intent.putExtra("flag",4);
				startActivity(intent);
			}
        });
    	mLinearLayout_record.addView(ll_tips_4);
    	
    	LinearLayout ll_tips_5 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.mytab_common_item, null);
    	ll_tips_5.setBackgroundResource(R.drawable.center_linearlayout_background);
    	((TextView)ll_tips_5.findViewById(R.id.mytab_common_label)).setText(R.string.rent_tip4);
    	ll_tips_5.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RentTipsActivity.this,HelpActivity.class);
				intent.putExtra("flag",5);
				startActivity(intent);
			}
        });
    	mLinearLayout_record.addView(ll_tips_5);
    	
    	LinearLayout ll_tips_6 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.mytab_common_item, null);
    	// Last row, with the end background and flag 6; a row added after it would need to take
    	// over the end background.
    	ll_tips_6.setBackgroundResource(R.drawable.end_linearlayout_background);
    	((TextView)ll_tips_6.findViewById(R.id.mytab_common_label)).setText(R.string.rent_tip5);
    	ll_tips_6.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RentTipsActivity.this,HelpActivity.class);
				intent.putExtra("flag",6);
				startActivity(intent);
			}
        });
    	mLinearLayout_record.addView(ll_tips_6);
    }
	
}
