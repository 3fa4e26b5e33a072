/*
 * Callbacks, one per push type choice: all, person, and types 1 through 4.
 */
package com.draratia.android.rent.listener;

public interface ShareTypeListener {
	public void pushTypeAll();
	public void pushTypePerson();
	public void pushType1();
	public void pushType2();
	public void pushType3();
	public void pushType4();
}
