/*
 * Binds a video player overlay layout to four variables (a click handler, an observable portrait
 * flag, a title and an observable int playback state) and keeps its views in step with them.
 * Setters and observable change callbacks set bits in mDirtyFlags and request a rebind.
 * executeBindings later takes those bits and refreshes only the views whose inputs changed. Clicks
 * on four views pass through _internalCallbackOnClick, which reads the current handler at click
 * time and forwards a small int code to it. The static inflate and bind methods are the ways to
 * create an instance, and bind checks the root view's layout tag first.
 */
package com.jr.bookstore.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jr.bookstore.R;

/**
 * Holds references to the layout's views: public fields for those with ids and private mboundView
 * fields for those that only carry bindings.
 */
public class VideoViewBinding extends ViewDataBinding implements OnClickListener.Listener {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids that carry no binding expressions to slots 7 to 12 of the bindings array.
     * Slots 0 to 6 are found through the layout's binding tags instead.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds
        ;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.surface_view, 7);
        sViewsWithIds.put(R.id.top_lo, 8);
        sViewsWithIds.put(R.id.bottom_lo, 9);
        sViewsWithIds.put(R.id.cur_time_tv, 10);
        sViewsWithIds.put(R.id.seek_bar, 11);
        sViewsWithIds.put(R.id.end_time_tv, 12);
    }
    // views
    @NonNull
    public final android.widget.LinearLayout bottomLo;
    @NonNull
    public final android.widget.ImageView centerBtn;
    @NonNull
    public final android.widget.TextView curTimeTv;
    @NonNull
    public final android.widget.TextView endTimeTv;
    @Nullable
    private com.jr.bookstore.pub.OnClickListener mOnClickListener;
    @Nullable
    private ObservableBoolean mPortrait;
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.ImageView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.ImageView mboundView5;
    @NonNull
    private final android.widget.ImageView mboundView6;
    @Nullable
    private CharSequence mTitle;
    @Nullable
    private ObservableInt mState;
    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final android.widget.SeekBar seekBar;
    @NonNull
    public final android.view.SurfaceView surfaceView;
    @NonNull
    public final android.widget.LinearLayout topLo;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    /**
     * Bits 0x1 portrait, 0x2 state, 0x4 click handler, 0x8 title, 0x10 full rebind. Higher bits
     * are set only on the local copy inside executeBindings to record which branch a condition
     * took. It starts at -1 so every bit is set before the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangePortrait((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeState((ObservableInt) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0 marks portrait dirty. Any other property id reported by the observable is
     * ignored and returns false.
     */
    private boolean onChangePortrait(ObservableBoolean Portrait, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * As for portrait: only fieldId 0 sets the state bit 0x2.
     */
    private boolean onChangeState(ObservableInt State, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    public VideoViewBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 2 gives the number of observable slots, used by updateRegistration(0, ...) and
        // updateRegistration(1, ...).
        super(bindingComponent, root, 2);
        // Fills a 13-slot array by walking the view tree. Bound views land at the index taken from
        // their layout tag, and id-only views land at the index from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds);
        this.bottomLo = (android.widget.LinearLayout) bindings[9];
        this.centerBtn = (android.widget.ImageView) bindings[2];
        // Clears the binding tag that mapBindings used to find this view, leaving the tag free for
        // other use.
        this.centerBtn.setTag(null);
        this.curTimeTv = (android.widget.TextView) bindings[10];
        this.endTimeTv = (android.widget.TextView) bindings[12];
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (android.widget.ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.ImageView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.ImageView) bindings[6];
        this.mboundView6.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[1];
        this.progressBar.setTag(null);
        this.seekBar = (android.widget.SeekBar) bindings[11];
        this.surfaceView = (android.view.SurfaceView) bindings[7];
        this.topLo = (android.widget.LinearLayout) bindings[8];
        // Stores this binding on the root so it can be found again from the view.
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 2);
        mCallback1 = new OnClickListener(this, 1);
        mCallback4 = new OnClickListener(this, 4);
        mCallback3 = new OnClickListener(this, 3);
        // Sets the full-rebind bit so the first executeBindings pass sets listeners, visibility,
        // drawables and text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. This is still a full rebind because every group test in
                // executeBindings (0x11, 0x12, 0x18, 0x10) includes bit 0x10.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any remaining bit, including one set by a change that arrived after the last pass,
            // means the views are stale.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The ids match those passed to notifyPropertyChanged in the setters: 1 click handler, 2
        // portrait, 3 state, 4 title. Any other id returns false and stores nothing.
        boolean variableSet = true;
        if (1 == variableId) {
            setOnClickListener((com.jr.bookstore.pub.OnClickListener) variable);
        }
        else if (2 == variableId) {
            setPortrait((ObservableBoolean) variable);
        }
        else if (4 == variableId) {
            setTitle((CharSequence) variable);
        }
        else if (3 == variableId) {
            setState((ObservableInt) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setOnClickListener(@Nullable com.jr.bookstore.pub.OnClickListener OnClickListener) {
        this.mOnClickListener = OnClickListener;
        synchronized(this) {
            // No branch in executeBindings tests 0x4, because the click callbacks read
            // mOnClickListener when a click happens rather than at bind time.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Nullable
    public com.jr.bookstore.pub.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }
    public void setPortrait(@Nullable ObservableBoolean Portrait) {
        // Moves the change registration for slot 0 to the new observable, so changes on the old
        // one stop marking portrait dirty.
        updateRegistration(0, Portrait);
        this.mPortrait = Portrait;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Nullable
    public ObservableBoolean getPortrait() {
        return mPortrait;
    }
    public void setTitle(@Nullable CharSequence Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Nullable
    public CharSequence getTitle() {
        return mTitle;
    }
    public void setState(@Nullable ObservableInt State) {
        // Same as setPortrait, for slot 1. Later state.set calls reach onChangeState and set bit
        // 0x2.
        updateRegistration(1, State);
        this.mState = State;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Nullable
    public ObservableInt getState() {
        return mState;
    }

    @Override
    protected void executeBindings() {
        // Copies the flags into a local and zeroes the field under the lock, so a change made
        // while binding sets fresh bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int stateGetInt0OrInt2OrInt4VISIBLEGONE = 0;
        int stateGet = 0;
        boolean stateGetInt5 = false;
        com.jr.bookstore.pub.OnClickListener onClickListener = mOnClickListener;
        android.graphics.drawable.Drawable portraitIcVvFullScreenIcVvExitFullScreen = null;
        boolean stateGetInt0 = false;
        boolean stateGetInt0OrInt2 = false;
        ObservableBoolean portrait = mPortrait;
        CharSequence title = mTitle;
        boolean stateGetInt1 = false;
        android.graphics.drawable.Drawable stateGetInt0OrInt2OrInt4IcVvPlayIcVvPause = null;
        boolean stateGetInt4 = false;
        ObservableInt state = mState;
        int stateGetInt1OrInt5VISIBLEGONE = 0;
        boolean stateGetInt2 = false;
        boolean portraitGet = false;

        // Runs on a portrait change or a full rebind. A null portrait leaves portraitGet false,
        // which selects the exit-full-screen icon.
        if ((dirtyFlags & 0x11L) != 0) {
                if (portrait != null) {
                    // read portrait.get()
                    portraitGet = portrait.get();
                }
            // Bits 0x400 and 0x200 record the branch taken. No later step in this method reads
            // them.
            if ((dirtyFlags & 0x11L) != 0) {
                if(portraitGet) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
                // read portrait.get() ? @drawable/ic_vv_full_screen : @drawable/ic_vv_exit_full_screen
                portraitIcVvFullScreenIcVvExitFullScreen = ((portraitGet) ? (getDrawableFromResource(mboundView6, R.drawable.ic_vv_full_screen)) : (getDrawableFromResource(mboundView6, R.drawable.ic_vv_exit_full_screen)));
        }
        // A null state leaves stateGet at 0, so it is treated like state 0. For example, centerBtn
        // stays visible and the play icon is shown.
        if ((dirtyFlags & 0x12L) != 0) {
                if (state != null) {
                    // read state.get()
                    stateGet = state.get();
                }
                // read state.get() == 0
                stateGetInt0 = (stateGet) == (0);
                // read state.get() == 1
                stateGetInt1 = (stateGet) == (1);
            if ((dirtyFlags & 0x12L) != 0) {
                if(stateGetInt0) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
            if ((dirtyFlags & 0x12L) != 0) {
                if(stateGetInt1) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
        }
        // Bit 0x80 is set only when state is not 1, so the equality to 5 is evaluated only where
        // the "1 or 5" test still depends on it, as in a short-circuit or.
        if ((dirtyFlags & 0x80L) != 0) {
                // read state.get() == 5
                stateGetInt5 = (stateGet) == (5);
        }
        // Likewise, 0x800 means state is not 0, so the test for 2 is needed only then.
        if ((dirtyFlags & 0x800L) != 0) {
                // read state.get() == 2
                stateGetInt2 = (stateGet) == (2);
        }
        // Example: state 5 gives stateGetInt1 false, stateGetInt5 true, and so the progress bar is
        // VISIBLE. State 3 fails both tests, so the progress bar is GONE.
        if ((dirtyFlags & 0x12L) != 0) {
                // read state.get() == 1 ? true : state.get() == 5
                boolean stateGetInt1OrInt5 = ((stateGetInt1) ? (true) : (stateGetInt5));
                // read state.get() == 0 ? true : state.get() == 2
                stateGetInt0OrInt2 = ((stateGetInt0) ? (true) : (stateGetInt2));
            if ((dirtyFlags & 0x12L) != 0) {
                if(stateGetInt1OrInt5) {
                        dirtyFlags |= 0x10000L;
                }
                else {
                        dirtyFlags |= 0x8000L;
                }
            }
            if ((dirtyFlags & 0x12L) != 0) {
                if(stateGetInt0OrInt2) {
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20000L;
                }
            }
                // read (state.get() == 1 || state.get() == 5) ? View.VISIBLE : View.GONE
                stateGetInt1OrInt5VISIBLEGONE = ((stateGetInt1OrInt5) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Bit 0x20000 is set only when state is neither 0 nor 2, which is the only case where the
        // test for 4 decides the result.
        if ((dirtyFlags & 0x20000L) != 0) {
                // read state.get() == 4
                stateGetInt4 = (stateGet) == (4);
        }
        // States 0, 2 and 4 give a visible center button and the play icon. Any other value, for
        // example 1, 3 or 5, hides the button and shows the pause icon.
        if ((dirtyFlags & 0x12L) != 0) {
                // read (state.get() == 0 || state.get() == 2) ? true : state.get() == 4
                boolean stateGetInt0OrInt2OrInt4 = ((stateGetInt0OrInt2) ? (true) : (stateGetInt4));
            if ((dirtyFlags & 0x12L) != 0) {
                if(stateGetInt0OrInt2OrInt4) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x2000L;
                }
            }
                // read (state.get() == 0 || state.get() == 2 || state.get() == 4) ? View.VISIBLE : View.GONE
                stateGetInt0OrInt2OrInt4VISIBLEGONE = ((stateGetInt0OrInt2OrInt4) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read (state.get() == 0 || state.get() == 2 || state.get() == 4) ? @drawable/ic_vv_play : @drawable/ic_vv_pause
                stateGetInt0OrInt2OrInt4IcVvPlayIcVvPause = ((stateGetInt0OrInt2OrInt4) ? (getDrawableFromResource(mboundView5, R.drawable.ic_vv_play)) : (getDrawableFromResource(mboundView5, R.drawable.ic_vv_pause)));
        }
        // Listeners are attached only on a full rebind. They never change afterwards because they
        // read the handler themselves.
        if ((dirtyFlags & 0x10L) != 0) {
            this.centerBtn.setOnClickListener(mCallback1);
            this.mboundView3.setOnClickListener(mCallback2);
            this.mboundView5.setOnClickListener(mCallback3);
            this.mboundView6.setOnClickListener(mCallback4);
        }
        // Applies the three state-derived values together, so the center button, the play/pause
        // icon and the progress bar always reflect the same state reading.
        if ((dirtyFlags & 0x12L) != 0) {
            this.centerBtn.setVisibility(stateGetInt0OrInt2OrInt4VISIBLEGONE);
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mboundView5, stateGetInt0OrInt2OrInt4IcVvPlayIcVvPause);
            this.progressBar.setVisibility(stateGetInt1OrInt5VISIBLEGONE);
        }
        // Runs on a title change (0x8) or a full rebind. A null title is passed straight to the
        // adapter.
        if ((dirtyFlags & 0x18L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, title);
        }
        // Portrait true shows the full-screen icon, and false or null shows the exit-full-screen
        // icon.
        if ((dirtyFlags & 0x11L) != 0) {
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mboundView6, portraitIcVvFullScreenIcVvExitFullScreen);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // The source id comes from the OnClickListener created in the constructor. The click goes
        // to the handler only if one is set at that moment, and otherwise it is dropped.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // onClickListener
                com.jr.bookstore.pub.OnClickListener onClickListener = mOnClickListener;
                // onClickListener != null
                boolean onClickListenerJavaLangObjectNull = false;
                // onClickListener != null
                onClickListenerJavaLangObjectNull = (onClickListener) != (null);



                if (onClickListenerJavaLangObjectNull) {

                    // The center button sends code 1, the same code as the play/pause icon in case
                    // 3.
                    onClickListener.onClick(1);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // onClickListener
                com.jr.bookstore.pub.OnClickListener onClickListener = mOnClickListener;
                // onClickListener != null
                boolean onClickListenerJavaLangObjectNull = false;
                // onClickListener != null
                onClickListenerJavaLangObjectNull = (onClickListener) != (null);



                if (onClickListenerJavaLangObjectNull) {

                    // The view in slot 3 sends code 0.
                    onClickListener.onClick(0);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // onClickListener
                com.jr.bookstore.pub.OnClickListener onClickListener = mOnClickListener;
                // onClickListener != null
                boolean onClickListenerJavaLangObjectNull = false;
                // onClickListener != null
                onClickListenerJavaLangObjectNull = (onClickListener) != (null);



                if (onClickListenerJavaLangObjectNull) {

                    // The play/pause icon sends code 1 whatever icon it currently shows, so the
                    // handler must read the state itself to choose play or pause.
                    onClickListener.onClick(1);
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // onClickListener
                com.jr.bookstore.pub.OnClickListener onClickListener = mOnClickListener;
                // onClickListener != null
                boolean onClickListenerJavaLangObjectNull = false;
                // onClickListener != null
                onClickListenerJavaLangObjectNull = (onClickListener) != (null);



                if (onClickListenerJavaLangObjectNull) {

                    // The full-screen icon sends code 2.
                    onClickListener.onClick(2);
                }
                break;
            }
        }
    }
    /**
     * Inflates video_view through DataBindingUtil with the default binding component.
     */
    @NonNull
    public static VideoViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VideoViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (VideoViewBinding)DataBindingUtil.<VideoViewBinding>inflate(inflater, R.layout.video_view, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static VideoViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VideoViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then goes through bind, so the root tag check
        // still applies.
        return bind(inflater.inflate(R.layout.video_view, null, false), bindingComponent);
    }
    @NonNull
    public static VideoViewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VideoViewBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The layout gives its root this tag. Any other view, or one with no tag, is rejected
        // before any casting in the constructor.
        if (!"layout/video_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new VideoViewBinding(bindingComponent, view);
    }
}
