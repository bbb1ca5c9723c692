/*
 * Shows each message as a short toast.
 */
package com.lt.plugin;

import android.content.Context;
import android.widget.Toast;

/** Stand-in for the host app's toast helper. */
public final class au {
    public static void ʾ(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void ʻ(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
