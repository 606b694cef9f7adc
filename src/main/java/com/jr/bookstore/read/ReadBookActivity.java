/*
 * Hosts the reading screen. It checks the ReadParams passed in the intent, loads the stored
 * reading settings, attaches the settings panel, and then asks the server whether the product was
 * bought before it creates the reading fragment with that purchase flag. The activity listens to
 * both fragments. Page changes and progress jumps are saved to the local database only for bought
 * books. Settings callbacks update the shared Settings instance and pass visual changes on to the
 * reading fragment or the window. Showing the panel drops the fullscreen flag, and a one-second
 * timer releases keep-screen-on after the configured idle time.
 */
package com.jr.bookstore.read;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.book.ContentsActivity;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.ReadParams;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.DBHelper;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ReadBookActivity extends BaseActivity implements ReadBookFragment.OnReadListener, ReadSettingsFragment.ReadSettingsListener {

    /**
     * Intent extra key under which callers pass the ReadParams parcelable; the same key is used
     * when sending the params on to ContentsActivity.
     */
    public static final String EXTRA_PARCELABLE_READ_PARAMS = "readParams";
    /**
     * Request code that onActivityResult matches to recognise the reply from the contents screen.
     */
    private static final int REQUEST_CONTENTS = 77;

    private ReadParams readParams;
    /**
     * Stays null until the purchase check succeeds, because it is only created in that response
     * callback.
     */
    private ReadBookFragment readBookFragment;
    private ReadSettingsFragment readSettingsFragment;
    private DBHelper dbHelper;

    /**
     * Created by the first resetScreenOnTime call that finds a non-zero screen-on time, and
     * cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Counts timer ticks since the last touch or resume; the timer thread and the UI thread both
     * write it, hence the atomic type.
     */
    private final AtomicInteger screenOnTime = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored from a saved state: both are made afresh below, and a restored
        // reading fragment would have no dbHelper or listener (see ReadBookFragment.newInstance).
        super.onCreate(null);
        setContentView(R.layout.zzz_activity_read_book);

        readParams = getIntent().getParcelableExtra(EXTRA_PARCELABLE_READ_PARAMS);
        // Both id and proId must be non-empty; otherwise a dialog whose OK finishes the activity
        // is shown and none of the fields below are set.
        if (readParams == null || TextUtils.isEmpty(readParams.getId()) || TextUtils.isEmpty(readParams.getProId())) {
            new AlertDialog.Builder(this).setMessage("图书参数错误")
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .show();
            return;
        }

        dbHelper = new DBHelper(this);

        // loadLocal must run before the getters below so they return the stored values.
        Settings.getInstance().loadLocal(this);
        // A stored text size of 0 counts as unset, so the first run gets the default size.
        if (Settings.getInstance().getTextSize() == 0) {
            Settings.getInstance().setTextSize(this, ReadSettingsFragment.DEFAULT_TEXT_SIZE);
        }
        readSettingsFragment = ReadSettingsFragment.newInstance(this);
        getFragmentManager().beginTransaction()
                .replace(R.id.layout_fragment_options_container, readSettingsFragment)
                .commit();
        // A screenBrightness of BRIGHTNESS_OVERRIDE_NONE makes the window follow the system
        // brightness instead of its own override.
        setBrightness(Settings.getInstance().isSystemBrightness() ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Settings.getInstance().getBrightness());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The reading fragment is attached only when this check answers, so until then only the
        // settings panel exists.
        checkPurchaseState();
    }

    private void checkPurchaseState() {
        RetrofitHelper.create(PersonalResourceRequest.class)
                .isBought(new RequestEntity.Builder()
                        .setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken())
                        .setProId(readParams.getProId())
                        .setType(readParams.getType())
                        .build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                        // Status 1 marks the product as bought; any other value leaves it
                        // unbought, which stops onPageChange and onProgressSet from saving
                        // progress.
                        readParams.setPurchased(responseEntity.getData(Other.class).getStatus() == 1);
                        // The new fragment receives readParams with the purchase flag just set,
                        // along with the database helper and this activity as its listener.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.layout_fragment_read_container,
                                        readBookFragment = ReadBookFragment.newInstance(dbHelper, readParams, ReadBookActivity.this))
                                .commit();
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        // A failed purchase check shows the server message and closes the reader.
                        Toast.makeText(ReadBookActivity.this, msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    // 屏幕常亮
    private void resetScreenOnTime(){
        // Each call restarts the idle count from zero, so every touch or resume keeps the screen
        // on a while longer.
        screenOnTime.set(0);
        // A screen-on time of 0 leaves the keep-screen-on flag untouched and starts no timer.
        if (Settings.getInstance().getScreenOnTime() == 0) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // At most one timer exists per activity; later calls only zero the counter.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Tick k returns k-1, so with a setting of 60 the flag is first cleared on
                    // tick 62, about 62 seconds after the last reset. The window change is posted
                    // to the UI thread.
                    if (screenOnTime.getAndIncrement() > Settings.getInstance().getScreenOnTime() && Settings.getInstance().getScreenOnTime() > 0) {
                        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                    }
                }
            }, 1000, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbHelper is still null if onCreate returned early on bad parameters.
        if (dbHelper != null) {
            dbHelper.closeDb();
            dbHelper = null;
        }
        if (timer != null) {
            timer.cancel();
            // cancel stops further runs, and purge removes the cancelled task from the timer's
            // queue.
            timer.purge();
            timer = null;
        }
    }

    // 屏幕常亮
    @Override
    protected void onResume() {
        super.onResume();
        resetScreenOnTime();
    }

    // 屏幕常亮
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An activity's onTouchEvent only receives touches that no view consumed, so only those
        // restart the idle count.
        resetScreenOnTime();
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // On the bad-parameters path no settings fragment exists, so back behaves normally.
        if (readSettingsFragment == null) {
            super.onBackPressed();
            return;
        }
        // An open settings panel is closed instead of leaving the screen.
        if (readSettingsFragment.isShown()) {
            readSettingsFragment.changeShowState();
        } else {
            super.onBackPressed();
        }
        // Fullscreen is dropped while the panel shows and restored otherwise; the reading fragment
        // is then told the panel's state.
        if (readSettingsFragment.isShown()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (readBookFragment != null) {
            readBookFragment.setOnSetting(readSettingsFragment.isShown());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply carries the chapterId picked in the contents screen.
        if (requestCode == REQUEST_CONTENTS && resultCode == RESULT_OK) {
            readBookFragment.jump(data.getStringExtra("chapterId"));
        }
    }

    /***************************** ReadBookFragment.OnReadListener *****************************/
    @Override
    public void onCenterClick() {
        // A tap in the page centre toggles the panel and, with it, fullscreen.
        readSettingsFragment.changeShowState();
        if (readSettingsFragment.isShown()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        readBookFragment.setOnSetting(readSettingsFragment.isShown());
    }

    @Override
    public void onPageChange(float position) {
        if (readSettingsFragment != null) {
            readSettingsFragment.setPosition(position);
        }
        // Progress is saved only for bought books, keyed by the book id.
        if (readParams.isPurchased()) {
            dbHelper.updateOrInsertBookProgress(readParams.getId(), position);
        }
    }

    /***************************** ReadSettingsFragment.ReadSettingsListener *****************************/
    @Override
    public void onProgressSet(float progress) {
        // Moves the reader to a fraction of the whole book and saves it under the same purchase
        // rule as onPageChange.
        readBookFragment.jump(progress);
        if (readParams.isPurchased()) {
            dbHelper.updateOrInsertBookProgress(readParams.getId(), progress);
        }
    }

    @Override
    public void onOptionClick(Type type) {
        switch (type) {
            case BACK:
                // The panel is closed first so that the following onBackPressed leaves the
                // activity instead of only closing the panel.
                if (readSettingsFragment.isShown()) {
                    readSettingsFragment.changeShowState();
                }
                onBackPressed();
                break;
            case PRE_CHAPTER:
                readBookFragment.preChapter();
                break;
            case NEXT_CHAPTER:
                readBookFragment.nextChapter();
                break;
            case NIGHT_MODE:
                // Flips the stored night mode; switching it off reapplies the stored background
                // colour.
                Settings.getInstance().setNightMode(this, !Settings.getInstance().isNightMode());
                if (Settings.getInstance().isNightMode()) {
                    readBookFragment.nightMode();
                } else {
                    readBookFragment.setBgColor(Settings.getInstance().getBgColor());
                }
                break;
            case CONTENTS:
                Intent intent = new Intent(this, ContentsActivity.class);
                // setFromRead's return value is what gets sent; the chosen chapter comes back in
                // onActivityResult.
                intent.putExtra(EXTRA_PARCELABLE_READ_PARAMS, readParams.setFromRead());
                startActivityForResult(intent, REQUEST_CONTENTS);
                break;
        }
    }

    @Override
    public void onBrightnessChange(float brightness) {
        // The slider value is stored even while system brightness is on, so unchecking that option
        // later restores it.
        Settings.getInstance().setBrightness(this, brightness);
        setBrightness(Settings.getInstance().isSystemBrightness() ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness);
    }

    @Override
    public void onSystemBrightnessChecked(boolean checked) {
        Settings.getInstance().setSystemBrightness(this, checked);
        // Unchecking applies the last stored manual brightness.
        setBrightness(checked ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Settings.getInstance().getBrightness());
    }

    @Override
    public void onTextSizeChange(int textSize) {
        readBookFragment.setTextSize(textSize);
        Settings.getInstance().setTextSize(this, textSize);
    }

    @Override
    public void onBgColorSelect(int color) {
        Settings.getInstance().setBgColor(this, color);
        // The colour is always stored but only drawn outside night mode; it shows up once night
        // mode is switched off.
        if (!Settings.getInstance().isNightMode() && readBookFragment != null) {
            readBookFragment.setBgColor(color);
        }
    }

    private void setBrightness(float brightness) {
        // The attributes must be set back on the window for the new screenBrightness to take
        // effect.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

}
