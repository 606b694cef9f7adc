package com.jr.bookstore;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.jr.bookstore.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the stand-in server on a free loopback port, MainActivity under Robolectric,
 * then the user's actions from the script named by -Dscript (one a line), printing what the screen shows after
 * each. Run: mvn test -Dtest=Launcher [-Dscript=FILE]. Commands: tap ID, tap-text TEXT, type ID TEXT,
 * submit ID, type-dialog TEXT, sms ID PHONE (types the code the server sent), pick FILE (answers the app's album or file
 * request with it), item ID N, tap-in LIST N ID, swipe-row LIST N, touch X Y, press X Y, drag X1 Y1 X2 Y2 (X and Y
 * are fractions of the top window), back, restart, wait [MS] (lets MS of the app's time pass), screen,
 * shot FILE.png. Lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private final Host host = new Host();
    private StandInServer server;
    private int toastsSeen;

    @Test
    public void run() throws IOException {
        server = Host.serve();
        System.out.println("stand-in server: " + server.baseUrl());
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        host.launch(MainActivity.class);
        String script = System.getProperty("script");
        List<String> lines = script == null ? Collections.singletonList("shot target/screenshots/start.png")
                : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        print("start");
        try {
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    step(line);
                } catch (AssertionError e) {
                    System.out.println("!! " + e.getMessage());
                }
                if (host.isEmpty()) {
                    System.out.println("== the app has closed");
                    break;
                }
                print(line);
            }
        } finally {
            server.stop();
        }
    }

    private void step(String line) throws IOException {
        String[] words = line.split("\\s+", 3), all = line.split("\\s+");
        float[] at = new float[all.length];
        for (int i = 1; i < all.length && all[0].matches("touch|press|drag"); i++) {
            at[i] = Float.parseFloat(all[i]);
        }
        switch (words[0]) {
            case "tap":
                host.tap(words[1]);
                break;
            case "tap-text":
                host.tapText(line.substring(line.indexOf(' ') + 1));
                break;
            case "type":
                host.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "type-dialog":
                host.typeInDialog(words.length > 1 ? line.substring(line.indexOf(' ') + 1) : "");
                break;
            case "sms":
                host.type(words[1], server.store().smsCode(words[2]));
                break;
            case "pick":
                host.answerExternal(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(words[1]))));
                break;
            case "submit":
                host.submit(words[1]);
                break;
            case "item":
                host.item(words[1], Integer.parseInt(words[2]));
                break;
            case "tap-in":
                host.tapIn(all[1], Integer.parseInt(all[2]), all[3]);
                break;
            case "swipe-row":
                host.swipeLeft(all[1], Integer.parseInt(all[2]));
                break;
            case "touch":
                host.tapAt(at[1], at[2]);
                break;
            case "press":
                host.press(at[1], at[2]);
                break;
            case "drag":
                host.drag(at[1], at[2], at[3], at[4]);
                break;
            case "back":
                host.back();
                break;
            case "restart":
                host.restart();
                break;
            case "wait":
                // the app's clock and the wall clock both move on, so the app's own timer threads run as well
                long ms = words.length > 1 ? Long.parseLong(words[1]) : 0;
                host.pass(ms);
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                host.settle();
                break;
            case "screen":
                host.settle();
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                throw new AssertionError("unknown command " + words[0]);
        }
    }

    private void print(String step) {
        System.out.println("== " + step + " -> " + host.top().getClass().getSimpleName());
        System.out.println("   screen: " + String.join(" | ", Host.texts(host.top().getWindow().getDecorView())));
        Dialog dialog = Host.dialog();
        if (dialog != null) {
            System.out.println("   dialog: " + String.join(" | ", Host.texts(dialog.getWindow().getDecorView())));
        }
        PopupWindow popup = host.popup();
        if (popup != null && !Host.texts(popup.getContentView()).isEmpty()) {
            System.out.println("   popup: " + String.join(" | ", Host.texts(popup.getContentView())));
        }
        List<Toast> toasts = shadowOf(host.app()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("   toast: " + toastText(toasts.get(toastsSeen)));
        }
    }

    private static Object toastText(Toast toast) {
        try {
            Object shadow = Shadow.extract(toast);
            Field text = shadow.getClass().getDeclaredField("text");
            text.setAccessible(true);
            return text.get(shadow);
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    /** Draws the top activity's window, and a showing dialog's over a dim, into a PNG file. */
    private void shot(String file) throws IOException {
        View root = host.top().getWindow().getDecorView();
        Host.layout(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = Host.dialog();
        if (dialog != null) {
            canvas.drawColor(Color.argb(0x80, 0, 0, 0));
            View decor = dialog.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        File out = new File(file);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   shot: " + out.getAbsolutePath());
    }
}
