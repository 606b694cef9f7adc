/*
 * Shows the signed-in user's avatar, nickname, sex and introduction from the User singleton and
 * lets each one be edited. Name, sex and introduction edits each send a modifyPersonalInfo request
 * carrying all three profile values with the edited one replaced, and they update User and the
 * screen only on success. Avatar changes go through selectPic, which first obtains storage and
 * camera permission and then lets the user pick from the album or shoot a photo into a temporary
 * file. Its path survives recreation through the saved state. onActivityResult hands the resulting
 * path to uploadAvatar, which compresses the image off the main thread and uploads it as multipart
 * data.
 */
package com.jr.bookstore.personal;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadingDialog;
import com.jr.bookstore.model.UserEntity;
import com.jr.bookstore.pub.Tools;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PersonalActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Views refreshed directly after a successful edit, so the screen matches User without
     * reloading.
     */
    private ImageView avatarIv;
    private TextView nameTv;
    private TextView sexTv;
    private TextView introTv;

    /**
     * Request codes that tell apart the permission callback and the two activity results; each is
     * only compared for equality, so the values just need to differ.
     */
    private static final int PERMISSION_REQUEST = 777;
    private static final int REQUEST_FROM_ALBUM = 77;
    private static final int REQUEST_FROM_CAMERA = 7;
    /**
     * Path of the file the camera app writes into. It is set just before the capture launches and
     * read back in onActivityResult.
     */
    private String cameraImgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated instance has a saved path; on a fresh launch it stays null, and a
        // camera result is then ignored.
        if (savedInstanceState != null) cameraImgPath = savedInstanceState.getString("cameraImgPath");
        setContentView(R.layout.activity_personal);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_avatar).setOnClickListener(this);
        avatarIv = findViewById(R.id.iv_avatar);
        // Glide shows the default avatar while loading and again if loading fails.
        Glide.with(this).setDefaultRequestOptions(new RequestOptions().error(R.drawable.avatar_default).placeholder(R.drawable.avatar_default))
                .load(User.getInstance().getHeadPic()).into(avatarIv);
        nameTv = findViewById(R.id.tv_name);
        nameTv.setText(User.getInstance().getNickName());
        findViewById(R.id.btn_name).setOnClickListener(this);
        sexTv = findViewById(R.id.tv_sex);
        // Any sex value other than User.SEX_MALE, including null, is displayed as female.
        sexTv.setText(User.SEX_MALE.equals(User.getInstance().getSex()) ? R.string.label_male : R.string.label_female);
        findViewById(R.id.btn_sex).setOnClickListener(this);
        introTv = findViewById(R.id.tv_intro);
        introTv.setText(User.getInstance().getIntroduce());
        findViewById(R.id.btn_intro).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may run while this activity is destroyed and recreated.
        outState.putString("cameraImgPath", cameraImgPath);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_avatar:
                selectPic();
                break;
            case R.id.btn_name:
                changeName();
                break;
            case R.id.btn_sex:
                changeSex();
                break;
            case R.id.btn_intro:
                changeIntro();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled pick or capture, are ignored. An album
        // result carries a content Uri that Tools turns into a file path. For a camera result the
        // returned intent is not read; the path chosen before launch is used instead.
        if (resultCode == RESULT_OK && requestCode == REQUEST_FROM_ALBUM) {
            if (data.getData() != null) {
                uploadAvatar(Tools.getPathFromUri(this, data.getData()));
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_FROM_CAMERA) {
            if (cameraImgPath != null) {
                uploadAvatar(cameraImgPath);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // One denied permission in the batch shows an explanation and stops. Only when none is
            // denied does selectPic run again, now passing its check and opening the chooser. If
            // grantResults is empty, nothing counts as denied and selectPic simply asks again.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this).setMessage(R.string.prompt_permission_denied)
                            .setPositiveButton(R.string.ok, null).show();
                    return;
                }
            }
            selectPic();
        }
    }

    private void selectPic() {
        // On API 23 and above, both permissions are requested together as soon as either is
        // missing, and selectPic returns; onRequestPermissionsResult calls it again after the user
        // answers. Below 23 no runtime check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, PERMISSION_REQUEST);
                    return;
                }
            }
        }
        new AlertDialog.Builder(this).setItems(new String[]{
                getString(R.string.action_album),
                getString(R.string.action_camera)
        }, (dialog, which) -> {
            // Item 0 is the album and any other index is the camera, matching the order of the two
            // labels above.
            if (which == 0) {
                // 可以选择图片类型，"image/*"为所有图片， "audio/*"为所有音频( 有些手机不能同时使用*，要写成全称)
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                intent.putExtra("scale", true);
                // 启用剪切
                intent.putExtra("crop", true);
                startActivityForResult(intent, REQUEST_FROM_ALBUM);
            } else {
                // The name changes once per second, so two captures started within the same second
                // reuse one file name.
                String tmpFileName = "tmpCapture" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date()) + ".jpg";
                File imageFile;
                //判断是否存在SD卡
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //创建拍照临时图片文件夹
                    File tmpImgFileDir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
                    if (!tmpImgFileDir.exists()) {
                        // 创建图片存放目录
                        boolean created = tmpImgFileDir.mkdirs();
                        Log.d("创建拍照临时路径", "结果:" + created);
                    }
                    imageFile = new File(tmpImgFileDir, tmpFileName);
                } else {
                    // Without mounted external storage, the photo goes to the app's private files
                    // directory instead.
                    imageFile = new File(PersonalActivity.this.getFilesDir(), tmpFileName);
                }
                // The path is recorded before launching because the camera writes the photo to
                // this file rather than returning it in the result intent.
                cameraImgPath = imageFile.getPath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // 参数2指定必须与在AndroidManifest.xml中声明的一致
                    Uri uriForFile = FileProvider.getUriForFile(this,
                            "com.jr.bookstore" + ".fileProvider", imageFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                }
                startActivityForResult(intent, REQUEST_FROM_CAMERA);
            }
        }).show();
    }

    private void uploadAvatar(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Decoding, scaling and compressing run in doInBackground off the main thread;
            // onPostExecute then queues the upload from the main thread.
            new AsyncTask<Void, Void, byte[]>() {

                LoadingDialog loadingDialog;

                @Override
                protected void onPreExecute() {
                    loadingDialog = LoadingDialog.show(getFragmentManager());
                }

                @Override
                protected byte[] doInBackground(Void... voids) {
                    return Tools.getCompressedBitmapBytes(Tools.getScaledBitmapFromFile(path));
                }

                @Override
                protected void onPostExecute(byte[] bytes) {
                    // The upload name is the part after the last slash, or after the last
                    // backslash if there is no slash. For example, /sdcard/Pictures/a.jpg gives
                    // a.jpg, and a path with neither separator is sent as test.jpg. The extension
                    // is always reported as jpg.
                    String extension = "jpg";
                    int idx = path.lastIndexOf("/");
                    if (idx < 0) {
                        idx = path.lastIndexOf("\\");
                    }
                    String fileName = idx < 0 ? "test." + extension : path.substring(idx + 1);
                    // The request has two multipart parts: the encoded user id, token and
                    // extension as a form-data body, and the compressed bytes as the imageData
                    // file part.
                    RetrofitHelper.create(PersonalRequest.class).uploadAvatar(RequestBody.create(MediaType.parse("multipart/form-data"),
                            new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                                    .setToken(User.getInstance().getToken()).setExtName(extension).build().toEncodedString()),
                            MultipartBody.Part.createFormData("imageData", fileName,
                                    RequestBody.create(MediaType.parse("image/*"), bytes)))
                            .enqueue(new RetrofitHelper.ResponseRightCallback<UserEntity>(PersonalActivity.this, true) {
                                @Override
                                public void onResponseRight(@NonNull ResponseEntity<UserEntity> responseEntity) {
                                    Toast.makeText(PersonalActivity.this, R.string.prompt_modify_succeeded, Toast.LENGTH_SHORT).show();
                                    // The head-picture URL returned by the server, not the local
                                    // file, is shown and stored in User, so the avatar on screen
                                    // matches what was saved.
                                    String headPic = responseEntity.getData(UserEntity.class).getHeadPic();
                                    Glide.with(PersonalActivity.this).setDefaultRequestOptions(new RequestOptions().error(R.drawable.avatar_default).placeholder(R.drawable.avatar_default))
                                            .load(headPic).into(avatarIv);
                                    User.getInstance().setHeadPic(headPic);
                                }
                            });
                    // The loading dialog is dismissed as soon as the upload is queued, before any
                    // response arrives.
                    loadingDialog.dismiss();
                }
            }.execute();
        }
    }

    /**
     * Casts without checking, so it may only be attached to EditText views. It moves the cursor to
     * the end of the existing text.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText et = (EditText) v;
        et.setSelection(et.getText().length());
    }

    private void changeName() {
        Tools.showTextInputDialog(this, User.getInstance().getNickName(), getString(R.string.input_name),
                20, editText -> {
                    String name = editText.getText().toString();
                    if (name.isEmpty()) {
                        editText.setError(getString(R.string.input_name));
                        editText.requestFocus();
                        return false;
                    }
                    // The request carries the current introduction and sex unchanged beside the
                    // new name. User and nameTv change only after a successful response, so a
                    // failed request leaves both showing the old name.
                    RetrofitHelper.create(PersonalRequest.class)
                            .modifyPersonalInfo(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                                    .setToken(User.getInstance().getToken()).setIntroduce(User.getInstance().getIntroduce())
                                    .setNickName(name).setSex(User.getInstance().getSex()).build().toEncodedString())
                            .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(PersonalActivity.this, true) {
                                @Override
                                public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                                    Toast.makeText(PersonalActivity.this, R.string.prompt_modify_succeeded, Toast.LENGTH_SHORT).show();
                                    User.getInstance().setNickName(name);
                                    nameTv.setText(name);
                                }
                            });
                    return true;
                });
    }

    private void changeSex() {
        String[] items = new String[]{
                getString(R.string.label_male),
                getString(R.string.label_female)};
        new AlertDialog.Builder(this).setTitle(R.string.select_sex).setItems(items, (dialog, which) -> {
            // Index 0 maps to User.SEX_MALE and index 1 to the literal "female".
            String newSex = which == 0 ? User.SEX_MALE : "female";
            RetrofitHelper.create(PersonalRequest.class)
                    .modifyPersonalInfo(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken()).setIntroduce(User.getInstance().getIntroduce())
                            .setNickName(User.getInstance().getNickName()).setSex(newSex).build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(PersonalActivity.this, true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                            Toast.makeText(PersonalActivity.this, R.string.prompt_modify_succeeded, Toast.LENGTH_SHORT).show();
                            User.getInstance().setSex(newSex);
                            // The label shown is the item the user tapped, taken from the captured
                            // items array and index.
                            sexTv.setText(items[which]);
                        }
                    });
        }).show();
    }

    private void changeIntro() {
        Tools.showMulLineTextInputDialog(this, User.getInstance().getIntroduce(), getString(R.string.input_self_intro),
                250, editText -> {
                    // An empty introduction is flagged and rejected inside the dialog. Otherwise
                    // the request keeps the current name and sex, and on success both User and
                    // introTv take the sent text.
                    String intro = editText.getText().toString();
                    if (intro.isEmpty()) {
                        editText.setError(getString(R.string.input_self_intro));
                        editText.requestFocus();
                        return false;
                    }
                    RetrofitHelper.create(PersonalRequest.class)
                            .modifyPersonalInfo(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                                    .setToken(User.getInstance().getToken()).setIntroduce(intro)
                                    .setNickName(User.getInstance().getNickName()).setSex(User.getInstance().getSex())
                                    .build().toEncodedString())
                            .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(PersonalActivity.this, true) {
                                @Override
                                public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                                    Toast.makeText(PersonalActivity.this, R.string.prompt_modify_succeeded, Toast.LENGTH_SHORT).show();
                                    User.getInstance().setIntroduce(intro);
                                    introTv.setText(intro);
                                }
                            });
                    return true;
                });
    }
}
