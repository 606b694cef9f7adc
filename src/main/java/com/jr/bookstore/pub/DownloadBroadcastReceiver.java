/*
 * Reacts to a DownloadManager completion broadcast by looking up the download id in the name and
 * path maps kept on MyApplication. An .apk file opens the package installer. Then a toast names
 * the file, its name entry is dropped, and the saved path is handed to the media scanner.
 */
package com.jr.bookstore.pub;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.jr.bookstore.MyApplication;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to -1 when the extra is missing; that id finds no name, so the install step
        // is skipped.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        String downloadFile = MyApplication.downloadNames.get(downloadId);
        if (downloadFile != null && downloadFile.endsWith(".apk")) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null)
                return;
            //调用安装
            Intent install = new Intent(Intent.ACTION_VIEW);
            Uri downloadFileUri = downloadManager.getUriForDownloadedFile(downloadId);
            install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A receiver context is not an activity, so the installer must start in a new task;
            // the read grant lets it open the DownloadManager content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }

        String msg = "文件下载完成：" + MyApplication.downloadNames.get(downloadId);
        MyApplication.downloadNames.remove(downloadId);

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

        try {
            MediaScannerConnection.scanFile(context, new String[]{MyApplication.downloadPaths.get(downloadId)}, null,
                    (String path, Uri uri) -> Log.d("scanFile", "completed")
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
