/*
 * Stand-in for a phone, run by stubs/start (not a test: Surefire's name patterns skip this class).
 * Under Robolectric: launches an activity, grants the manifest's permissions, real storage figures
 * through StatFs, one back camera, an IMEI, the device parts in PhoneParts; does the user's steps,
 * follows started activities; at the end prints the current screen and saves a PNG screenshot.
 */
package cn.pelnevo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import com.elmelix.hypermedia.core.MTopLayout;
import com.elmelix.hypermedia.core.ShadowCoreLib;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneParts.PhoneCamera.class, PhoneParts.PhoneRecorder.class, PhoneParts.PhoneVideoView.class, PhoneParts.PhoneWallpaper.class})
public class Launcher {
  static final String SEP = "\u001f";

  public static void main(String[] args) {
    System.setProperty("start.args", String.join(SEP, args)); // the sandbox loads its own copy of this class
    Result r = new JUnitCore().run(Request.method(Launcher.class, "device"));
    for (Failure f : r.getFailures())
      System.err.println(f.getException().getClass().getName().endsWith("$Stop") ? "start: " + f.getMessage() : f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /** A step that cannot be done: told without a trace. */
  static class Stop extends RuntimeException { Stop(String m) { super(m); } }

  /** An activity on the back stack; state: C created only, R resumed, P paused, S stopped. */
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
  Screen asked; // the outside app last started for a result: the asking screen, its intent and request code

  @Test
  public void device() throws Exception {
    app = RuntimeEnvironment.getApplication();
    List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("start.args").split(SEP, -1)));
    steps.remove("");
    String cls = !steps.isEmpty() && steps.get(0).matches("[\\w.$]*\\.[\\w.$]+") ? steps.remove(0) : null;
    if (cls != null && cls.startsWith(".")) cls = app.getPackageName() + cls;
    first = cls != null ? new Intent().setClassName(app, cls)
        : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (first == null) throw new Stop("the manifest names no launcher activity");
    for (String s : steps) if (s.startsWith("extra:")) extra(s.substring(6));
    steps.removeIf(s -> s.startsWith("extra:"));
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    phone();
    String stop = null;
    try {
      launch(first, -1);
      pump();
      for (String s : steps) {
        System.out.println("> " + s);
        step(s);
        pump();
      }
    } catch (Stop e) { stop = e.getMessage();
    } catch (Throwable t) {
      System.out.println("the app crashed:");
      t.printStackTrace(System.out);
      stop = "the app crashed: " + t;
    }
    report();
    if (stop != null) throw new Stop(stop);
  }

  /** extra:name=value (a String) or extra:int:name=5. */
  void extra(String e) {
    String[] nv = e.split("=", 2);
    if (nv.length < 2) throw new Stop("extra needs name=value: " + e);
    if (nv[0].startsWith("int:")) first.putExtra(nv[0].substring(4), Integer.parseInt(nv[1]));
    else first.putExtra(nv[0], nv[1]);
  }

  /** What this phone has: the manifest's permissions, real storage figures, one back camera, an IMEI. */
  void phone() throws Exception {
    PackageManager pm = app.getPackageManager();
    String[] perms = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    if (perms != null) shadowOf(app).grantPermissions(perms);
    File d = app.getFilesDir();
    long b = ShadowStatFs.BLOCK_SIZE;
    ShadowStatFs.registerStats("/", (int) (d.getTotalSpace() / b), (int) (d.getFreeSpace() / b), (int) (d.getUsableSpace() / b));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Camera.CameraInfo ci = new Camera.CameraInfo(); // facing back (0)
    ci.orientation = 90;
    ShadowCamera.addCameraInfo(0, ci);
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0)); // every media file: a 10 s clip
    shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
  }

  /**
   * The reader's main loop (MTopLayout) posts itself again every frame, so the looper is never
   * idle while it runs: it is held while the looper runs what is due (a frame included).
   */
  List<MTopLayout> hold() {
    List<MTopLayout> held = new ArrayList<>();
    for (Screen s : stack) {
      MTopLayout l = layoutIn(s.a().getWindow().getDecorView());
      if (l != null && l.getRunMainLoop()) { l.setRunMainLoop(false); held.add(l); }
    }
    return held;
  }

  /** Lets held loops go again, but not one whose screen ended meanwhile (its layout is destroyed). */
  static void release(List<MTopLayout> held) {
    held.forEach(l -> { if (!((Activity) l.getContext()).isFinishing()) l.setRunMainLoop(true); });
  }

  static MTopLayout layoutIn(View v) {
    if (v instanceof MTopLayout) return (MTopLayout) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        MTopLayout l = layoutIn(((ViewGroup) v).getChildAt(i));
        if (l != null) return l;
      }
    return null;
  }

  /**
   * Runs what is due on the main looper (bounded: a reader loop may start meanwhile) and, as the
   * display would, draws the top window when something in it asked for a redraw.
   */
  void idle() {
    List<MTopLayout> held = hold();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (int n = 0; n < 300 && !looper.isIdle(); n++) looper.runOneTask();
    View root = top() == null ? null : top().a().getWindow().getDecorView();
    if (root != null && root.isDirty() && root.getWidth() > 0) { // at the display's time, so animations move on
      ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
      root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }
    release(held);
  }

  // ---- the steps; new kinds go in this switch ----
  void step(String s) throws Exception {
    String[] oa = s.split(":", 2);
    String op = oa[0], arg = oa.length > 1 ? oa[1] : null;
    if (top() == null && !op.equals("restart") && !op.equals("wait")) throw new Stop("no screen is open for " + s);
    switch (op) {
      case "type": {
        String[] vt = arg == null ? new String[0] : arg.split("=", 2);
        if (vt.length < 2) throw new Stop("type needs <viewId>=<text>: " + s);
        View v = find(vt[0]);
        if (!(v instanceof EditText) || !v.isEnabled()) throw new Stop(vt[0] + " is no text field one can type into");
        v.requestFocus();
        ((EditText) v).setText(vt[1]);
        break;
      }
      case "click": click(find(arg)); break;
      case "back":
        for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
          roots().get(0).dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_BACK));
        break;
      case "wait":
        if (arg != null) pass(Long.parseLong(arg));
        settle();
        break;
      case "restart":
        while (!stack.isEmpty()) close(top(), false);
        // Unlike a new process, this reruns onCreate on the same Application object, so fields and
        // statics keep their values.
        app.onCreate(); // the new process's application: it reads the saved data again
        launch(new Intent(first), -1);
        break;
      case "tap": case "drag": case "drag2": { // fingers down at x1,y1, moving in steps to x2,y2 (tap: none), up
        String[] p = arg == null ? new String[0] : arg.split(",");
        if (p.length != (op.equals("tap") ? 2 : 4)) throw new Stop(op + (op.equals("tap") ? " needs <x>,<y>: " : " needs <x1>,<y1>,<x2>,<y2>: ") + s);
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) v[i] = Float.parseFloat(p[i % p.length]);
        int n = op.equals("drag2") ? 2 : 1, steps = op.equals("tap") ? 0 : 10, pi = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long t = SystemClock.uptimeMillis();
        View root = roots().get(0);
        fingers(root, t, MotionEvent.ACTION_DOWN, 1, v[0], v[1]);
        if (n == 2) fingers(root, t, MotionEvent.ACTION_POINTER_DOWN | pi, 2, v[0], v[1]);
        for (int k = 1; k <= steps; k++) fingers(root, t, MotionEvent.ACTION_MOVE, n, v[0] + (v[2] - v[0]) * k / steps, v[1] + (v[3] - v[1]) * k / steps);
        if (n == 2) fingers(root, t, MotionEvent.ACTION_POINTER_UP | pi, 2, v[2], v[3]);
        fingers(root, t, MotionEvent.ACTION_UP, 1, v[2], v[3]);
        break;
      }
      case "done": { // the keyboard's action key: the focused field's own IME action, as the IME sends it
        View f = roots().get(0).findFocus();
        if (!(f instanceof TextView)) throw new Stop("no text field has the focus");
        ((TextView) f).onEditorAction(((TextView) f).getImeOptions() & EditorInfo.IME_MASK_ACTION);
        break;
      }
      case "home": // the top screen goes to the background (Home key): paused and stopped, not finished
        if (top().state == 'R') top().c.pause();
        if (top().state != 'S') top().c.stop().saveInstanceState(new Bundle());
        top().state = 'S';
        break;
      case "return": // back from the background: restarted, started, resumed
        if (top().state != 'S') throw new Stop("the app is not in the background");
        top().c.restart().resume().topActivityResumed(true);
        top().state = 'R';
        break;
      case "answer": { // the outside app answers RESULT_OK: the camera writes the image to EXTRA_OUTPUT, the album hands its uri
        if (asked == null) throw new Stop("no outside app waits to answer: " + s);
        Intent in = asked.in, data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(in.getAction()))
          Files.copy(Paths.get(arg), Paths.get(((Uri) in.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), StandardCopyOption.REPLACE_EXISTING);
        else data = new Intent().setData(Uri.fromFile(new File(arg)));
        shadowOf(asked.a()).receiveResult(in, Activity.RESULT_OK, data);
        asked = null;
        break;
      }
      case "core": // the reader's stand-in core does one thing of its own (see ShadowCoreLib.core)
        try { ShadowCoreLib.core(arg == null ? "" : arg); } catch (IllegalArgumentException e) { throw new Stop(e.getMessage()); }
        break;
      default: throw new Stop("unknown step: " + s);
    }
  }

  /** One touch event of n fingers side by side (30 px apart), the first at x,y; then the looper runs. */
  void fingers(View root, long down, int action, int n, float x, float y) {
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      pp[i] = new MotionEvent.PointerProperties();
      pp[i].id = i;
      pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      pc[i] = new MotionEvent.PointerCoords();
      pc[i].x = x + 30 * i;
      pc[i].y = y;
      pc[i].pressure = pc[i].size = 1;
    }
    MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    root.dispatchTouchEvent(e);
    e.recycle();
    idle();
  }

  /** A finger on the view: the nearest clickable view from it up, or the list item it is in. */
  void click(View v) {
    for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
      if (x.isClickable()) {
        if (x.isEnabled()) x.performClick(); else System.out.println("  (disabled: nothing happens)");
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
    int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
    if (id == 0) id = app.getResources().getIdentifier(what, "id", "android");
    for (View root : roots()) {
      View v = id == 0 ? null : seek(root, id, null);
      if (v == null) v = seek(root, 0, what);
      if (v != null) return v;
    }
    throw new Stop("no visible view with id or text '" + what + "'");
  }

  static View seek(View v, int id, String text) {
    if (!v.isShown()) return null;
    if (text == null ? v.getId() == id
        : v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())
            || text.equals(String.valueOf(v.getContentDescription()))) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View f = seek(((ViewGroup) v).getChildAt(i), id, text);
      if (f != null) return f;
    }
    return null;
  }

  /** Windows a finger can reach, topmost first: dialogs down to the first modal one, else the activity. */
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

  /** Open dialogs of the top activity, in the order shown. */
  List<Dialog> dialogs() {
    List<Dialog> r = new ArrayList<>();
    Activity a = top() == null ? null : top().a();
    for (Dialog d : ShadowDialog.getShownDialogs())
      if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == a)) r.add(d);
    return r;
  }

  Screen top() { return stack.peekLast(); }

  // ---- the back stack, as the system keeps it ----
  void launch(Intent in, int rq) throws Exception {
    String pkg = app.getPackageName();
    ComponentName cn = in.getComponent();
    ResolveInfo ri = cn == null ? app.getPackageManager().resolveActivity(in, 0) : null;
    if (ri != null && pkg.equals(ri.activityInfo.packageName)) cn = new ComponentName(pkg, ri.activityInfo.name);
    // An activity of another package is only recorded, not started as Android would start it; one
    // asked for a result waits for an answer step.
    if (cn == null || !pkg.equals(cn.getPackageName())) {
      started.add(in + " (outside the app)");
      if (rq >= 0) asked = new Screen(top().c, in, rq);
      return;
    }
    String name = cn.getClassName();
    started.add(name);
    int mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode, fl = in.getFlags();
    boolean single = (fl & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE;
    Screen hit = null;
    for (Screen s : stack) if (!s.a().isFinishing() && s.a().getClass().getName().equals(name)) hit = s;
    // Here this flag alone clears the stack, while Android honours it only with
    // FLAG_ACTIVITY_NEW_TASK.
    if ((fl & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) { stack.forEach(s -> s.a().finish()); hit = null; }
    else if (hit != null && ((fl & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode >= ActivityInfo.LAUNCH_SINGLE_TASK)) {
      for (Iterator<Screen> it = stack.descendingIterator(); it.hasNext(); ) { Screen s = it.next(); if (s == hit) break; s.a().finish(); }
      pump();
      if (!single) hit.a().finish();
    } else if (hit != top()) hit = null;
    if (hit != null && single && hit == top()) { // onNewIntent instead of a new instance
      if (hit.state == 'R') hit.c.pause();
      hit.c.newIntent(in);
      if (hit.state == 'S') hit.c.restart();
      hit.c.resume().topActivityResumed(true);
      hit.state = 'R';
      return;
    }
    Screen t = top();
    if (t != null && t.state == 'R') { t.c.pause(); t.state = 'P'; }
    Class<? extends Activity> k = Class.forName(name, true, getClass().getClassLoader()).asSubclass(Activity.class);
    Screen s = new Screen(Robolectric.buildActivity(k, in), in, rq);
    stack.addLast(s);
    s.c.create();
    if (!s.a().isFinishing()) {
      s.c.start().postCreate(null).resume();
      List<MTopLayout> held = hold();
      // visible() without its unbounded idle: a reader loop (MTopLayout) may start meanwhile
      ReflectionHelpers.setField(Activity.class, s.a(), "mDecor", s.a().getWindow().getDecorView());
      ReflectionHelpers.callInstanceMethod(Activity.class, s.a(), "makeVisible");
      idle();
      release(held);
      s.c.topActivityResumed(true);
      s.state = 'R';
    }
  }

  /** Ends a screen; if it was on top, the one below comes back (with the result, if it asked for one). */
  void close(Screen s, boolean result) {
    boolean wasTop = s == top();
    if (s.state == 'R') s.c.pause();
    stack.remove(s);
    Screen b = top();
    if (wasTop && b != null && b.state != 'C') {
      if (b.state == 'S') b.c.restart();
      if (result && s.rq >= 0)
        shadowOf(b.a()).receiveResult(s.in, shadowOf(s.a()).getResultCode(), shadowOf(s.a()).getResultIntent());
      b.c.resume().topActivityResumed(true);
      b.state = 'R';
    }
    if (s.state == 'R' || s.state == 'P') s.c.stop();
    s.c.destroy();
  }

  /** Runs what is due on the main looper and moves the back stack along until nothing changes. */
  void pump() throws Exception {
    Object instr = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    for (boolean moved = true; moved; ) {
      idle();
      if (!crashes.isEmpty()) throw new RuntimeException("a background thread crashed", crashes.get(0));
      moved = false;
      LinkedList<ShadowActivity.IntentForResult> next = new LinkedList<>(); // Robolectric hands out the newest first
      for (ShadowActivity.IntentForResult f; (f = ReflectionHelpers.callInstanceMethod(instr, "getNextStartedActivityForResult")) != null; )
        next.addFirst(f);
      ReflectionHelpers.callInstanceMethod(instr, "clearNextStartedActivities");
      for (ShadowActivity.IntentForResult f : next) { launch(f.intent, f.requestCode); moved = true; }
      for (Screen s : new ArrayList<>(stack))
        if (s.a().isFinishing()) { close(s, true); moved = true; }
    }
    for (Screen s : stack)
      if (s != top() && (s.state == 'R' || s.state == 'P')) {
        if (s.state == 'R') s.c.pause();
        s.c.stop().saveInstanceState(new Bundle());
        s.state = 'S';
      }
  }

  /** ms pass on the real clock and on the looper's. */
  void pass(long ms) throws Exception {
    for (long t = 0; t < ms; t += 50) {
      long d = Math.min(50, ms - t);
      Thread.sleep(d);
      ShadowSystemClock.advanceBy(Duration.ofMillis(d));
      pump();
    }
  }

  /** Waits (clocks moving) until the main looper is idle and no app thread works; 30 s at most. */
  void settle() throws Exception {
    long end = System.currentTimeMillis() + 30000;
    for (int calm = 0; calm < 4; calm = busy() ? 0 : calm + 1) {
      if (System.currentTimeMillis() > end) { System.out.println("  (still busy after 30 s)"); return; }
      pass(50);
    }
  }

  /** With the reader's loops held, one frame leaves the looper idle unless other work is due. */
  boolean hasOnlyLoops(List<MTopLayout> held) {
    if (held.isEmpty()) return false;
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (int n = 0; n < 300 && !looper.isIdle(); n++) looper.runOneTask();
    return looper.isIdle();
  }

  /** Some app thread runs (or sleeps in its work); native-only threads such as RenderThread do not count. */
  boolean busy() {
    List<MTopLayout> held = hold();
    boolean idle = shadowOf(Looper.getMainLooper()).isIdle() || hasOnlyLoops(held);
    release(held);
    if (!idle) return true;
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      Thread t = e.getKey();
      StackTraceElement[] st = e.getValue();
      if (t == Thread.currentThread() || st.length == 0 || t.getThreadGroup() == null
          || t.getThreadGroup().getName().equals("system")) continue;
      if (t.getState() == Thread.State.RUNNABLE || st[0].getClassName().equals("java.lang.Thread") && st[0].getMethodName().startsWith("sleep"))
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
          for (int w = -1; w >= -3; w--) { // BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL
            Button bt = ((AlertDialog) d).getButton(w);
            if (bt != null && bt.isShown()) b.append(" button \"").append(bt.getText()).append('"');
          }
        }
        System.out.println(b);
        dump(d.getWindow().getDecorView(), "  ");
      }
    }
    System.out.println("toasts shown:");
    for (Toast t : shadowOf(app).getShownToasts())
      System.out.println("  \"" + ReflectionHelpers.getField(Shadow.extract(t), "text") + "\"");
    System.out.println("errors logged:");
    for (ShadowLog.LogItem i : ShadowLog.getLogs()) if (i.type >= android.util.Log.ERROR) System.out.println("  " + i.tag + ": " + i.msg);
    System.out.println("activities started:");
    for (String a : started) System.out.println("  " + a);
    Bitmap w = PhoneParts.PhoneWallpaper.kept;
    if (w != null) System.out.println("wallpaper: " + w.getWidth() + "x" + w.getHeight());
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
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
      dump(((ViewGroup) v).getChildAt(i), show ? ind + "  " : ind);
  }

  static String name(View v) {
    try { return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { return ""; }
  }

  /** The activity's window with its dialogs centred over it (dimmed behind when they ask). */
  String screenshot(Activity a) {
    try {
      View dv = a.getWindow().getDecorView();
      int w = dv.getWidth(), h = dv.getHeight();
      Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(bm);
      c.drawColor(Color.BLACK);
      dv.draw(c);
      for (Dialog d : dialogs()) {
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
        View v = d.getWindow().getDecorView();
        c.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
        v.draw(c);
        c.translate((v.getWidth() - w) / 2f, (v.getHeight() - h) / 2f);
      }
      File f = new File(System.getProperty("start.out", "target"), "screens/" + a.getClass().getSimpleName() + "-"
          + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".png");
      f.getParentFile().mkdirs();
      try (FileOutputStream o = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
      return f.getAbsolutePath();
    } catch (Exception e) { return "(none: " + e + ")"; }
  }
}
