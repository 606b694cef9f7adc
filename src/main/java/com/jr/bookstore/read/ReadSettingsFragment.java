/*
 * Builds the reader's settings overlay: a top bar and a bottom panel that slide in and out over
 * the page. onCreateView wires every control, seeds its state from the Settings singleton, and
 * posts a slide that pushes both bars off-screen once their heights are known. The page-style and
 * screen-on buttons write to Settings directly. Chapter navigation, night mode, progress,
 * brightness, text size and background color are reported through ReadSettingsListener instead.
 * The host calls changeShowState to toggle the bars, isShown to query them, and setPosition to
 * move the progress bar; setPosition needs onCreateView to have run first.
 */
package com.jr.bookstore.read;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jr.bookstore.R;

public class ReadSettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Callback the host supplies through newInstance; every event the panel does not store in
     * Settings itself goes out through these methods.
     */
    interface ReadSettingsListener {
        void onOptionClick(Type type);
        void onProgressSet(float progress);
        void onBrightnessChange(float brightness);
        void onSystemBrightnessChecked(boolean checked);
        void onTextSizeChange(int textSize);
        void onBgColorSelect(int color);

        // 点击选项icon的类型
        enum Type {
            BACK,               // 返回
            PRE_CHAPTER,        // 上一章
            NEXT_CHAPTER,       // 下一章
            NIGHT_MODE,         // 夜间模式
            CONTENTS            // 章节目录
        }
    }

    public static final int DEFAULT_TEXT_SIZE = 16;

    /**
     * Allowed text sizes in ascending order; curTextSizeIndex points into this array, and the plus
     * and minus buttons step it by one, never past either end.
     */
    private final int[] TEXT_SIZE_ARRAY = {14, DEFAULT_TEXT_SIZE, 18, 20, 22, 24, 26};
    private int curTextSizeIndex;
    /**
     * Set while a show/hide slide is in progress, so changeShowState ignores toggles until the top
     * bar's animation ends.
     */
    private boolean animationRunning;
    /**
     * True when the bars are on screen; it is false after onCreateView because the posted slides
     * move both bars off-screen.
     */
    private boolean shown;

    private View topLo;
    private View bottomLo;

    private Button minusBtn;
    private Button plusBtn;

    private Button nightModeBtn;

    private View.OnClickListener pageStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selects exactly the clicked button and stores the page style at the same index in
            // pageStyleArray, so both arrays must stay in the same order.
            for (byte i = 0; i < animationBtnArray.length; i++) {
                Button button = animationBtnArray[i];
                if (v.getId() == button.getId()) {
                    // 设置翻页模式
                    Settings.getInstance().setPageStyle(getActivity(), pageStyleArray[i]);
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
            }
        }
    };

    /**
     * Parallel to animationBtnArray: entry i is the style stored when button i is clicked and is
     * compared with getPageStyle to preselect it.
     */
    private byte[] pageStyleArray = {
            Settings.PAGE_STYLE_NONE,
            Settings.PAGE_STYLE_SLIDE,
            Settings.PAGE_STYLE_TRANSLATION,
            Settings.PAGE_STYLE_TURN,
            Settings.PAGE_STYLE_CLIP
    };

    private Button[] animationBtnArray;

    private View.OnClickListener screenOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (byte i = 0; i < screenBtnArray.length; i++) {
                Button button = screenBtnArray[i];
                if (v.getId() == button.getId()) {
                    // 设置屏幕常亮时间
                    Settings.getInstance().setScreenOnTime(getActivity(), screenOnTime[i]);
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
            }
        }
    };

    /**
     * Parallel to screenBtnArray: entry i is passed to setScreenOnTime and compared with
     * getScreenOnTime to preselect button i.
     */
    private int[] screenOnTime = {-1, 60, 180, 300, 600};
    private Button[] screenBtnArray;

    /**
     * Resolved colors of the five swatches, parallel to bgColorIbArray; the stored background
     * color is matched against these to find the highlighted swatch.
     */
    private int[] bgColorArray;

    private ImageButton[] bgColorIbArray;

    private ReadSettingsListener readSettingsListener;

    /**
     * The listener is kept in a plain field rather than the arguments Bundle and may be null; each
     * callback site checks for that, and selectBgColor is only asked to notify from onClick after
     * its own null check.
     */
    public static ReadSettingsFragment newInstance(ReadSettingsListener readSettingsListener) {
        ReadSettingsFragment fragment = new ReadSettingsFragment();
        fragment.readSettingsListener = readSettingsListener;
        return fragment;
    }

    private SeekBar progressBar;
    private TextView progressTv;
    private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows the position as a percentage of max; with max 10000, progress 2500 gives
            // 2500*100/10000 = 25.0, shown as 25.0%.
            progressTv.setText(String.valueOf(progress * 100.f / seekBar.getMax()) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            progressTv.setText(String.valueOf(seekBar.getProgress() * 100.f / seekBar.getMax()) + "%");
            if (progressTv.getVisibility() == View.GONE) {
                progressTv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The tip is hidden and the listener is told only when the drag ends, as a fraction
            // from 0 to 1 (2500/10000 = 0.25), so intermediate positions during the drag are never
            // reported.
            progressTv.setVisibility(View.GONE);
            if (readSettingsListener != null) {
                readSettingsListener.onProgressSet(seekBar.getProgress() * 1.f / seekBar.getMax());
            }
        }
    };

    /**
     * Only the final position is reported; progress runs 0..255 and is divided by 255, so 128
     * becomes about 0.502.
     */
    private SeekBar.OnSeekBarChangeListener lightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (readSettingsListener != null) {
                readSettingsListener.onBrightnessChange(seekBar.getProgress() / 255.f);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zzz_fragment_read_settings, container, false);

        topLo = v.findViewById(R.id.lo_top);
        bottomLo = v.findViewById(R.id.lo_bottom);

        v.findViewById(R.id.btn_back).setOnClickListener(this);

        animationBtnArray = new Button[] {
                v.findViewById(R.id.b_settings_0_0),
                v.findViewById(R.id.b_settings_0_1),
                v.findViewById(R.id.b_settings_0_2),
                v.findViewById(R.id.b_settings_0_3),
                v.findViewById(R.id.b_settings_0_4)
        };
        for (Button button : animationBtnArray) {
            button.setOnClickListener(pageStyleClickListener);
        }

        screenBtnArray = new Button[] {
                v.findViewById(R.id.b_settings_1_0),
                v.findViewById(R.id.b_settings_1_1),
                v.findViewById(R.id.b_settings_1_2),
                v.findViewById(R.id.b_settings_1_3),
                v.findViewById(R.id.b_settings_1_4)
        };
        for (Button button : screenBtnArray) {
            button.setOnClickListener(screenOnClickListener);
        }

        // Preselects the button whose value equals the current setting; if none matches, no button
        // appears selected.
        for (byte i = 0; i < animationBtnArray.length; i++) {
            animationBtnArray[i].setSelected(Settings.getInstance().getPageStyle() == pageStyleArray[i]);
        }
        for (byte i = 0; i < screenBtnArray.length; i++) {
            screenBtnArray[i].setSelected(Settings.getInstance().getScreenOnTime() == screenOnTime[i]);
        }

        v.findViewById(R.id.b_pre_chapter).setOnClickListener(this);
        v.findViewById(R.id.b_next_chapter).setOnClickListener(this);

        nightModeBtn = v.findViewById(R.id.b_night_mode);
        nightModeBtn.setOnClickListener(this);
        nightModeBtn.setSelected(Settings.getInstance().isNightMode());
        // The label follows the selected state, which mirrors Settings.isNightMode here and is
        // then flipped locally on each click.
        nightModeBtn.setText(getString(nightModeBtn.isSelected() ? R.string.action_read_options_4_u : R.string.action_read_options_4));

        v.findViewById(R.id.b_contents).setOnClickListener(this);

        progressBar = v.findViewById(R.id.sb_progress);
        // A max of 10000 gives setPosition and the percentage tip a resolution of 0.01 percent.
        progressBar.setMax(10000);
        progressBar.setOnSeekBarChangeListener(progressListener);
        progressTv = v.findViewById(R.id.tv_progress_tip);

        SeekBar lightnessBar = v.findViewById(R.id.sb_brightness);
        lightnessBar.setMax(255);
        // Stored brightness is a fraction scaled to 0..255 and truncated, so 0.5 gives 127.
        lightnessBar.setProgress((int)(Settings.getInstance().getBrightness() * 255));
        lightnessBar.setOnSeekBarChangeListener(lightnessListener);

        CheckBox systemLightnessCb = v.findViewById(R.id.cb_brightness_system);
        systemLightnessCb.setChecked(Settings.getInstance().isSystemBrightness());
        // The listener is attached after setChecked, so seeding the box from Settings does not
        // fire onCheckedChanged.
        systemLightnessCb.setOnCheckedChangeListener(this);

        plusBtn = v.findViewById(R.id.b_text_size_add);
        plusBtn.setOnClickListener(this);

        minusBtn = v.findViewById(R.id.b_text_size_minus);
        minusBtn.setOnClickListener(this);

        bgColorArray = new int[] {
                ContextCompat.getColor(getActivity(), R.color.read_bg_0),
                ContextCompat.getColor(getActivity(), R.color.read_bg_1),
                ContextCompat.getColor(getActivity(), R.color.read_bg_2),
                ContextCompat.getColor(getActivity(), R.color.read_bg_3),
                ContextCompat.getColor(getActivity(), R.color.read_bg_4)
        };
        bgColorIbArray = new ImageButton[] {
                v.findViewById(R.id.ib_read_bg_color_0),
                v.findViewById(R.id.ib_read_bg_color_1),
                v.findViewById(R.id.ib_read_bg_color_2),
                v.findViewById(R.id.ib_read_bg_color_3),
                v.findViewById(R.id.ib_read_bg_color_4)
        };
        for (ImageButton ib : bgColorIbArray) {
            ib.setOnClickListener(this);
        }
        // Highlights the swatch matching the stored color without notifying the listener; if no
        // color matches, this loop highlights nothing.
        for (int i = 0; i < bgColorArray.length; i++) {
            if (Settings.getInstance().getBgColor() == bgColorArray[i]) {
                selectBgColor(i, false);
                break;
            }
        }

        // If the stored size is not in TEXT_SIZE_ARRAY, the index keeps its prior value, which is
        // 0 (size 14) on a new fragment.
        for (int i = 0; i < TEXT_SIZE_ARRAY.length; i++) {
            if (Settings.getInstance().getTextSize() == TEXT_SIZE_ARRAY[i]) {
                curTextSizeIndex = i;
                break;
            }
        }
        // White marks a button that can still step, gray one at the end of the range.
        plusBtn.setTextColor(curTextSizeIndex < TEXT_SIZE_ARRAY.length - 1 ? Color.WHITE : Color.GRAY);
        minusBtn.setTextColor(curTextSizeIndex > 0 ? Color.WHITE : Color.GRAY);

        // post defers the slide until after layout so getHeight returns the real height; the top
        // bar moves up by its own height, and its alpha is set to 1 only after the slide ends.
        topLo.post(() -> {
            shown = false;
            topLo.animate().withEndAction(() -> topLo.setAlpha(1)).translationYBy(-topLo.getHeight());
        });
        bottomLo.post(() -> {
            shown = false;
            bottomLo.animate().withEndAction(() -> bottomLo.setAlpha(1)).translationYBy(bottomLo.getHeight());
        });

        // Clicks on the bars reach onClick, where their ids match no case, so they are consumed
        // without effect.
        topLo.setOnClickListener(this);
        bottomLo.setOnClickListener(this);

        return v;
    }

    public void setPosition(double position) {
        // position is a fraction of the whole; 0.25 with max 10000 sets progress 2500. SeekBar
        // also calls onProgressChanged here, so the tip text is updated even while it is hidden.
        progressBar.setProgress((int)(progressBar.getMax() * position));
    }

    public boolean isShown() {
        return shown;
    }

    public void changeShowState() {
        // Toggles are dropped while a slide runs; only the top bar's end action clears the flag.
        if (!animationRunning) {
            animationRunning = true;

            // shown is flipped first, so showing moves the top bar down and the bottom bar up by
            // their heights, reversing the slides from onCreateView; translationYBy makes each
            // toggle relative to the current offset.
            shown = !shown;
            topLo.animate().withEndAction(() -> animationRunning = false).translationYBy((shown ? 1 : -1) * topLo.getHeight());
            bottomLo.animate().translationYBy((shown ? -1 : 1) * bottomLo.getHeight());
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener every click here is ignored, including swatches and text-size steps;
        // the page-style and screen buttons use their own listeners and still work.
        if (readSettingsListener == null) {
            return;
        }

        // Swatches are checked first because their ids are not covered by the switches below.
        for (int i = 0; i < bgColorIbArray.length; i++) {
            if (v.getId() == bgColorIbArray[i].getId()) {
                selectBgColor(i, true);
                return;
            }
        }

        switch (v.getId()) {
            case R.id.b_text_size_add:
                // The index moves before the lookup, so from index 1 (16) a plus click reports 18;
                // at the last index nothing is reported, but the colors are still refreshed.
                if (curTextSizeIndex < TEXT_SIZE_ARRAY.length - 1) {
                    readSettingsListener.onTextSizeChange(TEXT_SIZE_ARRAY[++curTextSizeIndex]);
                }
                plusBtn.setTextColor(curTextSizeIndex < TEXT_SIZE_ARRAY.length - 1 ? Color.WHITE : Color.GRAY);
                minusBtn.setTextColor(curTextSizeIndex > 0 ? Color.WHITE : Color.GRAY);
                return;

            case R.id.b_text_size_minus:
                if (curTextSizeIndex > 0) {
                    readSettingsListener.onTextSizeChange(TEXT_SIZE_ARRAY[--curTextSizeIndex]);
                }
                plusBtn.setTextColor(curTextSizeIndex < TEXT_SIZE_ARRAY.length - 1 ? Color.WHITE : Color.GRAY);
                minusBtn.setTextColor(curTextSizeIndex > 0 ? Color.WHITE : Color.GRAY);
                return;
        }

        ReadSettingsListener.Type type = null;
        switch (v.getId()) {
            case R.id.btn_back: {
                type = ReadSettingsListener.Type.BACK;
            } break;

            case R.id.b_pre_chapter: {
                type = ReadSettingsListener.Type.PRE_CHAPTER;
            } break;

            case R.id.b_next_chapter: {
                type = ReadSettingsListener.Type.NEXT_CHAPTER;
            } break;

            case R.id.b_night_mode: {
                type = ReadSettingsListener.Type.NIGHT_MODE;
                // The button state flips before the listener is told, so it shows the new mode
                // even though Settings is not written here.
                nightModeBtn.setSelected(!nightModeBtn.isSelected());
                nightModeBtn.setText(getString(nightModeBtn.isSelected() ? R.string.action_read_options_4_u : R.string.action_read_options_4));
            } break;

            case R.id.b_contents: {
                type = ReadSettingsListener.Type.CONTENTS;
            } break;
        }

        // type stays null for ids with no case, such as the two bars, and then no callback is
        // made.
        if (type != null) {
            readSettingsListener.onOptionClick(type);
        }
    }

    /**
     * notifyListener chooses whether to tell the listener. index must be within bgColorArray, and one
     * drawable highlights the chosen swatch while all others are cleared.
     */
    private void selectBgColor(int index, boolean notifyListener) {
        for (int i = 0; i < bgColorIbArray.length; i++) {
            if (i == index) {
                bgColorIbArray[i].setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.zzzz_c_solid_read_bg));
            } else {
                bgColorIbArray[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Only clicks notify; the call from onCreateView passes false so that restoring the
        // highlight does not report a change.
        if (notifyListener) {
            readSettingsListener.onBgColorSelect(bgColorArray[index]);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Fires only for later changes, because the listener is attached after the initial
        // setChecked.
        if (readSettingsListener != null) {
            readSettingsListener.onSystemBrightnessChecked(checked);
        }
    }
}
