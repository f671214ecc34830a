package com.welrotor.android.voicify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user does, under Robolectric: the launcher intent of this package, with a
 * speech recognizer installed. Prints each text the screen shows as the timed steps play, the
 * activity it ends on, and saves the screen as target/start.png. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.installRecognizer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher intent: " + launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        String shown = "";
        for (int ms = 0; ms <= 14000; ms += 250) {
            Device.idle(250);
            StringBuilder texts = new StringBuilder();
            collect(activity.getWindow().getDecorView(), texts);
            if (!texts.toString().equals(shown)) {
                shown = texts.toString();
                System.out.println("at " + (ms + 250) + " ms the screen shows: " + shown);
            }
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                System.out.println("at " + (ms + 250) + " ms it asks the recognizer: "
                        + shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
                break;
            }
        }
        System.out.println("ends on: " + activity.getClass().getName());

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder texts) {
        // Robolectric's ViewAnimator shadow keeps its own displayed child, so the text a
        // TextSwitcher was given may sit in the child it marks hidden: both are read.
        if (view.getVisibility() != View.VISIBLE && !(view.getParent() instanceof TextSwitcher)) return;

        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
