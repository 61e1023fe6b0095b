package com.calculator.calculatorplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.calculator.calculatorplus.config.RemoteConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command's host: starts the manifest's launcher activity under Robolectric, applies the actions given in
 * the system property "actions" (space separated), then prints what every window shows and writes a PNG of each.
 * Actions: tap:ID, longtap:ID, drag:ID:DX:DY, back, rotate, grant:PERMISSION, start:CLASS[:NAME=VALUE...], wait:MS,
 * remote:KEY:VALUE (a remote-config value, as the strategy server would send it).
 * Run it with: mvn -B -q test -Dtest=AppRunner -Dactions="tap:digit_2 tap:digit_plus"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        launch(main.setClassName(app, launcher.activityInfo.name));
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (action.isEmpty()) continue;
            System.out.println("> " + action);
            apply(action.split(":"));
            frames(1500, false);
            followActivities();
        }
        print();
    }

    private void apply(String[] a) throws Exception {
        switch (a[0]) {
            case "tap": find(a[1]).performClick(); break;
            case "longtap": find(a[1]).performLongClick(); break;
            case "drag": drag(find(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3])); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "grant": shadowOf(app).grantPermissions(a[1].contains(".") ? a[1] : "android.permission." + a[1]); break;
            case "start":
                Intent start = new Intent().setClassName(app, a[1].startsWith(".") ? app.getPackageName() + a[1] : a[1]);
                for (int i = 2; i < a.length; i++) {  // extras NAME=VALUE; true/false are booleans
                    String[] kv = a[i].split("=", 2);
                    if (kv[1].matches("true|false")) start.putExtra(kv[0], Boolean.parseBoolean(kv[1])); else start.putExtra(kv[0], kv[1]);
                }
                launch(start);
                break;
            case "remote": RemoteConfig.getInstance().update(new JSONObject().put(a[1], a.length > 2 ? a[2] : "")); break;
            case "wait": frames(Long.parseLong(a[1]), true); break;
            case "rotate":
                boolean land = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
                activities.peek().configurationChange(new Configuration(app.getResources().getConfiguration()));
                break;
            default: throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        if (!activities.isEmpty() && activities.peek().get().isFinishing()) activities.pop().pause().stop().destroy();
        else if (!activities.isEmpty()) activities.peek().pause().stop();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Does the host's part for what the app asked: starts its own activities, ends finished ones. */
    private void followActivities() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next);
                frames(500, false);
            } else {
                System.out.println("intent: " + next.getAction() + " " + next.getData() + " " + next.getExtras());
            }
        }
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            activities.peek().restart().resume();
            frames(500, false);
        }
    }

    private List<View> windows() {
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** The view with this id name, looked for in the topmost window first. */
    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no view shown with id " + idName);
    }

    private void key(int code) {
        List<View> roots = windows();
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void drag(View v, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Lets time pass a frame at a time, drawing every window so that animations run; real time too if asked. */
    private void frames(long ms, boolean realTime) throws InterruptedException {
        for (long t = 0; t < ms; t += 16) {
            if (realTime) Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            for (View root : windows()) draw(root);
        }
    }

    private Bitmap draw(View root) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void print() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        List<View> roots = windows();
        if (ShadowToast.getLatestToast() != null) System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            System.out.println("window " + i + ": " + root.getClass().getName());
            print(root, "  ");
            Bitmap bitmap = draw(root);
            if (bitmap == null) continue;
            File png = new File(dir, "window-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(app.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        line.append(" [").append(at[0]).append(',').append(at[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
