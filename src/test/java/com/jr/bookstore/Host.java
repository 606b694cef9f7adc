package com.jr.bookstore;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.main.PersonalFragment;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.personal_resource.SettlingActivity;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.read.Settings;
import com.jr.bookstore.util.RetrofitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app under Robolectric: keeps the activity stack (starts what the app
 * starts, finishes what it finishes, hands results back), starts its services, and waits for its network calls
 * and posted work. Used by the tests and the Launcher.
 */
public class Host {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Intents the app started that no activity of the app answers (camera, gallery, installer, ...). */
    public final List<Intent> external = new ArrayList<>();
    private Activity externalCaller;
    private Intent externalIntent;
    private long downTime;

    /**
     * Starts the stand-in server on a free loopback port, points the app at it, and clears what an earlier run
     * in this JVM left in the app's statics (a phone starts each run in a new process).
     */
    public static StandInServer serve() {
        StandInServer server = StandInServer.start(0);
        System.setProperty("bookstore.server.url", server.baseUrl());
        System.setProperty("bookstore.wechat.url", server.wechatUrl());
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        newProcess();
        return server;
    }

    /** Clears what the app's process held in its statics: a phone starts each process without them. */
    private static void newProcess() {
        Glide.tearDown();
        try {
            setStatic(RetrofitHelper.class, "retrofit", null);
            setStatic(LoginActivity.class, "thirdLogin", null);
            setStatic(MainActivity.class, "targetTabIndex", -1);
            setStatic(PersonalFragment.class, "reGetPoint", false);
            setStatic(SettlingActivity.class, "wxPayResultCode", -1);
            Constructor<Settings> settings = Settings.class.getDeclaredConstructor();
            settings.setAccessible(true);
            setStatic(Settings.class, "ourInstance", settings.newInstance());
            Constructor<User> user = User.class.getDeclaredConstructor();
            user.setAccessible(true);
            User fresh = user.newInstance();
            for (Field field : User.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(User.getInstance(), field.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Tells Robolectric's media player what a phone's would learn from the video itself: its length, from the
     * MP4 header (the movie header box) of the file at the data source's URL or path.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            String path = ReflectionHelpers.getField(source, "dataSource");
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    file.write(buffer, 0, n);
                }
            }
            byte[] mp4 = file.toByteArray();
            int at = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd");
            if (at < 0) {
                return null;
            }
            // after the box type: version (1 has 64-bit times), flags, two times, the time scale, the duration
            boolean wide = mp4[at + 4] == 1;
            ByteBuffer box = ByteBuffer.wrap(mp4);
            long timescale = box.getInt(at + (wide ? 24 : 16)) & 0xffffffffL;
            long duration = wide ? box.getLong(at + 28) : box.getInt(at + 20) & 0xffffffffL;
            return new ShadowMediaPlayer.MediaInfo((int) (duration * 1000 / timescale), 0);
        } catch (IOException e) {
            return null;
        }
    }

    /** Ends the app's process and starts it again from its launcher activity; its files and saved preferences stay. */
    public void restart() {
        close();
        newProcess();
        launch(MainActivity.class);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app(), cls));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        push(intent, -1);
        settle();
        return (T) top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Ends the run as the system ends a process's activities: each one is paused, stopped and destroyed. */
    public void close() {
        while (!stack.isEmpty()) {
            Entry gone = stack.remove(stack.size() - 1);
            gone.controller.pause().stop().destroy();
        }
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /** Runs the main looper, the network calls and the activity changes until nothing more happens. */
    public void settle() {
        settleUntil(() -> false, 20000);
    }

    /** As settle, but stops as soon as the condition holds; fails when neither happens within the time. */
    private void settleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        int quiet = 0;
        while (quiet < 4) {
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("the app did not settle in " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = handleActivities();
            if (changed || runningCalls() > 0 || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else {
                quiet++;
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Settles until the condition holds, also across work the host cannot see (an SDK's own HTTP client). */
    public void await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the awaited state did not come in " + timeoutMs + " ms");
            }
            settleUntil(done, timeoutMs);
        }
    }

    /**
     * Settles, and while the top activity shows the app's loading dialog (work on the app's own threads, such as
     * the reader laying out chapters) keeps settling until it is gone.
     */
    public void settleLoaded() {
        await(() -> {
            android.app.Fragment loading = top().getFragmentManager().findFragmentByTag("loading");
            return loading == null || !loading.isAdded();
        }, 20000);
        settle();
    }

    /** Lets the given time pass on the app's clock, running what falls due, then settles. */
    public void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    private boolean handleActivities() {
        boolean changed = false;
        Activity top = top();
        if (top != null && top.isFinishing()) {
            finishTop();
            changed = true;
        }
        ShadowActivity.IntentForResult started;
        while ((started = nextStarted()) != null) {
            ComponentName component = resolve(started.intent);
            if (component == null) {
                external.add(started.intent);
                externalCaller = top();
                externalIntent = started.intent;
            } else if (!clearTop(started.intent, component)) {
                push(started.intent.setComponent(component), started.requestCode);
            }
            changed = true;
        }
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        return changed;
    }

    /** What the app started since the last look; nothing once its last activity is gone (the app has closed). */
    private ShadowActivity.IntentForResult nextStarted() {
        Activity top = top();
        return top == null ? null : shadowOf(top).getNextStartedActivityForResult();
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName().equals(app().getPackageName()) ? intent.getComponent() : null;
        }
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private boolean clearTop(Intent intent, ComponentName component) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return false;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().getComponentName().equals(component)) {
                while (stack.size() > i + 1) {
                    Entry gone = stack.remove(stack.size() - 1);
                    gone.controller.pause().stop().destroy();
                }
                stack.get(i).controller.newIntent(intent).restart().resume();
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        Activity below = top();
        if (below != null) {
            stack.get(stack.size() - 1).controller.pause();
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(controller, intent, requestCode));
        // as on a phone, the window is attached and its first frame laid out before the answers to requests sent in
        // onCreate arrive: the first traversal runs here, and visible() then runs the work that waits
        controller.create().start().postCreate(null).resume();
        Activity activity = controller.get();
        activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        ReflectionHelpers.setField(Activity.class, activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "doTraversal");
        controller.visible().topActivityResumed(true);
        if (below != null) {
            stack.get(stack.size() - 2).controller.stop();
        }
    }

    private void finishTop() {
        Entry gone = stack.remove(stack.size() - 1);
        Activity activity = gone.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        gone.controller.pause();
        if (!stack.isEmpty()) {
            Entry back = stack.get(stack.size() - 1);
            back.controller.restart();
            if (gone.requestCode >= 0) {
                shadowOf(back.controller.get()).receiveResult(gone.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            back.controller.resume();
        }
        gone.controller.stop().destroy();
    }

    private void startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> cls =
                    (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the last request the app sent outside itself (for example the album picker). */
    public void answerExternal(int resultCode, Intent data) {
        shadowOf(externalCaller).receiveResult(externalIntent, resultCode, data);
        settle();
    }

    private static int runningCalls() {
        try {
            Field field = RetrofitHelper.class.getDeclaredField("retrofit");
            field.setAccessible(true);
            Retrofit retrofit = (Retrofit) field.get(null);
            if (retrofit == null) {
                return 0;
            }
            return ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the user's part: look at and touch the top window ----

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The popup window on top, if one is showing (the reader's copy menu). */
    public PopupWindow popup() {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The root view of the top window: a showing dialog, else the top activity. */
    public View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    public int id(String name) {
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        if (id == 0) {
            id = app().getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new AssertionError("no view id " + name);
        }
        return id;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V view(String idName) {
        View view = window().findViewById(id(idName));
        if (view == null && dialog() != null) {
            view = top().findViewById(id(idName));
        }
        PopupWindow popup = popup();
        if (view == null && popup != null) {
            view = popup.getContentView().findViewById(id(idName));
        }
        if (view == null) {
            throw new AssertionError("no view " + idName + " in " + top().getClass().getSimpleName());
        }
        return (V) view;
    }

    public void tap(String idName) {
        View view = view(idName);
        // a radio button or check box toggles itself without an OnClickListener
        if (!view.performClick() && !(view instanceof Checkable)) {
            throw new AssertionError(idName + " is not clickable");
        }
        settle();
    }

    public void tapText(String text) {
        View view = findText(window(), text);
        if (view == null) {
            throw new AssertionError("no visible text " + text);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int n = list.getPositionForView(view);
                list.performItemClick(view, n, list.getItemIdAtPosition(n));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    public void type(String idName, String text) {
        EditText editText = view(idName);
        editText.setText(text);
        settle();
    }

    /** Types into the first edit field of the showing dialog (the app's input dialogs give it no id). */
    public void typeInDialog(String text) {
        EditText editText = dialog() == null ? null : find(dialog().getWindow().getDecorView(), EditText.class);
        if (editText == null) {
            throw new AssertionError("no edit field in the dialog");
        }
        editText.setText(text);
        settle();
    }

    private static <V extends View> V find(View view, Class<V> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the keyboard's action key (search, done, ...) in an edit field. */
    public void submit(String idName) {
        EditText editText = view(idName);
        editText.onEditorAction(editText.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        settle();
    }

    /** Pulls a SwipeRefreshLayout down to refresh, as the finger does. */
    public void pull(String idName) {
        SwipeRefreshLayout layout = view(idName);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** Clicks position n of a RecyclerView or an AdapterView. */
    public void item(String idName, int n) {
        View list = view(idName);
        if (list instanceof RecyclerView) {
            row(idName, n).performClick();
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(adapterView.getChildAt(n), n, adapterView.getItemIdAtPosition(n));
        }
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** Measures and lays the view out again at its current size, as a frame would. */
    public static void layout(View view) {
        View root = view.getRootView();
        int w = root.getWidth() > 0 ? root.getWidth() : root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getHeight() > 0 ? root.getHeight() : root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    /** What the view's Glide request loads (a URL for the app's pictures), or null when it has none. */
    public static Object glideModel(View view) {
        Object request = view.getTag();
        if (request == null) {
            return null;
        }
        try {
            Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(request);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (((TextView) view).getHint() != null) {
                out.add("[" + ((TextView) view).getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The number of items a RecyclerView's adapter holds. */
    public int count(String listId) {
        return this.<RecyclerView>view(listId).getAdapter().getItemCount();
    }

    /** The view of item n of a RecyclerView, scrolled to and laid out. */
    public View row(String listId, int n) {
        RecyclerView rv = view(listId);
        rv.scrollToPosition(n);
        layout(rv);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(n);
        if (holder == null) {
            throw new AssertionError(listId + " shows no item " + n);
        }
        return holder.itemView;
    }

    /** Clicks the view childId inside item n of a RecyclerView. */
    public void tapIn(String listId, int n, String childId) {
        if (!row(listId, n).findViewById(id(childId)).performClick()) {
            throw new AssertionError(childId + " of item " + n + " is not clickable");
        }
        settle();
    }

    /** Puts a finger down on, moves it over or lifts it from the view, or the top window when it is null, at (x, y). */
    public void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        if (view != null) {
            view.dispatchTouchEvent(event);
        } else if (dialog() != null) {
            dialog().dispatchTouchEvent(event);
        } else {
            top().dispatchTouchEvent(event);
        }
        event.recycle();
    }

    /** A tap on the top window at fractions of its width and height. */
    public void tapAt(float x, float y) {
        View window = window();
        touch(null, MotionEvent.ACTION_DOWN, x * window.getWidth(), y * window.getHeight());
        touch(null, MotionEvent.ACTION_UP, x * window.getWidth(), y * window.getHeight());
        settle();
    }

    /** A long press on the top window at fractions of its size: the finger stays down for a second. */
    public void press(float x, float y) {
        View window = window();
        touch(null, MotionEvent.ACTION_DOWN, x * window.getWidth(), y * window.getHeight());
        pass(1000);
        touch(null, MotionEvent.ACTION_UP, x * window.getWidth(), y * window.getHeight());
        settle();
    }

    /** A finger drawn across the top window between two points at fractions of its size, then an animation's time. */
    public void drag(float x1, float y1, float x2, float y2) {
        float w = window().getWidth(), h = window().getHeight();
        touch(null, MotionEvent.ACTION_DOWN, x1 * w, y1 * h);
        for (int i = 1; i <= 5; i++) {
            touch(null, MotionEvent.ACTION_MOVE, (x1 + (x2 - x1) * i / 5) * w, (y1 + (y2 - y1) * i / 5) * h);
        }
        touch(null, MotionEvent.ACTION_UP, x2 * w, y2 * h);
        pass(1000);
    }

    /** Drags item n of a RecyclerView leftwards with a finger (as to open a swipe menu), then lets the animation run. */
    public void swipeLeft(String listId, int n) {
        View item = row(listId, n);
        RecyclerView rv = view(listId);
        float y = item.getTop() + item.getHeight() / 2f, x = rv.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i * 50, actions[i], x - Math.min(i, 4) * rv.getWidth() / 8f, y, 0);
            rv.dispatchTouchEvent(event);
            event.recycle();
        }
        pass(500);
    }

    /** The system recreates the top activity (a configuration change, or memory pressure while another app is in front): its state is saved and a new one made from it. */
    public void recreate() {
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).controller;
        Activity old = controller.get();
        controller.recreate();
        if (externalCaller == old) externalCaller = controller.get();
        settle();
    }

    /**
     * Scrolls a list from its top to its last item, as the user does to load more, and runs what that posts until a
     * call goes out; its answer is left waiting on the main looper (settle handles it), as when the user acts again first.
     */
    public void scrollToEnd(String listId) {
        RecyclerView rv = view(listId);
        rv.scrollToPosition(0);
        layout(rv);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        layout(rv);
        while (runningCalls() == 0 && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        long end = System.currentTimeMillis() + 20000;
        while (runningCalls() > 0 && System.currentTimeMillis() < end) {
            SystemClock.sleep(0);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
