/*
 * Shows a loading dialog with no title and a transparent window as a DialogFragment. show builds
 * the fragment, makes it cancelable only when onCancel is given, and commits the add on the main
 * thread. dismiss also runs on the main thread and uses the dismissed flag, so only the first
 * dismiss, or a cancel, removes it. When both calls come from one background thread, the posted
 * add runs before the posted dismiss, because both go through the same main-thread handler in
 * order.
 */
package com.jr.bookstore.custom;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jr.bookstore.R;

/**
 * 加载中对话框。不能取消；给了 onCancel 时可以用返回键取消，取消后执行 onCancel。
 * show 与 dismiss 可在任意线程调用，dismiss 可重复调用，也可在 onSaveInstanceState 之后调用。
 */
public class LoadingDialog extends DialogFragment {
    /**
     * The handler is bound to the main looper, so runnables posted from any thread run on the UI
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Runnable onCancel;
    private boolean dismissed;

    public static LoadingDialog show(FragmentManager fragmentManager) {
        return show(fragmentManager, (Runnable) null);
    }

    public static LoadingDialog show(FragmentManager fragmentManager, Runnable onCancel) {
        final LoadingDialog dialog = new LoadingDialog();
        dialog.onCancel = onCancel;
        // With no onCancel the back key cannot close the dialog; touches outside it are blocked
        // separately in onCreateView.
        dialog.setCancelable(onCancel != null);
        runOnMainThread(() -> fragmentManager.beginTransaction().add(dialog, "loading").commitAllowingStateLoss());
        return dialog;
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, so show has committed the add, though not
        // necessarily executed it, before returning.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else MAIN_HANDLER.post(runnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.dialog_loading, container, false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The flag is set so a later dismiss from the caller does not try to remove a fragment
        // that was already cancelled.
        dismissed = true;
        if (onCancel != null) onCancel.run();
    }

    @Override
    public void dismiss() {
        runOnMainThread(() -> {
            if (dismissed) return;
            dismissed = true;
            // This is skipped when the fragment is not attached to a manager. The flag stays set
            // either way, so later dismiss calls do nothing.
            if (getFragmentManager() != null) dismissAllowingStateLoss();
        });
    }
}
