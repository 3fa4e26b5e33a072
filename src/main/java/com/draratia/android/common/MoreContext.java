/*
 * Supplies MoreHelper with the context and activity for its dialogs.
 */
package com.draratia.android.common;

import android.app.Activity;
import android.content.Context;

public interface MoreContext {
    public Context getContext();
    public Activity getActivity();
}
