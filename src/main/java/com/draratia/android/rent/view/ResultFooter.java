/*
 * Wraps the inflated list footer and switches between its load-more and add-focus sections, which
 * showLoadMore and showAddFocus keep mutually exclusive; getFootView returns the view to place in
 * the list.
 */
package com.draratia.android.rent.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.draratia.android.rent.R;

/*********初始化时需要将View add到ListView中去
 * ***********/

public class ResultFooter {

	private View mLayoutView;
	private View mLoadMore ;
	private View mFocus ;
	
	/*********************************
	 * xml为listsearch_footer
	 * 
	 * *******************************/
	public ResultFooter(Context context){
		
		mLayoutView = LayoutInflater.from(context).inflate(R.layout.listsearch_footer, null, false);
		mLoadMore = mLayoutView.findViewById( R.id.result_footer ) ;
		mFocus = mLayoutView.findViewById( R.id.add_focus_foot_view ) ;
		
	}
	
	public void setOnClickAciton( View.OnClickListener listener ){
		// The button is looked up on each call, and the listener replaces any earlier one.
		mLayoutView.findViewById( R.id.focus_list_foot_btn ).setOnClickListener(listener);
	}
	
	public void showLoadMore() {
		mLoadMore.setVisibility(View.VISIBLE);
		mFocus.setVisibility(View.GONE);
	}
	

	public void showAddFocus() {
		mLoadMore.setVisibility(View.GONE);
		mFocus.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadMore() {
		mLoadMore.setVisibility(View.GONE);
	}

	public void hideAddFocus() {
		mFocus.setVisibility(View.GONE);
	}
	
	public View getFootView(){
		return mLayoutView;
	}
	
}
