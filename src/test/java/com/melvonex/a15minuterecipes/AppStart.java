package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start (README): the launcher intent, then each activity it starts, until the first screen
 * a user works in. Prints each screen's activity and texts and saves target/start-screen.png.
 * -Dstart.lang=en stores a language first (and marks the introduction seen), so Home comes up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        String lang = System.getProperty("start.lang", "");
        if (!lang.isEmpty()) {
            AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", lang).putInt("welcome_done", 1).commit();
        }
        List<Activity> screens = AppRun.launch();
        Activity last = screens.get(screens.size() - 1);
        AppRun.pump(Long.getLong("start.wait", 3000));
        for (Activity screen : screens) {
            System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
            System.out.println(String.join(" | ", AppRun.screenTexts(screen)));
        }
        View root = last.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
    }
}
