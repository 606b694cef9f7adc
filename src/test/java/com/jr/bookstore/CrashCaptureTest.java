/*
 * Checks that starting the app installs CrashHandlerUtil as the default uncaught-exception
 * handler. When init runs again with another default in place, the app's handler stays the
 * default, writes a record file under files/crash, and then passes the exception to the handler it
 * replaced.
 */
package com.jr.bookstore;

import com.jr.bookstore.main.MainActivity;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 37: an uncaught exception is recorded by CrashHandlerUtil and handed on to the handler before it. */
public class CrashCaptureTest extends AppTest {
    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() throws IOException {
        host.launch(MainActivity.class);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandlerUtil);
        // the handler that was in place before the app's, as at a process start
        List<Throwable> handedOn = new ArrayList<>();
        // A collecting handler is made the default first, so that the next init takes it as the
        // handler to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        CrashHandlerUtil.getInstance().init(host.app());
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException crash = new IllegalStateException("test crash in the reader");
        Thread worker = new Thread("worker-7");
        // The handler is called directly with a named thread rather than by throwing, so the test
        // thread itself never dies.
        handler.uncaughtException(worker, crash);

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        File[] records = new File(host.app().getFilesDir(), "crash").listFiles();
        // Exactly one record file, naming the thread and the exception's class and message.
        assertEquals(1, records.length);
        String record = new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(record.contains("thread: worker-7"));
        assertTrue(record.contains("java.lang.IllegalStateException: test crash in the reader"));
    }
}
