/*
 * Stand-in for the platform's text toast: Robolectric's own Toast shadow makes no view, whereas
 * Android gives text toasts the layout transient_notification (TextView android.R.id.message) for
 * apps that target SDK 29 or lower. This one inflates that layout, so that the app can colour it.
 */
package stubs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowViewToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        View view = LayoutInflater.from(context).inflate(
                context.getResources().getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        // The view is set for any target SDK; Android gives text toasts no view from target SDK 30
        // on.
        toast.setView(view);
        return toast;
    }
}
