/*
 * Callback for a tab click, passing the clicked tab's index.
 */
package com.draratia.android.rent.listener;

public interface DetailTabListener {

	void tabClicked(int index);

}
