/*
 * Stand-in for a device, run by stubs/start (not a test: Surefire's name patterns skip it).
 * Runs the app under Robolectric as a phone would: launches an activity, grants the manifest's
 * permissions, real storage figures through StatFs, one back camera; does the user's steps;
 * follows started activities; prints the current screen and saves a PNG screenshot.
 */
package cn.pelnevo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  static final String SEP = "\u001f";

  public static void main(String[] args) {
    System.setProperty("start.args", String.join(SEP, args));
    Result r = new JUnitCore().run(Request.method(Launcher.class, "device"));
    for (Failure f : r.getFailures()) {
      Throwable t = f.getException();
      System.err.println(t.getClass().getName().endsWith("$Stop") ? "start: " + t.getMessage() : f.getTrace());
    }
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /** A step that cannot be done (no such view, unknown step): reported without a trace. */
  static class Stop extends RuntimeException {
    Stop(String m) { super(m); }
  }

  /** One activity on the back stack; state: C created only, R resumed, P paused, S stopped. */
  static class Screen {
    final ActivityController<? extends Activity> c; final Intent in; final int rq; char state = 'C';
    Screen(ActivityController<? extends Activity> c, Intent in, int rq) { this.c = c; this.in = in; this.rq = rq; }
    Activity a() { return c.get(); }
  }

  final Deque<Screen> stack = new ArrayDeque<>();
  final List<String> started = new ArrayList<>();
  final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
  Application app;
  Intent first;

  @Test
  public void device() throws Exception {
    app = RuntimeEnvironment.getApplication();
    String all = System.getProperty("start.args", "");
    List<String> steps = new ArrayList<>(all.isEmpty() ? List.of() : Arrays.asList(all.split(SEP, -1)));
    String cls = !steps.isEmpty() && steps.get(0).matches("[\\w.$]*\\.[\\w.$]+") ? steps.remove(0) : null;
    if (cls != null && cls.startsWith(".")) cls = app.getPackageName() + cls;
    first = cls != null ? new Intent().setClassName(app, cls)
        : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (first == null) throw new Stop("the manifest names no launcher activity");
    for (Iterator<String> it = steps.iterator(); it.hasNext(); ) {
      String s = it.next();
      if (s.startsWith("extra:")) { extra(s.substring(6)); it.remove(); }
    }
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    device(app);
    String stop = null;
    try {
      launch(first, -1);
      pump();
      for (String s : steps) {
        System.out.println("> " + s);
        step(s);
        pump();
      }
    } catch (Stop e) {
      stop = e.getMessage();
    } catch (Throwable t) {
      System.out.println("the app crashed:");
      t.printStackTrace(System.out);
      stop = "the app crashed: " + t;
    }
    report();
    if (stop != null) throw new Stop(stop);
  }

  /** extra:name=value (a String), or extra:int:name=5, extra:long:name=5, extra:bool:name=true. */
  void extra(String e) {
    int eq = e.indexOf('=');
    if (eq < 0) throw new Stop("extra needs name=value: " + e);
    String n = e.substring(0, eq), v = e.substring(eq + 1);
    if (n.startsWith("int:")) first.putExtra(n.substring(4), Integer.parseInt(v));
    else if (n.startsWith("long:")) first.putExtra(n.substring(5), Long.parseLong(v));
    else if (n.startsWith("bool:")) first.putExtra(n.substring(5), Boolean.parseBoolean(v));
    else first.putExtra(n, v);
  }

  /** What this phone has: the manifest's permissions, real storage figures, one back camera. */
  static void device(Application app) throws Exception {
    String[] perms = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    if (perms != null) shadowOf(app).grantPermissions(perms);
    File d = app.getFilesDir();
    long b = ShadowStatFs.BLOCK_SIZE;
    ShadowStatFs.registerStats("/", (int) (d.getTotalSpace() / b), (int) (d.getFreeSpace() / b),
        (int) (d.getUsableSpace() / b));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Camera.CameraInfo ci = new Camera.CameraInfo();
    ci.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ci.orientation = 90;
    ShadowCamera.addCameraInfo(0, ci);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
  }

  // ---- steps: add new kinds here (the reader helper adds tap:<x>,<y> and core:<what>) ----
  void step(String s) throws Exception {
    int c = s.indexOf(':');
    String op = c < 0 ? s : s.substring(0, c), arg = c < 0 ? null : s.substring(c + 1);
    if (top() == null && !op.equals("restart") && !op.equals("wait")) throw new Stop("no screen is open for " + s);
    switch (op) {
      case "type": {
        int eq = arg == null ? -1 : arg.indexOf('=');
        if (eq < 0) throw new Stop("type needs <viewId>=<text>: " + s);
        View v = find(arg.substring(0, eq));
        if (!(v instanceof TextView) || !v.isEnabled()) throw new Stop(arg.substring(0, eq) + " is not a text field one can type into");
        v.requestFocus();
        ((TextView) v).setText(arg.substring(eq + 1));
        break;
      }
      case "click": click(find(arg)); break;
      case "back": {
        View root = roots().get(0);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        break;
      }
      case "wait":
        if (arg != null) pass(Long.parseLong(arg));
        settle();
        break;
      case "restart": {
        while (!stack.isEmpty()) close(stack.peekLast(), false);
        launch(new Intent(first), -1);
        break;
      }
      default: throw new Stop("unknown step: " + s);
    }
  }

  /** A finger on the view: the nearest clickable one from it up, or the list item it is in. */
  void click(View v) {
    for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
      if (x.isClickable()) {
        if (!x.isEnabled()) System.out.println("  (" + name(x) + " is disabled: nothing happens)");
        else x.performClick();
        return;
      }
      if (x.getParent() instanceof AdapterView) {
        AdapterView<?> a = (AdapterView<?>) x.getParent();
        int p = a.getPositionForView(x);
        a.performItemClick(x, p, a.getItemIdAtPosition(p));
        return;
      }
    }
    System.out.println("  (nothing there reacts to a tap)");
  }

  /** A visible view by id name (the app's, else android's) or by its text, topmost window first. */
  View find(String what) {
    if (what == null || what.isEmpty()) throw new Stop("which view?");
    int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
    if (id == 0) id = app.getResources().getIdentifier(what, "id", "android");
    for (View root : roots()) {
      View v = id == 0 ? null : byId(root, id);
      if (v == null) v = byText(root, what);
      if (v != null) return v;
    }
    throw new Stop("no visible view with id or text '" + what + "'");
  }

  static View byId(View v, int id) {
    if (!v.isShown()) return null;
    if (v.getId() == id) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = byId(((ViewGroup) v).getChildAt(i), id);
        if (f != null) return f;
      }
    return null;
  }

  static View byText(View v, String t) {
    if (!v.isShown()) return null;
    if (v instanceof TextView && t.contentEquals(((TextView) v).getText())
        || t.contentEquals(String.valueOf(v.getContentDescription()))) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = byText(((ViewGroup) v).getChildAt(i), t);
        if (f != null) return f;
      }
    return null;
  }

  /** Window roots a finger can reach, topmost first: dialogs down to the first modal one, else the activity. */
  List<View> roots() {
    List<View> r = new ArrayList<>();
    List<Dialog> ds = dialogs();
    for (int i = ds.size() - 1; i >= 0; i--) {
      r.add(ds.get(i).getWindow().getDecorView());
      if ((ds.get(i).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) return r;
    }
    if (top() != null) r.add(top().a().getWindow().getDecorView());
    return r;
  }

  List<Dialog> dialogs() {
    List<Dialog> r = new ArrayList<>();
    Activity a = top() == null ? null : top().a();
    for (Dialog d : ShadowDialog.getShownDialogs())
      if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == a)) r.add(d);
    return r;
  }

  Screen top() { return stack.peekLast(); }

  // ---- the activity stack, as the system keeps it ----
  void launch(Intent in, int rq) throws Exception {
    ComponentName cn = in.getComponent();
    String pkg = app.getPackageName();
    if (cn == null) {
      ResolveInfo ri = app.getPackageManager().resolveActivity(in, 0);
      if (ri != null && pkg.equals(ri.activityInfo.packageName)) cn = new ComponentName(pkg, ri.activityInfo.name);
    }
    if (cn == null || !pkg.equals(cn.getPackageName())) { started.add(in + " (outside the app)"); return; }
    started.add(cn.getClassName());
    int mode = ActivityInfo.LAUNCH_MULTIPLE;
    try { mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode; } catch (PackageManager.NameNotFoundException e) { }
    boolean singleTop = (in.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP;
    boolean clearTop = (in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode >= ActivityInfo.LAUNCH_SINGLE_TASK;
    if ((in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) for (Screen s : stack) s.a().finish();
    else if (clearTop) {
      Screen hit = null;
      for (Screen s : stack) if (!s.a().isFinishing() && s.a().getClass().getName().equals(cn.getClassName())) hit = s;
      if (hit != null) {
        for (Iterator<Screen> it = stack.descendingIterator(); it.hasNext(); ) {
          Screen s = it.next();
          if (s == hit) break;
          s.a().finish();
        }
        if (singleTop || mode >= ActivityInfo.LAUNCH_SINGLE_TASK) { newIntent(hit, in); return; }
        hit.a().finish();
      }
    }
    Screen t = top();
    if (singleTop && t != null && !t.a().isFinishing() && t.a().getClass().getName().equals(cn.getClassName())) {
      newIntent(t, in);
      return;
    }
    if (t != null && t.state == 'R') { t.c.pause(); t.state = 'P'; }
    Class<? extends Activity> k = Class.forName(cn.getClassName(), true, getClass().getClassLoader()).asSubclass(Activity.class);
    Screen s = new Screen(Robolectric.buildActivity(k, in), in, rq);
    stack.addLast(s);
    s.c.create();
    if (!s.a().isFinishing()) {
      s.c.start().postCreate(null).resume().visible().topActivityResumed(true);
      s.state = 'R';
    }
  }

  /** The screens above hit are finished by the caller; hit gets the intent once it is on top. */
  void newIntent(Screen s, Intent in) throws Exception {
    pump();
    if (s.state == 'R') s.c.pause();
    s.c.newIntent(in);
    if (s.state == 'S') s.c.restart();
    s.c.resume().topActivityResumed(true);
    s.state = 'R';
  }

  /** Ends a screen; if it was on top, the one below comes back (with its result if it asked). */
  void close(Screen s, boolean result) {
    boolean wasTop = s == top();
    if (s.state == 'R') s.c.pause();
    stack.remove(s);
    Screen b = top();
    if (wasTop && b != null) {
      if (b.state == 'S') b.c.restart();
      if (result && s.rq >= 0)
        shadowOf(b.a()).receiveResult(s.in, shadowOf(s.a()).getResultCode(), shadowOf(s.a()).getResultIntent());
      if (b.state != 'C') { b.c.resume().topActivityResumed(true); b.state = 'R'; }
    }
    if (s.state == 'R' || s.state == 'P') s.c.stop();
    s.c.destroy();
  }

  /** Runs what is due on the main looper and moves the stack along until nothing changes. */
  void pump() throws Exception {
    Object instr = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    for (int n = 0; n < 50; n++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!crashes.isEmpty()) throw new RuntimeException("a background thread crashed", crashes.get(0));
      boolean moved = false;
      List<ShadowActivity.IntentForResult> next = new ArrayList<>();
      for (ShadowActivity.IntentForResult f; (f = ReflectionHelpers.callInstanceMethod(instr, "getNextStartedActivityForResult")) != null; )
        next.add(0, f);
      ReflectionHelpers.callInstanceMethod(instr, "clearNextStartedActivities");
      for (ShadowActivity.IntentForResult f : next) { launch(f.intent, f.requestCode); moved = true; }
      for (Screen s : new ArrayList<>(stack))
        if (s.a().isFinishing()) { close(s, true); moved = true; }
      if (!moved) break;
    }
    for (Screen s : stack)
      if (s != top() && (s.state == 'R' || s.state == 'P')) {
        if (s.state == 'R') s.c.pause();
        s.c.stop().saveInstanceState(new Bundle());
        s.state = 'S';
      }
  }

  /** Lets ms pass on the real clock and on the looper's. */
  void pass(long ms) throws Exception {
    for (long t = 0; t < ms; t += 50) {
      long d = Math.min(50, ms - t);
      Thread.sleep(d);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
      pump();
    }
  }

  /** Waits (clocks moving) until the main looper is idle and no app thread works, 30 s at most. */
  void settle() throws Exception {
    long end = System.currentTimeMillis() + 30000;
    for (int calm = 0; calm < 4; ) {
      if (System.currentTimeMillis() > end) { System.out.println("  (still busy after 30 s)"); return; }
      pass(50);
      calm = busy() ? 0 : calm + 1;
    }
  }

  boolean busy() {
    if (!shadowOf(Looper.getMainLooper()).isIdle()) return true;
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      Thread t = e.getKey();
      ThreadGroup g = t.getThreadGroup();
      if (t == Thread.currentThread() || g == null || g.getName().equals("system")) continue;
      StackTraceElement[] st = e.getValue();
      if (t.getState() == Thread.State.RUNNABLE
          || st.length > 0 && st[0].getClassName().equals("java.lang.Thread") && st[0].getMethodName().startsWith("sleep"))
        return true;
    }
    return false;
  }

  // ---- what the screen shows ----
  void report() {
    System.out.println("=== screen");
    Screen s = top();
    if (s == null) System.out.println("no activity: the app is closed");
    else {
      System.out.println("activity: " + s.a().getClass().getName());
      dump(s.a().getWindow().getDecorView(), "  ");
      for (Dialog d : dialogs()) {
        StringBuilder b = new StringBuilder("dialog: " + d.getClass().getName());
        CharSequence title = ((ShadowDialog) Shadow.extract(d)).getTitle();
        if (title != null && title.length() > 0) b.append(" title \"").append(title).append('"');
        if (d instanceof AlertDialog) {
          CharSequence m = ((ShadowAlertDialog) Shadow.extract(d)).getMessage();
          if (m != null) b.append(" message \"").append(m).append('"');
          for (int w : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            View bt = ((AlertDialog) d).getButton(w);
            if (bt instanceof TextView && bt.isShown()) b.append(" button \"").append(((TextView) bt).getText()).append('"');
          }
        }
        System.out.println(b);
        dump(d.getWindow().getDecorView(), "  ");
      }
    }
    System.out.println("toasts shown:");
    for (Toast t : shadowOf(app).getShownToasts())
      System.out.println("  \"" + ReflectionHelpers.getField(Shadow.extract(t), "text") + "\"");
    System.out.println("activities started:");
    for (String a : started) System.out.println("  " + a);
    if (s != null) System.out.println("screenshot: " + screenshot(s.a()));
  }

  /** Visible views that have an id name or a text, indented under their parents. */
  void dump(View v, String ind) {
    if (!v.isShown()) return;
    String n = name(v), line = "";
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      if (t.length() > 0) line += " \"" + t.getText() + "\"";
      else if (t.getHint() != null) line += " hint \"" + t.getHint() + "\"";
    }
    if (v.getContentDescription() != null) line += " desc \"" + v.getContentDescription() + "\"";
    if (v instanceof Checkable) line += ((Checkable) v).isChecked() ? " [checked]" : " [unchecked]";
    if (!v.isEnabled()) line += " [disabled]";
    boolean show = !n.isEmpty() || !line.isEmpty();
    if (show) System.out.println(ind + v.getClass().getSimpleName() + (n.isEmpty() ? "" : " #" + n) + line);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), show ? ind + "  " : ind);
  }

  String name(View v) {
    if (v.getId() == View.NO_ID) return "";
    try { return v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { return ""; }
  }

  /** The activity's window with its dialogs over it (dimmed behind when they ask). */
  String screenshot(Activity a) {
    try {
      shadowOf(Looper.getMainLooper()).idle();
      View dv = a.getWindow().getDecorView();
      DisplayMetrics m = a.getResources().getDisplayMetrics();
      int w = dv.getWidth() > 0 ? dv.getWidth() : m.widthPixels, h = dv.getHeight() > 0 ? dv.getHeight() : m.heightPixels;
      Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(bm);
      c.drawColor(Color.BLACK);
      dv.draw(c);
      for (Dialog d : dialogs()) {
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
        View v = d.getWindow().getDecorView();
        c.save();
        c.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
        v.draw(c);
        c.restore();
      }
      File f = new File(System.getProperty("start.out", "target"), "screens/" + a.getClass().getSimpleName() + "-"
          + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".png");
      f.getParentFile().mkdirs();
      try (FileOutputStream o = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
      return f.getAbsolutePath();
    } catch (Exception e) {
      return "(none: " + e + ")";
    }
  }
}
