/*
 * Collects static helpers used across the app. They turn HTML into styled text, fetching network
 * images in the background and caching them; parse URL query strings; write streams and read
 * scaled bitmaps from disk; compress images for upload; and resolve picked content to file paths.
 * They also format times, dates and sizes, build text-input dialogs and set status-bar colors. The
 * HTML path shares two static stores, a memory-bounded bitmap cache and a set of failed addresses,
 * so repeated conversions of the same content reuse downloads and skip known failures.
 * downloadBitmap and getScaledAndCompressedBitmap both rely on sampleSize for their first,
 * power-of-two reduction.
 */
package com.jr.bookstore.pub;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.jr.bookstore.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 工具方法
 */
public class Tools {
    /**
     * 富文本中已下载的图片（按地址），所占内存（KB）不超过可用内存的 1/8
     */
    private static final LruCache<String, Bitmap> HTML_IMAGES = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        // Counts each entry by its pixel bytes in KB, the same unit as the capacity. For example,
        // a 1000×500 ARGB_8888 bitmap is 2,000,000 bytes, which counts as 1953 KB.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };
    /**
     * 下载失败的图片地址，不再重试，以免列表反复刷新
     */
    private static final Set<String> FAILED_HTML_IMAGES = Collections.synchronizedSet(new HashSet<>());

    /**
     * 富文本图片加载完成的监听
     */
    public interface OnHtmlLoadListener {
        /**
         * Called on the download thread, so callers that update views must switch to the UI thread
         * themselves.
         */
        void onHtmlLoaded(Object htmlContent);
    }

    /**
     * 文本输入对话框的确定回调，返回 false 时对话框保持打开
     */
    public interface OnTextInputListener {
        /**
         * Receives the EditText itself, so the callback can read the text or show an error before
         * deciding whether the dialog closes.
         */
        boolean onTextInput(EditText editText);
    }

    /**
     * The flag-taking overload exists only from API 24 (N) on; older versions have only the
     * two-argument form, hence the deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    private static CharSequence fromHtml(String html, Html.ImageGetter imageGetter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        }
        return Html.fromHtml(html, imageGetter, null);
    }

    /**
     * 带Html标签的字符串转换成富文本，null 转成空字符串
     */
    public static CharSequence transHtmlContent(CharSequence htmlContent) {
        // Passes no image getter, so images in the markup are not loaded here.
        return htmlContent == null ? "" : fromHtml(htmlContent.toString(), null);
    }

    /**
     * 带图片的Html转换成富文本。已下载的图片直接显示；其余的在后台线程下载，下载完成后以重新转换的
     * 富文本调用一次 listener（在后台线程；listener 可为 null）。图片都已下载时不会调用 listener。
     */
    public static CharSequence transHtmlContent(Context context, String htmlContent, OnHtmlLoadListener listener) {
        if (htmlContent == null) return "";
        // Only the application context is captured, because the lambda and the background thread
        // can outlive the calling screen.
        final Context appContext = context.getApplicationContext();
        // Images are capped at the screen width in pixels, both when downloaded and when drawn.
        final int maxWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        // Filled by the image getter while fromHtml runs on this thread, then handed to the
        // download thread started after it.
        final ArrayList<String> missing = new ArrayList<>();
        CharSequence result = fromHtml(htmlContent, source -> {
            // A null src is neither looked up nor queued.
            Bitmap bitmap = source == null ? null : HTML_IMAGES.get(source);
            if (bitmap == null) {
                // Duplicate sources are queued once, and addresses that failed before are not
                // retried; returning null leaves that image out of this result.
                if (source != null && !FAILED_HTML_IMAGES.contains(source) && !missing.contains(source)) {
                    missing.add(source);
                }
                return null;
            }
            Drawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
            // Example: a 1600×900 bitmap on a 1080-pixel-wide screen gets width 1080 and height
            // 900*1080/1600 = 607, keeping the aspect ratio. Math.max prevents division by zero.
            int width = Math.min(bitmap.getWidth(), maxWidth);
            drawable.setBounds(0, 0, width, bitmap.getHeight() * width / Math.max(1, bitmap.getWidth()));
            return drawable;
        });
        if (!missing.isEmpty()) {
            // Downloads run one after another on one new thread per call. A second call made
            // before this one finishes sees the same sources still uncached and queues them again.
            new Thread(() -> {
                boolean loaded = false;
                for (String source : missing) {
                    Bitmap bitmap = downloadBitmap(source, maxWidth);
                    if (bitmap == null) {
                        // Failed addresses are remembered for the life of the process, so later
                        // conversions skip them.
                        FAILED_HTML_IMAGES.add(source);
                    } else {
                        HTML_IMAGES.put(source, bitmap);
                        loaded = true;
                    }
                }
                // The listener fires at most once per call, and only if at least one image
                // arrived. The re-conversion passes a null listener, so it cannot call back again.
                if (loaded && listener != null) {
                    listener.onHtmlLoaded(transHtmlContent(appContext, htmlContent, null));
                }
            }, "html-images").start();
        }
        return result;
    }

    /**
     * 下载网络图片，宽度大于 maxWidth 时按2的幂缩小；失败返回 null
     */
    private static Bitmap downloadBitmap(String source, int maxWidth) {
        HttpURLConnection connection = null;
        try {
            // A malformed address throws MalformedURLException and a non-HTTP one fails the cast;
            // both reach the catch below and return null.
            connection = (HttpURLConnection) new URL(source).openConnection();
            // Allows 15 s to connect and 30 s per read, so a stalled server ends the download
            // instead of holding the thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 returns null, and the caller then records the address as
            // failed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) bytes.write(buffer, 0, len);
            }
            // The body is buffered whole so it can be decoded twice: first for bounds only, then
            // for pixels.
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Height is unbounded, so only width drives the sample size. For example, a
            // 4000-pixel-wide image with maxWidth 1080 gets 4, because 4000/2 = 2000 is still
            // above 1080 and 4000/4 = 1000 fits.
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, Integer.MAX_VALUE);
            options.inJustDecodeBounds = false;
            // Returns null if the bytes are not a decodable image, which the caller treats like a
            // failed download.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException | RuntimeException e) {
            Log.w("Tools", "图片下载失败：" + source, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Finds the smallest power of two that brings both sides within bounds. For 3000×2000 into
     * 1024×1024, a sample size of 2 gives 1500×1000, still too wide, and 4 gives 750×500, so the
     * result is 4. Because of integer division, a side equal to the bound already fits.
     */
    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) sampleSize *= 2;
        return sampleSize;
    }

    /**
     * 取出地址中的参数，如 "http://a/b?type=1&key=x" 得到 {type=1, key=x}；没有 "?" 时整个字符串当作参数部分
     */
    public static Map<String, String> getParamsFromUrl(String url) {
        Map<String, String> params = new HashMap<>();
        if (url == null) return params;
        // Without a '?', indexOf returns -1, so substring(0) keeps the whole string.
        String query = url.substring(url.indexOf('?') + 1);
        int hashIndex = query.indexOf('#');
        // Any fragment after '#' is dropped before splitting.
        if (hashIndex >= 0) query = query.substring(0, hashIndex);
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped. A later duplicate name
            // overwrites the earlier value, so "a=1&a=2" gives a=2.
            if (index > 0) params.put(urlDecode(pair.substring(0, index)), urlDecode(pair.substring(index + 1)));
        }
        return params;
    }

    private static String urlDecode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return str;
        }
    }

    /**
     * 缓存目录：优先外部缓存，不可用时用内部缓存
     */
    public static String getCachePath(Context context) {
        // getExternalCacheDir returns null when shared storage is unavailable.
        File dir = context.getExternalCacheDir();
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    /**
     * 把流写入文件（自动创建上级目录），写完才改成目标文件名，失败时不留下残缺文件。流会被关闭。
     */
    public static boolean writeStreamToDisk(String filePath, InputStream inputStream) {
        File file = new File(filePath);
        File tmpFile = new File(filePath + ".tmp");
        File dir = file.getParentFile();
        // A failed mkdirs is only logged; the FileOutputStream below then throws and the method
        // returns false.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.e("Tools", "无法创建目录：" + dir);
        }
        // try-with-resources closes both the caller's stream and the temp-file stream, even on
        // failure.
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(tmpFile)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        } catch (IOException e) {
            Log.e("Tools", "文件写入失败：" + filePath, e);
            tmpFile.delete();
            return false;
        }
        // The method's result is renameTo's own success flag.
        return tmpFile.renameTo(file);
    }

    /**
     * 读取图片文件，缩小到 maxWidth × maxHeight 以内（保持比例）；无法读取时返回 null
     */
    public static Bitmap getScaledAndCompressedBitmap(String filePath, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // For a missing or unreadable file, the bounds-only decode leaves outWidth or outHeight
        // non-positive, so null is returned without a second decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // Sampling usually lands within bounds already; when the decoded result is still larger,
        // this second step scales it exactly, keeping the ratio.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) return bitmap;
        // Example: a 1100×700 result fitted into 1024×1024 uses scale 1024/1100 ≈ 0.931, giving
        // 1024×652.
        float scale = Math.min(maxWidth * 1f / bitmap.getWidth(), maxHeight * 1f / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * 读取要上传的图片，缩小到 1024 × 1024 以内
     */
    public static Bitmap getScaledBitmapFromFile(String filePath) {
        return getScaledAndCompressedBitmap(filePath, 1024, 1024);
    }

    /**
     * 压缩成 JPEG：质量从 90 起逐次降低，直到不超过 200KB 或质量降到 30；bitmap 为 null 时返回空数组
     */
    public static byte[] getCompressedBitmapBytes(Bitmap bitmap) {
        if (bitmap == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        // Example: if quality 90 gives 350KB and 80 gives 190KB, the loop stops at 80. If no
        // quality fits, the output at quality 30 is returned whatever its size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > 200 * 1024 && quality > 30) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    /**
     * Uri 转文件路径：file 直接取路径；content 先查媒体库的路径，读不到时把内容复制到缓存目录
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        // A file URI already names a path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        ContentResolver resolver = context.getContentResolver();
        // The DATA column may be null or name an unreadable file; either case falls through to
        // copying.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (RuntimeException e) {
            // Providers that reject the query throw here, and the copy below is still tried.
            Log.w("Tools", "查询图片路径失败：" + uri, e);
        }
        // The copy is named by the current time, so each call creates a new file in the internal
        // cache, which nothing here deletes.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = resolver.openInputStream(uri);
            // writeStreamToDisk closes the stream. openInputStream may throw
            // FileNotFoundException, which is caught as an IOException.
            if (in != null && writeStreamToDisk(file.getPath(), in)) return file.getPath();
        } catch (IOException | RuntimeException e) {
            Log.w("Tools", "读取图片失败：" + uri, e);
        }
        return null;
    }

    /**
     * 毫秒转成 "mm:ss"，满一小时为 "HH:mm:ss"；负数按 0 算
     */
    public static String longToTime(long millis) {
        // Example: 3,725,000 ms is 3725 s and gives "01:02:05", while 65,000 ms gives "01:05".
        // Below an hour, minutes run up to 59.
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 毫秒数字符串（可能为科学计数法）转成 yyyy-MM-dd，无法解析时返回空字符串
     */
    public static String formatDate(String millis) {
        try {
            // BigDecimal accepts forms such as "1.5E12", and longValue drops any fraction. A null
            // or non-numeric string throws, which returns "".
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new BigDecimal(millis).longValue());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * 字节数转成 B、KB、MB、GB、TB，保留两位小数，如 1536 得到 "1.50KB"
     */
    public static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        // Stops at TB, so anything larger stays in TB; for example, 2^50 bytes gives "1024.00TB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Plain bytes get no decimals, so 512 gives "512B"; 2,621,440 is divided twice to 2.5 and
        // prints "2.50MB".
        return new BigDecimal(size).setScale(unit == 0 ? 0 : 2, RoundingMode.HALF_UP).toPlainString() + units[unit];
    }

    /**
     * null、空字符串和无法解析的内容返回 0
     */
    public static float parseFloat(String str) {
        if (TextUtils.isEmpty(str)) return 0;
        try {
            // Surrounding whitespace is trimmed; Float.parseFloat also accepts forms such as "1e3"
            // and "NaN".
            return Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 单行文本输入对话框，最多 maxLength 个字
     */
    public static void showTextInputDialog(Activity activity, String text, String hint, int maxLength, OnTextInputListener listener) {
        showInputDialog(activity, text, hint, maxLength, false, listener);
    }

    /**
     * 多行文本输入对话框，最多 maxLength 个字
     */
    public static void showMulLineTextInputDialog(Activity activity, String text, String hint, int maxLength, OnTextInputListener listener) {
        showInputDialog(activity, text, hint, maxLength, true, listener);
    }

    private static void showInputDialog(Activity activity, String text, String hint, int maxLength, boolean multiLine, OnTextInputListener listener) {
        EditText editText = new EditText(activity);
        // LengthFilter counts UTF-16 chars, so a character outside the Basic Multilingual Plane
        // uses two of maxLength.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (multiLine) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(3);
            editText.setMaxLines(6);
            editText.setGravity(Gravity.TOP | Gravity.START);
        } else {
            editText.setSingleLine(true);
        }
        editText.setHint(hint);
        editText.setText(text);
        // Places the caret at the end of the preset text.
        editText.setSelection(editText.getText().length());
        FrameLayout container = new FrameLayout(activity);
        // Converts 20dp to pixels; at density 3, the sides get 60px and the top 30px.
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText);

        // The positive button gets a null listener and the dialog is shown first, because
        // getButton returns the button only after show.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(container)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null)
                .show();
        // 替换确定按钮的点击，回调返回 false 时不关闭对话框
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // With a null listener, the dialog simply closes.
            if (listener == null || listener.onTextInput(editText)) dialog.dismiss();
        });
    }

    /**
     * 设置状态栏颜色（5.0 起）；lightStatusBar 为 true 时状态栏图标为深色（6.0 起）
     */
    public static void setStatusBar(Activity activity, int color, boolean lightStatusBar) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor takes effect only with translucent status cleared and the
            // bar-background flag added.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                // Keeps the other UI visibility flags and sets or clears only the light-status-bar
                // bit.
                int flags = decorView.getSystemUiVisibility();
                decorView.setSystemUiVisibility(lightStatusBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }
}
