package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's activities under Robolectric as a phone would: the started intents are followed. */
public final class AppRun {
    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent of the app, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(app(), info.activityInfo.name);
    }

    /** Creates, starts and resumes the activity named by the intent's component. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            pump(300);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent the app started last and nobody has taken yet, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the launcher activity, then each activity started on the way, until one starts no other. */
    public static List<Activity> launch() {
        List<Activity> screens = new ArrayList<>();
        Intent next = launcherIntent();
        while (next != null && screens.size() < 10) {
            screens.add(start(next));
            next = nextStarted();
        }
        return screens;
    }

    /** Runs the main looper for about ms milliseconds, letting background work deliver its results. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds; returns whether it held. */
    public static boolean pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump(50);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the shown views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The shown view under root whose text is text, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the dialog's preview shows its photo, loaded, over most of the dialog's width and height. */
    public static boolean showsPhoto(Dialog dialog) {
        ImageView preview = dialog.findViewById(R.id.previewImageview);
        View window = dialog.getWindow().getDecorView();
        return pumpUntil(() -> preview.getDrawable() != null && preview.getWidth() * 2 > window.getWidth()
                && preview.getHeight() * 2 > window.getHeight());
    }

    /** The texts of the activity's window and of the dialog shown last, if it is showing. */
    public static List<String> screenTexts(Activity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /**
     * Points both proxy settings at a local socket that answers every request with 503, as a server
     * that is down, until the returned action restores them. (A refused proxy port would not do: the
     * JDK then tries the real host directly.)
     */
    public static Runnable serverDown() {
        String http = System.getProperty("http.proxyPort");
        String https = System.getProperty("https.proxyPort");
        ServerSocket down;
        try {
            down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread answers = new Thread(() -> {
            while (!down.isClosed()) {
                try (Socket socket = down.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line;
                    do {
                        line = in.readLine();
                    } while (line != null && !line.isEmpty());
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        answers.setDaemon(true);
        answers.start();
        System.setProperty("http.proxyPort", String.valueOf(down.getLocalPort()));
        System.setProperty("https.proxyPort", String.valueOf(down.getLocalPort()));
        return () -> {
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
            try {
                down.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Runs body while the server is down (see serverDown()). */
    public static void serverDown(Runnable body) {
        Runnable restore = serverDown();
        try {
            body.run();
        } finally {
            restore.run();
        }
    }
}
