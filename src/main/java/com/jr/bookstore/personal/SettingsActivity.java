/*
 * Settings screen that shows and clears cached data, logs the user out, opens password change, and
 * shows the app version with an update check. The cache label is computed from the Glide image
 * disk cache folder by getCacheSize and getFolderSize. Clearing runs in an AsyncTask behind a
 * loading dialog and then refreshes the label. Logging out updates the shared User instance, hides
 * the account-only buttons and turns off auto login in shared preferences.
 */
package com.jr.bookstore.personal;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadingDialog;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.pub.Tools;
import com.jr.bookstore.pub.Update;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.util.DBHelper;

import java.io.File;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Label shows the current cache size and is refreshed after clearing.
     */
    private TextView clearCacheBtn;
    private TextView logoutBtn;
    private View changePasswordBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.btn_back).setOnClickListener(this);

        clearCacheBtn = findViewById(R.id.btn_clear_cache);
        clearCacheBtn.setOnClickListener(this);
        clearCacheBtn.setText(getCacheSize());

        logoutBtn = findViewById(R.id.btn_logout);
        logoutBtn.setOnClickListener(this);
        // Logout and change password appear only for a signed-in user.
        logoutBtn.setVisibility(User.getInstance().isSignedIn()? View.VISIBLE : View.GONE);

        changePasswordBtn = findViewById(R.id.btn_change_password);
        changePasswordBtn.setOnClickListener(this);
        changePasswordBtn.setVisibility(!User.getInstance().isSignedIn()? View.GONE : View.VISIBLE);

        TextView versionBtn = findViewById(R.id.btn_version);
        versionBtn.setOnClickListener(this);
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Version text combines versionName and versionCode; if the package lookup fails, the
            // label keeps its layout text.
            versionBtn.setText(getString(R.string.text_version_with_params, packInfo.versionName, packInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear_cache:
                clearCache();
                break;
            case R.id.btn_logout:
                logout();
                break;
            case R.id.btn_version:
                Update.checkUpdate(this, false);
                break;
            case R.id.btn_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            default:
                break;
        }
    }

    private void logout() {
        new AlertDialog.Builder(this)
                .setMessage(R
                .string.prompt_confirm_to_logout_q)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms; cancel closes the dialog with no
                        // change.
                        User.getInstance().setSignedIn(false);
                        logoutBtn.setVisibility(View.GONE);
                        changePasswordBtn.setVisibility(View.GONE);

                        SharedPreferences.Editor editor=getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).edit();
                        // Clears the B_AUTO_LOGIN flag in shared preferences alongside the
                        // in-memory signed-in state.
                        editor.putBoolean(SpNames.B_AUTO_LOGIN.getName(), false);
                        editor.apply();
                    }
                })
                .show();
    }

    private void clearCache() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.prompt_confirm_to_clear_cache_q))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog in onPreExecute and the label update and dismiss in
                        // onPostExecute run on the main thread, while the clearing runs in
                        // doInBackground. Glide's clearDiskCache must be called off the main
                        // thread.
                        new AsyncTask<Void, Void, Void>(){
                            LoadingDialog loadingDialog;
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                loadingDialog = LoadingDialog.show(getFragmentManager());
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                Glide.get(SettingsActivity.this).clearDiskCache();
                                // Besides images, the chapter cache and chapter content tables are
                                // emptied, and the database is closed before returning.
                                DBHelper dbHelper = new DBHelper(SettingsActivity.this);
                                dbHelper.clearChapterCache();
                                dbHelper.clearChapterContents();
                                dbHelper.closeDb();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // The refreshed size measures only the image cache folder, so it
                                // reflects the Glide clear and not the database rows.
                                clearCacheBtn.setText(getCacheSize());
                                loadingDialog.dismiss();
                            }
                        }.execute();
                    }
                })
                .show();
    }

    private String getCacheSize() {
        // Path of Glide's default disk cache directory inside the app cache dir.
        File imageCacheDir=new File(getCacheDir()+ "/" + DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
        double size=getFolderSize(imageCacheDir);
        // A zero size gives an empty label instead of a formatted zero.
        return size==0?"":Tools.getFormatSize(size);
    }

    /**
     * Recursively sums file sizes under a directory. A file counts only if its name has a dot and
     * its extension is not .epub: photo.jpg counts, while book.epub and a name with no dot such as
     * journal are skipped. Any exception is printed and the total gathered so far is returned.
     */
    public  long getFolderSize(File file){
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (File f : fileList) {
                String fileName=f.getName();
                int idx=fileName.lastIndexOf(".");
                if (f.isDirectory()){
                    size = size + getFolderSize(f);
                } else if (idx>=0 && !TextUtils.equals(fileName.substring(idx),".epub")) {
                    size +=f.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }
}
