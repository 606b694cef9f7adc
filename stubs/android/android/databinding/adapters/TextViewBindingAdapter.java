// Stand-in for the data-binding runtime's TextViewBindingAdapter (Google's com.android.databinding:adapters, not served here).
package android.databinding.adapters;

import android.widget.TextView;

/** What a binding sets on a TextView. */
public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
    }
}
