/*
 * Checks the server for a newer app build and, if one exists, offers to download it through the
 * system DownloadManager. checkUpdate sends a request carrying a fixed type, and the returned
 * UpdateInfo is compared segment by segment with the installed versionName. When the local version
 * is equal or newer, a dialog appears only if not silent. Otherwise a dialog offers the update,
 * and accepting it sends a second request by id for the file address, then enqueues the download
 * under an unused file name and shows a progress dialog.
 */
package com.jr.bookstore.pub;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.jr.bookstore.MyApplication;
import com.jr.bookstore.R;
import com.jr.bookstore.request.OtherRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.io.File;

public class Update {

    /**
     * Filled from response data; the first request supplies id, name and version, and the address
     * request supplies filePath.
     */
    public static class UpdateInfo {
        private String id;
        private String name;
        private String version;
        private String filePath;
    }

    public static void checkUpdate(Activity activity, boolean silence){
        // Same as the three-argument form with forceUpdate false, so the offer keeps its message
        // and cancel button.
        checkUpdate(activity, silence, false);
    }

    public static void checkUpdate(Activity activity, boolean silence, boolean forceUpdate){
        RetrofitHelper.create(OtherRequest.class).getUpdateInfo(
                new RequestEntity.Builder().setType("yywzAppAndroid").build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<UpdateInfo>() {

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        super.onResponseWrongOrError(msg);

                        // Request failures are shown as a toast even when silence is true; silence
                        // only hides the up-to-date dialog.
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<UpdateInfo> responseEntity) {
                        checkVersion(activity, responseEntity.getData(UpdateInfo.class), silence, forceUpdate);
                    }
                });
    }

    private static void checkVersion(Activity activity, UpdateInfo updateInfo, boolean silence, boolean forceUpdate){
        // 本地版本号
        String localVersion = getLocalVersionName(activity);

        // Any result of zero or more counts as current, so equal versions such as 1.2 and 1.2.0
        // bring no offer.
        if (compareVersion(localVersion, updateInfo.version) >= 0) {
            if (!silence) {
                new AlertDialog.Builder(activity).setTitle(R.string.check_update)
                        .setMessage(R.string.already_newest).setPositiveButton(R.string.ok, null).show();
            }
        } else {
            // Used only as the dialog message, so it is not shown when forceUpdate is true.
            String versionInfo = activity.getString(R.string.version_info, updateInfo.version)
                    + updateInfo.name;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.newer_version)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            RetrofitHelper.create(OtherRequest.class).getUpdateAddress(new RequestEntity.Builder()
                                    .setId(updateInfo.id).build().toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<UpdateInfo>() {
                                        @Override
                                        public void onResponseRight(@NonNull ResponseEntity<UpdateInfo> responseEntity) {
                                            UpdateInfo addressInfo = responseEntity.getData(UpdateInfo.class);
                                            if (addressInfo != null) {
                                                Log.i("download update", "updateInfo.filePath:"+addressInfo.filePath);

                                                String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                                                String fileName = activity.getString(R.string.app_name) + updateInfo.version;
                                                String suffix = ".apk";
                                                // 查找同名文件
                                                if (new File(downloadDir, fileName + suffix).exists()) {
                                                    int cnt = 0;
                                                    while (new File(downloadDir, fileName + "_" + cnt + suffix).exists()) {
                                                        cnt++;
                                                    }
                                                    fileName += "_" + cnt;
                                                }
                                                Log.d("======下载更新", downloadDir + fileName + suffix);

                                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(addressInfo.filePath));
                                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + suffix);
                                                request.setTitle(activity.getString(R.string.app_name));
                                                request.setDescription("更新下载");
                                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                                request.setMimeType("application/vnd.android.package-archive");
                                                final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                                if (downloadManager == null) {
                                                    Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    long id = downloadManager.enqueue(request);
                                                    // Records the chosen file name under the returned
                                                    // download id in the application-wide downloadNames.
                                                    MyApplication.downloadNames.append(id, fileName + suffix);

                                                    ProgressDialog progressDialog = new ProgressDialog(activity);
                                                    // A forced update's progress dialog cannot be
                                                    // dismissed with back or an outside tap.
                                                    progressDialog.setCancelable(!forceUpdate);
                                                    progressDialog.setMessage(activity.getString(R.string.downloading_update_apk));
                                                    progressDialog.show();
                                                }
                                            }
                                        }
                            }));

            // With forceUpdate the dialog has only the OK button and no message.
            if (!forceUpdate) builder.setMessage(versionInfo).setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * 按数字逐段比较版本号，如 1.10 新于 1.9，缺少的段按 0 计
     */
    private static int compareVersion(String version1, String version2) {
        // The result is the value of Long.compare at the first differing segment, -1 or 1, or 0
        // when all segments match.
        String[] parts1 = version1.split("\\."), parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int diff = Long.compare(versionPart(parts1, i), versionPart(parts2, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        // Keeps only a segment's leading digits: 3beta gives 3, while rc1 or a missing segment
        // gives an empty string and so 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * 获取本地软件版本号
     */
    private static String getLocalVersionName(Context ctx) {
        // On lookup failure the empty string is returned, which splits into one empty segment and
        // compares as 0.
        String localVersion = "";
        try {
            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }
}
