package android.databinding;

import android.view.View;

import com.jr.bookstore.R;
import com.jr.bookstore.databinding.VideoViewBinding;

/**
 * The app's layout-to-binding table, which the data-binding compiler would generate; DataBindingUtil asks it
 * for the binding of an inflated layout.
 */
class DataBinderMapperImpl {
    /** The binding of layoutId built on view, or null when layoutId is no binding layout. */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.video_view) {
            Object tag = view.getTag();
            if (!"layout/video_view_0".equals(tag)) {
                throw new IllegalArgumentException("The tag for video_view is invalid. Received: " + tag);
            }
            return new VideoViewBinding(bindingComponent, view);
        }
        return null;
    }
}
