/*
 * Drives the profile screen and checks each change in two places: the screen's text views and the
 * server's stored record for u1. The first test edits three fields through dialogs. It then writes
 * a 1600x1200 PNG into the app's files directory and answers the album pick with that file's URI.
 * Finally it downloads the uploaded avatar to check that it came back as a JPEG no wider than 1024
 * pixels. The second test answers a camera capture only after the screen is recreated, so the
 * upload has to work across that recreation.
 */
package com.jr.bookstore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.jr.bookstore.pub.User;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8: the profile's nickname, sex and introduction, and an avatar picked from the album. */
public class ProfileTest extends AppTest {
    @Test
    public void editProfileAndUploadAvatarFromAlbum() throws IOException {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_user_info");
        host.tap("btn_name");
        host.typeInDialog("张小三");
        host.tapText("确定");
        host.tap("btn_sex");
        // Row 1 of the sex list is the choice that the asserts below expect to show as 女 and to be
        // stored as female.
        host.item("select_dialog_listview", 1);
        host.tap("btn_intro");
        host.typeInDialog("爱读诗。");
        host.tapText("确定");

        assertEquals("张小三", host.<TextView>view("tv_name").getText().toString());
        assertEquals("女", host.<TextView>view("tv_sex").getText().toString());
        assertEquals("爱读诗。", host.<TextView>view("tv_intro").getText().toString());
        // The same values are read back from the server's store, where sex is kept as an English
        // word rather than the shown character.
        Map<String, String> user = server.store().user("u1");
        assertEquals("张小三", user.get("nickName"));
        assertEquals("female", user.get("sex"));
        assertEquals("爱读诗。", user.get("introduce"));

        File picked = new File(host.app().getFilesDir(), "picked.png");
        // The picture is 1600 pixels wide, wider than the 1024 limit checked at the end, so the
        // upload has to shrink it; PNG is lossless, so the quality argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.tap("btn_avatar");
        host.item("select_dialog_listview", 0);
        // The first recorded intent must be the album pick; the next line answers it with
        // RESULT_OK and the picked file's URI.
        assertEquals(Intent.ACTION_PICK, host.external.get(0).getAction());
        host.answerExternal(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String headPic = User.getInstance().getHeadPic();
        // The path the server stored must be a suffix of the URL the app now holds for the avatar.
        assertTrue(headPic.endsWith(server.store().user("u1").get("headPic")));
        try (InputStream in = new URL(headPic).openStream()) {
            // The loop stops at end of stream, when read returns -1, or once the buffer is full,
            // when the requested length is 0 and read returns 0.
            byte[] jpeg = new byte[300 * 1024];
            int length = 0;
            for (int n; (n = in.read(jpeg, length, jpeg.length - length)) > 0; ) {
                length += n;
            }
            // The bytes 0xFF 0xD8 open every JPEG, so the PNG was re-encoded before upload, and
            // decoding the bytes confirms the width was cut to 1024 or less.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, length).getWidth() <= 1024);
        }
        // Back on the personal page, the nickname and the avatar URL handed to Glide must match
        // what the profile screen saved.
        host.back();
        assertEquals("张小三", host.<TextView>view("tv_name").getText().toString());
        assertEquals(headPic, Host.glideModel(host.view("iv_avatar")));
    }

    @Test
    public void cameraPhotoIsUploadedAfterTheProfileScreenIsRecreated() throws IOException {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_user_info");
        host.tap("btn_avatar");
        host.item("select_dialog_listview", 1);
        // The last recorded intent is the camera request; its EXTRA_OUTPUT URI is where the app
        // looks for the photo, so the test writes an 800x600 JPEG there itself.
        Intent camera = host.external.get(host.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = host.app().getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The answer reaches a new instance of the screen, which still has to find the photo; the
        // data intent is null because the picture arrives only through EXTRA_OUTPUT.
        host.recreate();
        host.answerExternal(Activity.RESULT_OK, null);
        // Stored avatar paths begin with files/avatars/ followed by the user id and a dash.
        assertTrue(server.store().user("u1").get("headPic").startsWith("files/avatars/u1-"));
    }
}
