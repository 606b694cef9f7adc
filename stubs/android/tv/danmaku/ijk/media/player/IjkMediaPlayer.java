// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player, not served here): player stand-in that
// hands on to android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Plays a video through android.media.MediaPlayer and passes its events on to the listeners. After release the
 * getters answer 0 and false, as there is nothing playing.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    /** Info code: the first frame after a seek is shown. */
    private static final int MEDIA_INFO_VIDEO_SEEK_RENDERING_START = 10008;

    private final MediaPlayer mPlayer = new MediaPlayer();
    private boolean mReleased;
    private OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;

    public IjkMediaPlayer() {
        // As ijkplayer's option start-on-prepared (on by default), playing starts once the player is prepared.
        mPlayer.setOnPreparedListener(mp -> {
            mp.start();
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(this);
        });
        // MediaPlayer tells the end of a seek only as seek complete; an IjkMediaPlayer also tells it as info.
        mPlayer.setOnSeekCompleteListener(mp -> {
            if (mOnInfoListener != null) mOnInfoListener.onInfo(this, MEDIA_INFO_VIDEO_SEEK_RENDERING_START, 0);
            if (mOnSeekCompleteListener != null) mOnSeekCompleteListener.onSeekComplete(this);
        });
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void seekTo(long msec) {
        mPlayer.seekTo((int) msec);
    }

    public void release() {
        mReleased = true;
        mPlayer.release();
    }

    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    public boolean isPlaying() {
        return !mReleased && mPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mReleased ? 0 : mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mReleased ? 0 : mPlayer.getDuration();
    }

    public int getVideoWidth() {
        return mReleased ? 0 : mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mReleased ? 0 : mPlayer.getVideoHeight();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mPlayer.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
        mPlayer.setOnInfoListener(listener == null ? null : (mp, what, extra) -> listener.onInfo(this, what, extra));
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /** MediaPlayer gives no sample aspect ratio: pixels count as square (1:1). */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener == null ? null
                : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height, 1, 1));
    }
}
