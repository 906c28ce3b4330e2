/*
 * Builds the toast itself instead of using Robolectric's makeText: a FrameLayout holds one
 * TextView carrying the given text under android.R.id.message, and that layout becomes the toast's
 * view, so a lookup of the message id on the view finds the text.
 */
package com.cynoto.toweb.shadows;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Robolectric host gap: a toast made with makeText has the standard view holding android.R.id.message, as on API 29. */
@Implements(Toast.class)
public class ShadowToastWithView extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        FrameLayout view = new FrameLayout(context);
        view.addView(message);
        toast.setView(view);
        // The text goes on the toast as well as on the TextView, and the duration is passed
        // through unchanged.
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
