/*
 * Shows short toasts through the application context, so a helper kept longer than an activity
 * does not hold on to that activity.
 */
package com.common.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private final Context mContext;

    public ToastHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void showToast(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }
}
