package android.databinding.generated.callback;

import android.view.View;

/**
 * A view's click listener in a binding, which the data-binding compiler would generate: it passes the click on
 * to the binding with the number that tells the binding which listener expression to run.
 */
public final class OnClickListener implements View.OnClickListener {
    private final Listener mListener;
    private final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View callbackArg_0) {
        mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, View callbackArg_0);
    }
}
