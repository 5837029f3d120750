/*
 * Starts one activity of the app under Robolectric with the StandIn backend running, then reports
 * what it shows. System properties choose the screen by full or simple class name, defaulting to
 * the launcher activity, preset shared preferences and add string extras. The main looper then
 * runs for three seconds so backend replies reach the views. Visible text and the latest toast are
 * printed, and the decor view is laid out at 1080×1920 and drawn to a PNG under target; finally
 * stops the backend even when the screen fails to start.
 */
package com.lanbetec.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetec.customer.Helper.SharedHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts one screen the way Android would, against the backend stand-in, and prints what it shows
 * (not a test: plain test runs skip it). See the README:
 * mvn -q test -Dtest=ShowScreen [-Dscreen=DocumentActivity] [-Dprefs=key=value,..] [-Dextras=key=value,..]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        StandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Preferences are written before the activity is built, so onCreate already sees them;
            // -Dprefs=access_token=token-x,token_type=Bearer stores two keys.
            for (String[] pair : pairs(System.getProperty("prefs"))) {
                SharedHelper.putKey(app, pair[0], pair[1]);
            }
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String screen = System.getProperty("screen", "");
            // Every declared activity is checked and the last match wins; "DocumentActivity"
            // matches a name ending in ".DocumentActivity", and an empty screen property keeps the
            // launch intent.
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!screen.isEmpty() && (info.name.equals(screen) || info.name.endsWith("." + screen))) {
                    intent = new Intent().setClassName(app, info.name);
                }
            }
            for (String[] pair : pairs(System.getProperty("extras"))) {
                intent.putExtra(pair[0], pair[1]);
            }
            // The class named by the intent's component is loaded and checked to be an Activity,
            // so buildActivity can create it with that intent.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idles the main looper every 10 ms for three seconds, a fixed wait because no single
            // condition marks every screen as loaded.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            print(root);
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // No window has laid out the decor view, so it is measured and laid out at exactly
            // 1080 by 1920 pixels to match the bitmap before drawing.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // The NATIVE graphics mode set on the class is what makes this draw put real pixels
            // into the bitmap.
            root.draw(new Canvas(bitmap));
            // The file is named after the activity class, so each screen replaces only its own
            // picture; the path is relative to the working directory.
            String png = "target/" + type.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png);
        } finally {
            StandIn.stop();
        }
    }

    /**
     * Turns "a=1,b=x=y" into {"a","1"} and {"b","x=y"}: items split at every comma, each item only
     * at its first '='. A null or empty property gives no pairs.
     */
    private static String[][] pairs(String list) {
        if (list == null || list.isEmpty()) {
            return new String[0][];
        }
        String[] items = list.split(",");
        String[][] pairs = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            pairs[i] = items[i].split("=", 2);
        }
        return pairs;
    }

    private static void print(View view) {
        // A view that is not visible returns before its children are visited, so nothing inside it
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shown text wins; an empty EditText prints its hint in brackets, and any other empty
            // TextView prints nothing. Line breaks become spaces so each view prints on one line.
            String shown = text.length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown.replace('\n', ' '));
            }
        }
        // Depth first, children in index order, so the output follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
