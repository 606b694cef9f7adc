/*
 * Plays one video whose id arrives in EXTRA_STRING_ID, and lets the user download it after a
 * purchase check. Activity lifecycle calls are forwarded to the VideoView. Full-screen requests
 * from the VideoView switch the requested orientation, onConfigurationChanged hides the
 * portrait-only section in landscape, and back in landscape returns to portrait instead of
 * closing. The download path mirrors the image screen: sign-in check, server purchase query, then
 * a DownloadManager job into the public Movies "szs" folder under an unused name, or
 * BuyVideoActivity.
 */
package com.jr.bookstore.img_video;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.MyApplication;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.Video;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.pub.VideoView;
import com.jr.bookstore.request.ImageAndVideoRequest;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.io.File;

/**
 * 视频界面，其中包括预览和下载
 */

public class ViewVideoActivity extends BaseActivity implements View.OnClickListener, VideoView.VideoViewListener {
    public final static String EXTRA_STRING_ID = "videoId";

    /**
     * Null until getVideoDetail's response arrives; download reads it without a check, so the
     * details must have loaded before the download button is used.
     */
    private Video video;

    private VideoView videoView;
    /**
     * Shown or hidden by onConfigurationChanged according to orientation.
     */
    private View portraitLo;    // 竖屏时显示、横屏时隐藏的部分

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video);

        String id = getIntent().getStringExtra(EXTRA_STRING_ID);
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(ViewVideoActivity.this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            findViewById(R.id.btn_close).setOnClickListener(this);      // “关闭”按钮
            findViewById(R.id.btn_download).setOnClickListener(this);   // “下载”按钮

            portraitLo = findViewById(R.id.lo_portrait);
            videoView = findViewById(R.id.video_view);

            getVideoDetail(id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when onCreate did not finish early, because finishing inside onCreate skips
        // onResume and onPause.
        videoView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // videoView is null when onCreate finished on a missing id; that path still reaches
        // onDestroy.
        if (videoView != null)
            videoView.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only when the activity itself handles configuration changes, and it hides the
        // portrait section in landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {    // 横屏
            portraitLo.setVisibility(View.GONE);
        } else {                                                                        // 竖屏
            portraitLo.setVisibility(View.VISIBLE);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // This reads the orientation requested by onFullScreen, not the sensor's, so back leaves
        // full screen first and closes the screen on the next press.
        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)         // 横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:    // “关闭”按钮

                finish();

                break;
            case R.id.btn_download: // “下载”按钮

                download();

                break;
        }
    }

        /****************************************一些私有方法****************************************/

    /**
     * 通过id请求该视频的详细信息，并显示几个必要的参数。
     *
     * @param id 该视频的id
     */
    private void getVideoDetail(String id) {
        RetrofitHelper.create(ImageAndVideoRequest.class)
                .getVideoDetail(new RequestEntity.Builder().setId(id).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Video>(this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Video> responseEntity) {
                        video = responseEntity.getData(Video.class);

                        ((TextView) findViewById(R.id.tv_name)).setText(video.getName());
                        // The title and path are given to the VideoView before the listener is
                        // set, so full-screen and back events reach the activity only once details
                        // are loaded.
                        videoView.setTitle(video.getName());
                        videoView.setVideoPath(video.getVideoUrl());
                        videoView.setVideoViewListener(ViewVideoActivity.this);
                    }
                });
    }

    /**
     * 下载这个视频
     */
    private void download() {
        if (!User.getInstance().isSignedIn()) {         // 若未登录则跳转至登陆界面
            Intent intent = new Intent(ViewVideoActivity.this, LoginActivity.class);
            startActivity(intent);
        } else {
            RetrofitHelper.create(PersonalResourceRequest.class)    // 查询是否已购买该视频
                    .isBought(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setProId(video.getProId()).build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this, true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {

                            // The folder path ends in "/szs/", matching the "szs/" path given to
                            // DownloadManager below.
                            String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/szs/";
                            // Example: a URL ending in "/v/clip.mp4" gives "/clip.mp4"; the first
                            // dot at index 5 gives suffix ".mp4" and base "/clip".
                            String fileName = video.getVideoUrl().substring(video.getVideoUrl().lastIndexOf("/"));
                            String suffix;
                            int idx = fileName.indexOf(".");
                            if (idx > 0) {
                                suffix = fileName.substring(idx);
                                fileName = fileName.substring(0, idx);
                            } else
                                suffix = "";

                            // If "/clip.mp4" exists, numbered names are tried from "_0" upward;
                            // with "/clip_0.mp4" also present the base becomes "/clip_1".
                            // Existence is checked only at request time.
                            if (new File(downloadDir, fileName + suffix).exists()) { // 文件名若已存在
                                int cnt = 0;
                                while (new File(downloadDir, fileName + "_" + cnt + suffix).exists()) {
                                    ++cnt;
                                }
                                fileName += "_" + cnt;
                            }
                            Log.d("======下载视频", downloadDir + fileName + suffix);
                            // Only status 1 counts as bought; any other value opens the purchase
                            // screen.
                            if (responseEntity.getData(Other.class).getStatus() == 1) { // 已购买，则下载
                                Toast.makeText(ViewVideoActivity.this, "下载开始", Toast.LENGTH_SHORT).show();

                                // 声明一个下载管理的请求
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(video.getVideoUrl()));
                                // 设置下载文件在下载目录的存储位置
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "szs/" + fileName + suffix);
                                request.setMimeType("video/*"); // 设置文件类型
                                request.setTitle(getString(R.string.app_name));      // 设置通知栏标题
                                request.setDescription(video.getName());
                                request.setNotificationVisibility(
                                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);        // 设置通知栏是否可见

                                // 获取系统服务：下载管理
                                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                // Without the service, no job is queued or recorded even though
                                // the toast has already been shown.
                                if (downloadManager != null) {
                                    // 添加一个下载任务
                                    long id = downloadManager.enqueue(request);
                                    // The name and expected path are keyed by the DownloadManager
                                    // id of this job.
                                    MyApplication.downloadNames.append(id, video.getName());
                                    MyApplication.downloadPaths.append(id, downloadDir + fileName + suffix);
                                }
                            } else { // 未购买，则跳转至购买界面
                                Intent intent = new Intent(ViewVideoActivity.this, BuyVideoActivity.class);
                                intent.putExtra("video", video);
                                startActivity(intent);
                            }
                        }
                    });
        }
    }


    /*********************************VideoViewListener的实现******************************************/

    @Override
    public void onBack() {
        // The VideoView's own back control closes the screen in either orientation, unlike the
        // system back button.
        finish();
    }

    @Override
    public void onFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            // The orientation is requested only when it differs from the current request, so
            // repeated full-screen events cause no extra changes.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
