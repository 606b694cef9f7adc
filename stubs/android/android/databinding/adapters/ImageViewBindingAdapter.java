// Stand-in for the data-binding runtime's ImageViewBindingAdapter (Google's com.android.databinding:adapters, not served here).
package android.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** What a binding sets on an ImageView. */
public class ImageViewBindingAdapter {
    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
