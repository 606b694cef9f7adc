/*
 * Records every uncaught exception that reaches it to a timestamped file under the app's files
 * directory, then passes the same exception to whatever default handler was installed before.
 * getInstance hands out the one shared instance, and init must have run before a crash, because
 * saveCrashInfo reads the context that init stores.
 */
package com.jr.bookstore;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 异常捕获器：未捕获的异常先记录到 getFilesDir()/crash/ 下的文件（时间、线程、堆栈），
 * 再交给原来的默认处理器。
 */
public class CrashHandlerUtil implements Thread.UncaughtExceptionHandler {
    private static final CrashHandlerUtil INSTANCE = new CrashHandlerUtil();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandlerUtil() {
    }

    public static CrashHandlerUtil getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is kept rather than the caller's, so the handler outlives
        // whichever component called init.
        this.context = context.getApplicationContext();
        // 再次调用时不能把自己当成原来的处理器，否则会无限递归
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The file is written first, so the record exists even if the previous handler ends the
        // process and never returns.
        saveCrashInfo(thread, throwable);
        // This is null when no default handler existed at init; the exception then stops here
        // after being saved.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable throwable) {
        Date now = new Date();
        File dir = new File(context.getFilesDir(), "crash");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("CrashHandlerUtil", "无法创建目录：" + dir);
            return;
        }
        // The file name carries milliseconds, so crashes in different milliseconds get separate
        // files.
        File file = new File(dir, "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(now) + ".txt");
        // try-with-resources closes the writer on every path. PrintWriter swallows its own write
        // errors, so this catch only sees an IOException from opening the FileWriter.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(now));
            writer.println("thread: " + thread.getName() + " (id " + thread.getId() + ")");
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            Log.e("CrashHandlerUtil", "崩溃信息保存失败", e);
        }
    }
}
