// Stand-in for the data-binding runtime's ViewDataBinding (Google's com.android.databinding:library, not served here).
package android.databinding;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of a generated binding: finds the layout's views, watches the observables the binding reads, and runs
 * the binding's executeBindings on the main thread after any change. The binding itself tells its setters'
 * changes to its own callbacks through {@link #notifyPropertyChanged}.
 */
public abstract class ViewDataBinding extends BaseObservable {
    private static final String LAYOUT_TAG_PREFIX = "layout/";
    private static final String BINDING_TAG_PREFIX = "binding_";
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final View mRoot;
    /** Per local field id: the observable being watched and the callback registered on it. */
    private final Observable[] mObserved;
    private final Observable.OnPropertyChangedCallback[] mObservers;
    private boolean mPendingRebind;
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executeBindings();
        }
    };

    /**
     * @param bindingComponent not kept: the adapters this runtime calls are all static
     * @param localFieldCount  how many observables the binding watches, one slot each
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mObserved = new Observable[localFieldCount];
        mObservers = new Observable.OnPropertyChangedCallback[localFieldCount];
    }

    /** Layouts pulled in by {@code <include>}; bindings without includes pass null, and mapBindings reads none. */
    protected static class IncludedLayouts {
    }

    /** A change of the observable in slot localFieldId; true when a binding has to run again. */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Writes the dirty values into the views. */
    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    public abstract void invalidateAll();

    public View getRoot() {
        return mRoot;
    }

    /**
     * Finds the bound views under root: a view tagged {@code layout/<name>_N} or {@code binding_N} goes to slot N,
     * any other view whose id viewsWithIds maps goes to the mapped slot.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        int index = -1;
        if (tag instanceof String && ((String) tag).startsWith(LAYOUT_TAG_PREFIX)) {
            String layoutTag = (String) tag;
            index = Integer.parseInt(layoutTag.substring(layoutTag.lastIndexOf('_') + 1));
        } else if (tag instanceof String && ((String) tag).startsWith(BINDING_TAG_PREFIX)) {
            index = Integer.parseInt(((String) tag).substring(BINDING_TAG_PREFIX.length()));
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) bindings[index] = view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    /** Tags the root with this binding under the app's id {@code dataBinding}. */
    protected void setRootTag(View view) {
        int key = view.getResources().getIdentifier("dataBinding", "id", view.getContext().getPackageName());
        view.setTag(key, this);
    }

    /** Runs executeBindings once on the main thread, however many changes come before it. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) return;
            mPendingRebind = true;
        }
        mMainHandler.post(mRebindRunnable);
    }

    /**
     * Watches observable in slot localFieldId instead of the slot's earlier one (null: watches nothing there).
     * A change of it goes to onFieldChange, and to a rebind when that answers true.
     * @return true when the slot now watches another object than before
     */
    protected boolean updateRegistration(final int localFieldId, Observable observable) {
        if (mObserved[localFieldId] == observable) return false;
        if (mObserved[localFieldId] != null) {
            mObserved[localFieldId].removeOnPropertyChangedCallback(mObservers[localFieldId]);
            mObserved[localFieldId] = null;
            mObservers[localFieldId] = null;
        }
        if (observable != null) {
            Observable.OnPropertyChangedCallback observer = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    if (onFieldChange(localFieldId, sender, propertyId)) requestRebind();
                }
            };
            observable.addOnPropertyChangedCallback(observer);
            mObserved[localFieldId] = observable;
            mObservers[localFieldId] = observer;
        }
        return true;
    }

    protected static Drawable getDrawableFromResource(View view, int resourceId) {
        return ContextCompat.getDrawable(view.getContext(), resourceId);
    }
}
