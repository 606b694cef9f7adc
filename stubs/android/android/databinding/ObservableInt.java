// Stand-in for the data-binding runtime's ObservableInt (Google's com.android.databinding:library, not served here).
package android.databinding;

/** An int that tells its callbacks when it changes. */
public class ObservableInt extends BaseObservable {
    private int mValue;

    public ObservableInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    /** Stores the value; callbacks hear of it only when it differs from the old one. */
    public void set(int value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
