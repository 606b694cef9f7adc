/*
 * Shows one image whose id arrives in EXTRA_STRING_ID, and lets the user open its details or
 * download it. onCreate finishes at once if the id is missing; otherwise getImageDetail stores the
 * result in the image field and Glide draws it, hiding the progress bar whether loading succeeds
 * or fails. download needs a signed-in user and a loaded image. It asks the server whether the
 * user bought the image, then either queues a DownloadManager job into the public Pictures "szs"
 * folder under a file name not yet taken, recording the job id against name and path in
 * MyApplication, or opens BuyImageActivity.
 */
package com.jr.bookstore.img_video;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.MyApplication;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Image;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.ImageAndVideoRequest;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.io.File;

/**
 * 图片界面，其中包括预览和下载
 */

public class ViewImageActivity extends BaseActivity implements View.OnClickListener {
    public final static String EXTRA_STRING_ID = "imageId";

    /**
     * Null until the detail response arrives; download checks for that, while the "more" button
     * passes the field as it stands.
     */
    private Image image;                            // 预览的这张图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        String id = getIntent().getStringExtra(EXTRA_STRING_ID);
        // TextUtils.isEmpty is true for both a null and an empty id, so a missing extra also ends
        // the screen.
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            findViewById(R.id.btn_close).setOnClickListener(this);
            findViewById(R.id.btn_more).setOnClickListener(this);
            findViewById(R.id.btn_download).setOnClickListener(this);
            getImageDetail(id);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:    // “关闭”按钮

                finish();

                break;
            case R.id.btn_more:     // “查看更多”按钮

                Intent intent = new Intent(this, ImageDetailActivity.class);
                intent.putExtra("image", image);
                startActivity(intent);

                break;
            case R.id.btn_download: // “下载”按钮

                download();

                break;
        }
    }


    /****************************************一些私有方法****************************************/

    /**
     * 请求获取图片的信息，之后显示出来。
     */
    private void getImageDetail(String id) {
        RetrofitHelper.create(ImageAndVideoRequest.class)
                .getImageDetail(new RequestEntity.Builder().setId(id).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Image>(this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Image> responseEntity) {
                        // The activity's image field is set before anything is drawn, so later
                        // download and detail actions use this response's object.
                        image = responseEntity.getData(Image.class);

                        ((TextView) findViewById(R.id.tv_name)).setText(image.getName());    // 显示图片名
                        ImageView imageView = findViewById(R.id.image_view);

                        // The error drawable replaces the placeholder if the URL cannot be loaded.
                        Glide.with(imageView).setDefaultRequestOptions(new RequestOptions()
                                        .error(R.drawable.img_fail)              // 出错图片
                                        .placeholder(R.drawable.img_default))    // 占位图
                                .load(image.getOnlineUrl())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // 图片加载失败回调
                                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                        Toast.makeText(ViewImageActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
                                        // Returning false lets Glide continue with its normal
                                        // handling, so the error drawable is still set on the
                                        // ImageView.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // 图片加载成功回调
                                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                        // Returning false here lets Glide put the loaded drawable
                                        // into the ImageView as usual.
                                        return false;
                                    }
                                })
                                .into(imageView);
                    }
                });
    }

    /**
     * 下载这张图片
     */
    private void download() {
        // Sign-in is checked first, because the purchase query sends the user's id and token.
        if (!User.getInstance().isSignedIn()) {         // 若未登录则跳转至登陆界面
            Intent intent = new Intent(ViewImageActivity.this, LoginActivity.class);
            startActivity(intent);
        } else if (image != null) {
            RetrofitHelper.create(PersonalResourceRequest.class)    // 查询是否已购买该图片
                    .isBought(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setProId(image.getId()).build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this, true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {

                            // The folder path ends in "/szs/", matching the "szs/" relative path
                            // handed to DownloadManager below.
                            String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/szs/";
                            // The name keeps the leading slash: a URL ending in "/a/pic.jpg" gives
                            // "/pic.jpg"; indexOf then finds the dot at 4, giving suffix ".jpg"
                            // and base "/pic". The first dot is used, so "/x.tar.gz" gives suffix
                            // ".tar.gz".
                            String fileName = image.getOnlineUrl().substring(image.getOnlineUrl().lastIndexOf("/"));
                            String suffix;
                            int idx = fileName.indexOf(".");
                            if (idx > 0) {
                                suffix = fileName.substring(idx);
                                fileName = fileName.substring(0, idx);
                            } else
                                suffix = "";

                            // Finds the first free numbered variant: if "/pic.jpg" and
                            // "/pic_0.jpg" exist, cnt stops at 1 and the base becomes "/pic_1".
                            // Existence is checked only at this moment.
                            if (new File(downloadDir, fileName + suffix).exists()) { // 文件名若已存在
                                int cnt = 0;
                                while (new File(downloadDir, fileName + "_" + cnt + suffix).exists()) {
                                    ++cnt;
                                }
                                fileName += "_" + cnt;
                            }
                            Log.d("======下载图片", downloadDir + fileName + suffix);
                            // Only status 1 counts as bought; any other value opens the purchase
                            // screen.
                            if (responseEntity.getData(Other.class).getStatus() == 1) { // 已购买，则下载
                                Toast.makeText(ViewImageActivity.this, "下载开始", Toast.LENGTH_SHORT).show();

                                // 声明一个下载管理的请求
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(image.getOnlineUrl()));
                                // 设置下载文件在下载目录的存储位置
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "szs/" + fileName + suffix);
                                request.setMimeType("image/*"); // 设置文件类型
                                request.setTitle(getString(R.string.app_name));      // 设置通知栏标题
                                request.setDescription(image.getName());
                                request.setNotificationVisibility(
                                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);        // 设置通知栏是否可见

                                // 获取系统服务：下载管理
                                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                // If the service is unavailable, nothing is queued or recorded,
                                // although the "started" toast has already been shown.
                                if (downloadManager != null) {
                                    // 添加一个下载任务
                                    long id = downloadManager.enqueue(request);
                                    // Both entries are keyed by the id DownloadManager returned,
                                    // so that id gives the image's name and its expected local
                                    // path.
                                    MyApplication.downloadNames.append(id, image.getName());
                                    MyApplication.downloadPaths.append(id, downloadDir + fileName + suffix);
                                }
                            } else { // 未购买，则跳转至购买界面
                                Intent intent = new Intent(ViewImageActivity.this, BuyImageActivity.class);
                                intent.putExtra("image", image);
                                startActivity(intent);
                            }
                        }
                    });
        }
    }
}
