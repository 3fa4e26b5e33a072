/*
 * Contract a feedback screen provides: host activity, app context, contact info with a has-info
 * flag, calling number, extension and string, and control over the submit button.
 */
package com.draratia.android.more.feedback;

import android.app.Activity;

import com.draratia.android.common.AppContext;

public interface FeedbackContext {
    public Activity getActivity();
    public void setContactInfo(String contactInfo);
    public String getContactInfo();
    public boolean getHasContactInfo();
    public void setHasContactInfo(boolean hasInfo);
    public AppContext getAppContext();
    public String getCallingNumber();
    public String getCallingExtention();
    public String getCallingString();
    public void setSubmitEnabled(boolean enabled);
}
