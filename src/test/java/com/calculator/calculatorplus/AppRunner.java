/*
 * Keeps its own stack of activity controllers, top first, and plays the system around them: it
 * starts, stops, resumes and destroys them for each action and for each start the app requests.
 * Every action is followed by simulated frames on the main looper, a pass over the starts the app
 * asked for, and a vibration report. windows() orders the window roots from that stack, and find,
 * key and print all rely on that order, with the topmost window last. The clock moves forward in
 * 16 ms steps inside frames and drag; only wait also sleeps in real time.
 */
package com.calculator.calculatorplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.calculator.calculatorplus.config.RemoteConfig;
import com.calculator.calculatorplus.ui.floatwindow.FloatWindowManager;
import com.calculator.calculatorplus.ui.history.HistoryStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

import com.calculator.calculatorplus.evaluator.async.FormulaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The start command's host: starts the manifest's launcher activity under Robolectric on a phone's 360x640 dp screen,
 * applies the actions given in the system property "actions" (space separated), printing a vibration after the action
 * that made it, then prints what every window shows, bottom to top as a phone stacks them, and writes a PNG of each
 * (or that no activity is left when back ended the last one). The app's packages read the framework's clock.
 * Actions: tap:ID, longtap:ID, drag:ID:DX:DY[:FX:FY], back, rotate, grant:PERMISSION, start:CLASS[:NAME=VALUE...],
 * restart, wait:MS, print, remote:KEY:VALUE (a remote-config value, as the strategy server would send it),
 * strategy:ID:KEY=VALUE... (the strategy of service ID as the server last sent it), push:KEY=VALUE... (a push message's
 * data reaches the app's push handler; content=TEXT is the message's text).
 * Run it with: mvn -B -q test -Dtest=AppRunner -Dactions="tap:digit_2 tap:digit_plus"
 * With -Dcamera.picture=FILE the camera's pictures are that image, and the formula server stand-in runs (unless
 * -Dformula.server.down=true: then the app's server address is a port nothing listens on).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.calculator.calculatorplus") // a phone's screen; one clock
public class AppRunner {

    /**
     * Top of the stack is peek(); iteration runs from the newest activity to the oldest, which
     * layer() counts on.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Identity sets, so each SurfaceView gets its surface only once, whatever its equals does.
     */
    private final Set<Object> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Holds the WebView load records already reported as finished, compared by identity, so each
     * recorded load finishes once.
     */
    private final Set<Object> pages = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Kept so that restart can launch the same launcher activity again.
     */
    private Intent main;

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean reads a system property; it is false when the property is missing.
        boolean down = Boolean.getBoolean("formula.server.down");
        // The server is null when there is no camera picture or the server is meant to be down;
        // try-with-resources skips closing a null resource.
        try (FormulaServer server = System.getProperty("camera.picture") == null || down ? null : new FormulaServer()) {
            if (down) {
                // Port 0 binds a free port. The socket is closed right after its number is passed
                // on, so nothing listens on that port.
                try (ServerSocket closed = new ServerSocket(0)) {
                    FormulaServer.pointAt(closed.getLocalPort());
                }
            }
            runActions();
        }
    }

    private void runActions() throws Exception {
        // Starts the Robolectric clock at the real current time so that dates the app shows look
        // like today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the one clock (the app's reads it too) starts today
        main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if the manifest declares no launcher activity for this package.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        launch(main.setClassName(app, launcher.activityInfo.name));
        // An empty property splits into a single empty string, which the check below skips, so
        // only the launch and the final print happen.
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (action.isEmpty()) continue;
            System.out.println("> " + action);
            // Limit 0 splits at every ':' and drops trailing empty parts. For remote the limit is
            // 3, so "remote:k:a:b" gives [remote, k, a:b].
            apply(action.split(":", action.startsWith("remote:") ? 3 : 0)); // remote's VALUE may hold ':'
            // 1500 ms at a 16 ms step is 94 frames, which gives animations and posted work time to
            // run before the next action.
            frames(1500, false);
            followActivities();
            // The shadow's reported vibration length; reset after the check so that the next
            // action starts at zero.
            long vibrated = shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds();
            if (vibrated > 0) System.out.println("vibrate: " + vibrated + " ms");
            ShadowVibrator.reset(); // each vibration prints once
        }
        print();
    }

    private void apply(String[] a) throws Exception {
        switch (a[0]) {
            case "tap": // a view that takes no clicks (the floating bubble) is touched instead
                View tapped = find(a[1]);
                // A drag of 0, 0 from the centre is a down, ten moves in place and an up, which is
                // enough for touch listeners.
                if (tapped.isClickable()) tapped.performClick(); else drag(tapped, 0, 0, 0.5f, 0.5f);
                break;
            case "longtap": find(a[1]).performLongClick(); break;
            // FX and FY are read only when both are given; "drag:x:10:20:0.1" has five parts and
            // so still starts at the centre.
            case "drag": drag(find(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]),
                    a.length > 5 ? Float.parseFloat(a[4]) : 0.5f, a.length > 5 ? Float.parseFloat(a[5]) : 0.5f); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "grant": // SYSTEM_ALERT_WINDOW: the overlay permission, given on its settings screen
                if (a[1].endsWith("SYSTEM_ALERT_WINDOW")) ShadowSettings.setCanDrawOverlays(true);
                else shadowOf(app).grantPermissions(a[1].contains(".") ? a[1] : "android.permission." + a[1]);
                break;
            case "start":
                // A class name beginning with '.' is relative to the app's package.
                Intent start = new Intent().setClassName(app, a[1].startsWith(".") ? app.getPackageName() + a[1] : a[1]);
                for (Map.Entry<String, String> kv : pairs(a, 2).entrySet()) {  // numbers are ints, true/false booleans
                    // Only whole numbers become ints, "007" turns into 7, and a number too large
                    // for an int throws NumberFormatException.
                    if (kv.getValue().matches("-?\\d+")) start.putExtra(kv.getKey(), Integer.parseInt(kv.getValue()));
                    else if (kv.getValue().matches("true|false")) start.putExtra(kv.getKey(), Boolean.parseBoolean(kv.getValue()));
                    else start.putExtra(kv.getKey(), kv.getValue());
                }
                launch(start);
                break;
            case "restart": // the app's process ends and a new one starts: its activities, windows and memory go
                // Only the top activity is resumed, so only it needs pausing; the others are
                // already stopped and just get destroyed.
                if (!activities.isEmpty()) activities.peek().pause().stop();
                while (!activities.isEmpty()) activities.pop().destroy();
                // windows() is built before any removal, so removing from the window manager while
                // looping does not disturb the loop.
                for (View root : windows()) app.getSystemService(WindowManager.class).removeViewImmediate(root);
                // Clearing these singletons makes the next use build them fresh, as a new process
                // would.
                StartedScreens.forget(HistoryStore.class, "instance");
                StartedScreens.forget(FloatWindowManager.class, "instance");
                app.onCreate(); // the new process's application (it shows the floating bubble if it is on)
                launch(main);
                break;
            // A key with no value sends an empty string.
            case "remote": RemoteConfig.getInstance().update(new JSONObject().put(a[1], a.length > 2 ? a[2] : "")); break;
            case "strategy":
                // Every value goes in as a string, since pairs does no type conversion.
                JSONObject config = new JSONObject(pairs(a, 2));
                app.getSharedPreferences("strategy", 0).edit()
                        .putString("service_" + a[1], new JSONObject().put("configs", new JSONArray().put(config)).toString()).commit();
                break;
            case "push":
                Map<String, String> data = pairs(a, 1);
                // content is taken out of the data map, and is null when no content= part was
                // given.
                StartedScreens.push(data.remove("content"), data);
                break;
            case "wait": frames(Long.parseLong(a[1]), true); break;
            case "print": print(); break;
            case "rotate":
                // land is true whenever the screen is not already landscape, so each rotate
                // toggles between the two orientations.
                boolean land = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
                // Throws on an empty stack, for example after back has ended the last activity.
                activities.peek().configurationChange(new Configuration(app.getResources().getConfiguration())).visible();
                break;
            default: throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    /** The NAME=VALUE parts of an action from index from on; a part with no '=' is more of the value before (its ':'). */
    private static Map<String, String> pairs(String[] a, int from) {
        // "push:a=1:2:b=x" splits into [push, a=1, 2, b=x]; from index 1 this gives a="1:2" and
        // b="x". The first part must hold '=', otherwise kv[1] throws. A repeated name keeps its
        // last value.
        Map<String, String> pairs = new HashMap<>();
        String name = null;
        for (int i = from; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            if (kv.length == 1 && name != null) pairs.put(name, pairs.get(name) + ":" + a[i]);
            else pairs.put(name = kv[0], kv[1]);
        }
        return pairs;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // A top activity that is finishing is ended, with its windows removed, instead of being
        // kept stopped under the new one.
        if (!activities.isEmpty() && activities.peek().get().isFinishing()) end(activities.pop().pause().stop());
        else if (!activities.isEmpty()) activities.peek().pause().stop();
        // The intent must name a component, and Class.forName throws if that class is not on the
        // classpath.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the new activity through create, start, resume and visible.
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Does the host's part for what the app asked: starts its own activities (or brings their task forward), ends
     * finished ones. */
    private void followActivities() throws Exception {
        Intent next;
        // Drains every start the app has queued, including any that are queued while earlier ones
        // are being handled.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> running = null; // the running activity the intent names
            for (ActivityController<? extends Activity> c : activities) {
                // The stack iterates top first, so when several instances match, the last one kept
                // is the oldest.
                if (c.get().getComponentName().equals(next.getComponent())) running = c;
            }
            if (running != null && (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                // Android brings the running task to the front: its top activity resumes, no new one is made
                activities.peek().pause().stop().restart();
                boolean asks = (next.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0;
                // onNewIntent is delivered only when the named activity is already on top and the
                // intent asks for SINGLE_TOP or CLEAR_TOP; otherwise the top just resumes.
                if (running == activities.peek() && asks) running.newIntent(next);
                activities.peek().resume();
                frames(500, false);
            } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next);
                frames(500, false);
            } else {
                System.out.println("intent: " + next.getAction() + " " + next.getData() + " " + next.getExtras());
            }
        }
        // Repeats because the activity revealed under a finished one may itself be finishing; each
        // one below is restarted and resumed in turn.
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            end(activities.pop().pause().stop());
            if (!activities.isEmpty()) activities.peek().restart().resume();
            frames(500, false);
        }
    }

    /** Ends an activity as the system does: it is destroyed, and the windows it made (dialogs, popups) are removed. */
    private void end(ActivityController<? extends Activity> ended) {
        ended.destroy();
        // The ended activity has already been popped off the stack, and windows are matched to it
        // by identity through their context.
        for (View root : windows()) {
            if (activityOf(root) == ended.get()) app.getSystemService(WindowManager.class).removeViewImmediate(root);
        }
    }

    /** The windows from the bottom up as a phone stacks them: each activity's window with its dialogs and popups above
     * it, a newer activity above an older one, overlay windows (the floating bubble and calculator) above all. */
    private List<View> windows() {
        // A copy, because the list is sorted here and the caller may also change it.
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // List.sort is stable, so windows on the same layer keep the order WindowManagerGlobal
        // gave them.
        roots.sort(Comparator.comparingInt(this::layer));
        return roots;
    }

    /** A window's place: twice its activity's place in the stack (one more for a dialog or popup of it), overlays last. */
    private int layer(View root) {
        // Window types at or above FIRST_SYSTEM_WINDOW are the overlays, which always sort above
        // every activity.
        if (((LayoutParams) root.getLayoutParams()).type >= LayoutParams.FIRST_SYSTEM_WINDOW) return Integer.MAX_VALUE;
        // With B on top of A, B gets place 1, so its window is 2 and its dialogs 3, while A's
        // window is 0 and its dialogs 1.
        int place = activities.size();
        Activity owner = activityOf(root);
        for (ActivityController<? extends Activity> c : activities) {
            place--;
            if (c.get().getWindow().getDecorView() == root) return 2 * place;
            if (c.get() == owner) return 2 * place + 1;
        }
        // A window tied to no activity in the stack sorts below everything else.
        return -1;
    }

    /** The activity a dialog's or popup's window was made with (its context's), or null. */
    private static Activity activityOf(View root) {
        Context context = root.getContext();
        // Walks down the chain of ContextWrapper base contexts, such as a dialog's theme wrapper,
        // until it reaches an Activity or runs out.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The view with this id name (or a window whose view is of that class), looked for in the topmost window first. */
    private View find(String idName) {
        // getIdentifier returns 0 when there is no such name, which leads to the framework's ids
        // being tried next.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android"); // e.g. a dialog's button1
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            // Windows are checked from the top down; in each one, a match by class name, then by
            // id, then by content description wins before the next window is tried.
            View v = roots.get(i).getClass().getSimpleName().equals(idName) ? roots.get(i) : shown(roots.get(i), id);
            if (v != null) return v;
            ArrayList<View> described = new ArrayList<>(); // else a view with that description (a toolbar's arrow)
            roots.get(i).findViewsWithText(described, idName, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View d : described) if (d.isShown()) return d;
        }
        // Throwing here stops the run, so a mistyped id fails loudly instead of being skipped.
        throw new IllegalArgumentException("no view shown with id " + idName);
    }

    /** The first shown on-screen view with this id under v (a hidden keypad or another pager page may hold the same ids). */
    private View shown(View v, int id) {
        // getGlobalVisibleRect is false when a view is clipped off screen entirely, which skips
        // pager pages that are not being shown.
        if (v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
        // Searches depth first in child order, so the first match in layout order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private void key(int code) {
        List<View> roots = windows(); // the key goes to the topmost window that takes focus (the floating ones take none)
        // roots.get below throws if every window refuses focus.
        roots.removeIf(r -> (((LayoutParams) r.getLayoutParams()).flags & LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Drags from the point at fractions fx, fy of the view (0.5, 0.5 is its centre) by dx, dy. */
    private void drag(View v, float dx, float dy, float fx, float fy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A view at (100, 200) sized 80x40 with fx and fy of 0.5 is touched at (140, 220), in the
        // root window's coordinates.
        float x = at[0] + v.getWidth() * fx, y = at[1] + v.getHeight() * fy;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, one after each 16 ms step, each a tenth further along, so a drag takes 160 ms
        // of clock time.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        // The up event lands exactly at the end point, whatever rounding the moves had.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Lets time pass a frame at a time, drawing every window so that animations run; real time too if asked. */
    private void frames(long ms, boolean realTime) throws InterruptedException {
        // The time is rounded up to whole 16 ms frames; 500 ms runs 32 frames, which is 512 ms.
        for (long t = 0; t < ms; t += 16) {
            // Sleeping lets background threads make real progress between frames.
            if (realTime) Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            // The list is rebuilt every frame, so windows opened during the wait are drawn and get
            // their device events too.
            for (View root : windows()) {
                device(root);
                draw(root);
            }
        }
    }

    /** The device's part: a shown SurfaceView gets its surface once; a page a WebView loads finishes loading. */
    private void device(View v) {
        // surfaces.add is false for a SurfaceView that has already been handled, so its callbacks
        // fire once.
        if (v instanceof SurfaceView && v.isShown() && surfaces.add(v)) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            // The callback list is copied before the calls, so callbacks can register or
            // unregister while it is being walked.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
            }
        }
        if (v instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) v);
            // Only a load made with a base URL that has a WebViewClient is finished, and each load
            // record only once.
            if (web.getLastLoadDataWithBaseURL() != null && web.getWebViewClient() != null && pages.add(web.getLastLoadDataWithBaseURL())) {
                web.getWebViewClient().onPageFinished((WebView) v, web.getLastLoadDataWithBaseURL().baseUrl);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) device(((ViewGroup) v).getChildAt(i));
        }
    }

    private Bitmap draw(View root) {
        // A zero-size window cannot back a bitmap, so it gives null and print writes no image for
        // it.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void print() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // Earlier window PNGs are deleted so that a window count smaller than last time leaves no
        // stale images.
        for (File old : dir.listFiles((d, name) -> name.startsWith("window-"))) old.delete(); // only this print's PNGs
        if (activities.isEmpty()) System.out.println("no activity: the app's last activity ended");
        // The billing service's PurchaseLauncher log lines are echoed so that a purchase attempt
        // shows in the output.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchaseLauncher")) {
            System.out.println("billing: " + item.msg);
        }
        List<View> roots = windows();
        if (ShadowToast.getLatestToast() != null) System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        // Index i counts from the bottom window, and the same i is used in the PNG file name.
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
        // Invisible and gone views are skipped together with everything under them.
        if (v.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        // Screen coordinates, unlike drag, which uses window coordinates.
        v.getLocationOnScreen(at);
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for
                // ids that are not resources.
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
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
            // Tags are removed with a regular expression so that only the page's text is printed.
            line.append(" page \"").append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", "")).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
