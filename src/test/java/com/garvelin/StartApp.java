package com.garvelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvelin.activity.StartActivity;
import com.garvelin.application.GarvelinApplication;
import com.garvelin.backend.Backend;
import com.garvelin.interfaces.NetworkConfig;
import com.garvelin.net.ClientImpl;
import com.garvelin.utils.DeviceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test (surefire's default includes don't match its name; the test command
 * does not run it). Run it with: mvn -q test -Dtest=StartApp
 *
 * It starts the backend replacement on loopback ports, points the app at it (the "Local" network
 * config, chosen through the app's own network_config_name setting before the client reads it),
 * launches StartActivity the way the launcher does, lets the 3 s splash run out, opens the screen
 * the splash started, prints its class and visible texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.LocalApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final String NETWORK_CONFIG = "Local";

    private static Backend backend;

    /**
     * The app's Application; before its onCreate builds the network client, the backend is
     * started and the app's setting names the config pointing at it.
     */
    public static class LocalApplication extends GarvelinApplication {
        @Override
        public void onCreate() {
            try {
                backend = Backend.start(0);
            } catch (IOException e) {
                throw new IllegalStateException("The backend replacement did not start", e);
            }
            String domain = isDebug() ? ClientImpl.DOMAIN_TEST : ClientImpl.DOMAIN_PRODUCTION;
            new NetworkConfig(NETWORK_CONFIG, domain, backend.apiBase(), backend.socketUrl(), backend.webBase());
            getSharedPreferences(DeviceStore.PREFERENCE_FILE_NAME, MODE_PRIVATE).edit()
                    .putString(DeviceStore.PREFERENCE_NETWORK_CONFIG_NAME, NETWORK_CONFIG)
                    .commit();
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Backend: " + backend.apiBase() + " (socket " + backend.socketUrl() + ")");

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Robolectric.buildActivity(StartActivity.class, launcher).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            Intent next = shadowOf(app).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            settle();

            System.out.println("Screen: " + screen.getName());
            View decor = activity.getWindow().getDecorView();
            printTexts(decor);
            File png = writePng(activity, decor, new File("target/start.png"));
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
    }

    /** Lets answers from the backend arrive and be handled on the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  text: " + text);
            } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                System.out.println("  hint: " + textView.getHint());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static File writePng(Activity activity, View decor, File file) throws IOException {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
