/*
 * Embeds an IjkMediaPlayer in a data-bound layout with a surface, a title, a seek bar and top and
 * bottom control bars, and drives playback through an integer state shared with the layout. Clicks
 * from the layout arrive in onClick by index, where index 1 moves the state from idle to preparing
 * and then between playing and paused, while the player's callbacks set playing, completed or
 * buffering. A timer posts to the main thread every 100 ms to refresh the seek bar and time text
 * and to hide the bars after three idle seconds. Size and orientation changes resize the surface
 * to fit the view's width, and the host must forward onPause, onResume and onDestroy.
 */
package com.jr.bookstore.pub;

import android.content.Context;
import android.content.res.Configuration;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jr.bookstore.R;
import com.jr.bookstore.databinding.VideoViewBinding;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoView extends FrameLayout implements com.jr.bookstore.pub.OnClickListener {

    private VideoViewBinding binding;
    private IjkMediaPlayer mediaPlayer;
    /**
     * Playback state read by the layout and by onClick: 0 idle, 1 preparing, 2 completed, 3
     * playing, 4 paused by the user, 5 buffering or seeking.
     */
    private ObservableInt state;
    /**
     * Starts true and is updated only in onConfigurationChanged; it drives the root height, the
     * surface fitting and which listener call the back and fullscreen clicks make.
     */
    private ObservableBoolean portrait;
    private String videoPath;
    /**
     * True while the user drags the seek bar, so the timer neither overwrites the thumb position
     * nor hides the bars mid-drag.
     */
    private boolean seekBarTracking;
    private VideoViewListener videoViewListener;
    private Timer timer;
    /**
     * Wall-clock time of the last interaction; the timer hides the bars once more than 3000 ms
     * have passed since it.
     */
    private long lastShowingTime;
    /**
     * Guards changeBarState so a tap during a show or hide animation is ignored; only the top
     * bar's animation clears it.
     */
    private boolean animationRunning;
    /**
     * Video dimensions last applied by setVideoSize, compared with the player's in checkSize to
     * skip needless resizes.
     */
    private int videoWidth;
    private int videoHeight;

    public VideoView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(@NonNull Context context) {
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.video_view, this, true);
        binding.setState(state = new ObservableInt(0));
        binding.setPortrait(portrait = new ObservableBoolean(true));
        binding.setOnClickListener(this);
        binding.seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mediaPlayer = new IjkMediaPlayer();
        binding.surfaceView.getHolder().addCallback(surfaceHolderCallback);
        binding.surfaceView.setOnClickListener(v -> changeBarState());
        // On prepare, the seek bar is set up in whole seconds: a duration of 125400 ms gives a max
        // of 125, matching the progress set by the timer and the seekTo in onStopTrackingTouch.
        mediaPlayer.setOnPreparedListener(iMediaPlayer -> {
            Log.d("VideoView", "prepared");
            checkSize(false);
            binding.endTimeTv.setText(Tools.longToTime(mediaPlayer.getDuration()));
            binding.seekBar.setMax((int) (mediaPlayer.getDuration() / 1000));
            state.set(3);
        });
        mediaPlayer.setOnCompletionListener(iMediaPlayer -> {
            Log.d("VideoView", "completed");
            state.set(2);
        });
        mediaPlayer.setOnErrorListener((iMediaPlayer, what, extra) -> {
            Log.d("VideoView", "error," + what + "-" + extra);
            Toast.makeText(context, "视频加载错误：" + what + "-" + extra, Toast.LENGTH_SHORT).show();
            return false;
        });
        mediaPlayer.setOnInfoListener((iMediaPlayer, what, extra) -> {
            Log.d("VideoView", "info," + what + "-" + extra);
            // 701 and 702 are the standard buffering start and end info codes, so buffering shows
            // as state 5 and returns to playing; 10008 also sets playing.
            if (what == 10008) state.set(3);
            else if (what == 701) state.set(5);
            else if (what == 702) state.set(3);
            return false;
        });
        mediaPlayer.setOnSeekCompleteListener(iMediaPlayer -> {
            Log.d("VideoView", "seek completed");
        });
        mediaPlayer.setOnVideoSizeChangedListener((iMediaPlayer, width, height, sarNum, sarDen) -> {
            Log.d("VideoView", "video size changed," + width + "-" + height + "-" + sarNum + "-" + sarDen);
            checkSize(false);
        });
        // Periodically refresh progress and auto-hide the control bars on the main thread
        timer = new Timer();
        // The first tick comes after 1000 ms, then one every 100 ms; the timer thread only posts,
        // so timerChecker always touches views on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> timerChecker());
            }
        }, 1000, 100);
    }

    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) binding.setTitle(title);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoViewListener(VideoViewListener videoViewListener) {
        this.videoViewListener = videoViewListener;
    }

    public void onPause() {
        // This only acts in state 3 or 5 (buffering or seeking), so a video the user paused
        // (state 4) stays paused after onResume.
        if (mediaPlayer != null && (state.get() == 3 || state.get() == 5) && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    public void onResume() {
        // Restarts only what onPause stopped; state 4 is left paused and state 2 left completed.
        if (mediaPlayer != null && (state.get() == 3 || state.get() == 5) && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    public void onDestroy() {
        // The timer is stopped before the player is released so no later tick queries the released
        // player.
        timer.cancel();
        timer.purge();
        mediaPlayer.release();
    }

    /**
     * Runs on each timer tick. The time text is always refreshed, but the seek bar only when the
     * user isn't dragging it, and while dragging the hide countdown keeps being reset.
     */
    private void timerChecker() {
        if (mediaPlayer != null) {
            long curPosition = mediaPlayer.getCurrentPosition();
            if (!seekBarTracking) binding.seekBar.setProgress((int) (curPosition / 1000));
            binding.curTimeTv.setText(Tools.longToTime(curPosition));
        }
        long curTime = System.currentTimeMillis();
        if (seekBarTracking) lastShowingTime = curTime;
        else if (binding.topLo.getVisibility() == VISIBLE && curTime - lastShowingTime > 3000) changeBarState();
    }

    private void changeBarState() {
        // Hiding slides the top bar up and the bottom bar down by their own heights, then marks
        // both GONE when the top animation ends; showing makes them VISIBLE first and slides them
        // back, undoing the same offsets.
        if (animationRunning) return;
        animationRunning = true;
        if (binding.topLo.getVisibility() == VISIBLE) {
            binding.topLo.animate().withEndAction(() -> {
                animationRunning = false;
                binding.topLo.setVisibility(GONE);
                binding.bottomLo.setVisibility(GONE);
            }).translationYBy(-binding.topLo.getHeight());
            binding.bottomLo.animate().translationYBy(binding.bottomLo.getHeight());
        } else {
            // Showing restarts the three-second auto-hide countdown.
            lastShowingTime = System.currentTimeMillis();
            binding.topLo.setVisibility(VISIBLE);
            binding.bottomLo.setVisibility(VISIBLE);
            binding.topLo.animate().withEndAction(() -> animationRunning = false).translationYBy(binding.topLo.getHeight());
            binding.bottomLo.animate().translationYBy(-binding.bottomLo.getHeight());
        }
    }

    /**
     * Orientation changes always resize; otherwise the surface is only resized when the player
     * reports dimensions that differ from the cached ones.
     */
    private void checkSize(boolean orientationChanged) {
        if (orientationChanged || videoWidth != mediaPlayer.getVideoWidth() || videoHeight != mediaPlayer.getVideoHeight()) {
            if (orientationChanged) {
                ViewGroup.LayoutParams lp = binding.getRoot().getLayoutParams();
                // The root height must change first, so setVideoSize runs from a one-shot layout
                // listener that removes itself once the new width is laid out.
                lp.height = portrait.get() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
                binding.getRoot().requestLayout();
                binding.getRoot().addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        binding.getRoot().removeOnLayoutChangeListener(this);
                        setVideoSize();
                    }
                });
            } else {
                setVideoSize();
            }
        }
    }

    /**
     * Fits the surface to the root's width and keeps the aspect ratio. Portrait: 1920x1080 video
     * at width 1080 gives height 1080/1920*1080 = 607.5, so 607 x 1080. Landscape: width 2340
     * gives 1316.25, over a 1080 frame, so the height is capped at 1080 and the width becomes
     * 1920/1080*1080 = 1920.
     */
    private void setVideoSize() {
        int screenW = binding.getRoot().getWidth();
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        // The visible frame's bottom edge serves as the available height, used to cap the
        // landscape fit.
        int screenH = rect.bottom;
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        if (videoWidth != 0 && videoHeight != 0) {
            float height = videoHeight * 1.0f / videoWidth * screenW;
            ViewGroup.LayoutParams lp = binding.surfaceView.getLayoutParams();
            if (!portrait.get() && height > screenH) {
                lp.height = screenH;
                lp.width = (int) (videoWidth * 1.0f / videoHeight * screenH);
            } else {
                lp.height = (int) height;
                lp.width = screenW;
            }
            binding.surfaceView.requestLayout();
        } else {
            ViewGroup.LayoutParams lp = binding.getRoot().getLayoutParams();
            if (portrait.get()) screenH = getResources().getDimensionPixelOffset(R.dimen.dp200);
            lp.height = screenH;
            binding.getRoot().requestLayout();
        }
    }

    @BindingAdapter(value = "videoTitle")
    public static void bindVideoTitle(VideoView videoView, String videoTitle) {
        videoView.binding.setTitle(videoTitle);
    }

    @BindingAdapter(value = "videoPath")
    public static void bindVideoPath(VideoView videoView, String videoPath) {
        videoView.videoPath = videoPath;
    }

    @BindingAdapter(value = "videoViewListener")
    public static void bindVideoViewListener(VideoView videoView, VideoViewListener videoViewListener) {
        videoView.videoViewListener = videoViewListener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // portrait is updated before checkSize so the new root height and fit use the new
        // orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) portrait.set(false);
        else portrait.set(true);
        super.onConfigurationChanged(newConfig);
        checkSize(true);
    }

    @Override
    public void onClick(int index) {
        // Any click restarts the auto-hide countdown.
        lastShowingTime = System.currentTimeMillis();
        switch (index) {
            case 0:
                // Index 0 leaves fullscreen via onFullScreen(false) in landscape, and calls onBack
                // in portrait.
                if (videoViewListener != null) {
                    if (!portrait.get()) videoViewListener.onFullScreen(false);
                    else videoViewListener.onBack();
                }
                break;
            case 1:
                // Clicks in state 1 (preparing) and 5 (buffering or seeking) are ignored.
                switch (state.get()) {
                    case 0:
                        // If setDataSource throws, the state stays 0, so the next click tries
                        // again.
                        if (!TextUtils.isEmpty(videoPath)) {
                            try {
                                mediaPlayer.setDataSource(videoPath);
                                mediaPlayer.prepareAsync();
                                state.set(1);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 2:
                        if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                        state.set(3);
                        break;
                    case 3:
                        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                        state.set(4);
                        break;
                    case 4:
                        if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                        state.set(3);
                        break;
                }
                break;
            case 2:
                // Index 2 passes the current orientation, so the listener gets true when asked to
                // enter fullscreen from portrait.
                if (videoViewListener != null) videoViewListener.onFullScreen(portrait.get());
                break;
        }
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBarTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag is only applied while the player is playing; otherwise nothing seeks, and the
            // next timer tick moves the thumb back to the current position.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                state.set(5);
                // Progress is in seconds, so 30 becomes a seek to 30000 ms; state 5 holds until an
                // info callback sets it back to playing.
                mediaPlayer.seekTo(seekBar.getProgress() * 1000L);
            }
            seekBarTracking = false;
        }
    };

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The player renders only once the surface exists, so the display is attached here
            // rather than in init.
            mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {}
    };

    /**
     * Implemented by the host to handle fullscreen and back requests from the control bar;
     * onFullScreen receives the orientation at the time of the click.
     */
    public interface VideoViewListener {
        void onFullScreen(boolean portrait);
        void onBack();
    }
}
