package com.elmelix.hypermedia.dreambookplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.elmelix.hypermedia.core.MTopLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs reader screens under the paused main looper. MTopLayout's main loop posts itself again
 * every frame, so the looper is never idle while one runs: each step holds every running loop,
 * runs what is due (one frame included) and lets the loops go again.
 */
class ReaderRun {
  private static final List<ReaderRun> RUNS = new ArrayList<>();
  final ActivityController<? extends Activity> c;

  /** visible: attach the window (its idle must not meet a loop that starts meanwhile). */
  ReaderRun(Class<? extends Activity> cls, Intent in, boolean visible) {
    ShadowStatFs.registerStats(FileSearchActivity.root, 100000, 100000, 100000);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    c = Robolectric.buildActivity(cls, in).create().start().postCreate(null).resume();
    RUNS.removeIf(run -> run.a().getApplication() != RuntimeEnvironment.getApplication()); // an earlier test's
    RUNS.add(this);
    if (visible) held(c::visible);
  }

  /** Closes every screen (for @After: MTopLayout keeps app objects and views in statics). */
  static void closeAll() {
    for (ReaderRun run : RUNS)
      if (!run.a().isDestroyed()) held(() -> run.c.pause().stop().destroy());
    RUNS.clear();
  }

  static ReaderRun open(String path, boolean visible) {
    return new ReaderRun(DBPlayerTest.class, new Intent().putExtra(DBPlayerTest.EXTRA_CONTENTS_PATH, path), visible);
  }

  Activity a() {
    return c.get();
  }

  MTopLayout layout() {
    return find(a().getWindow().getDecorView());
  }

  static MTopLayout find(View v) {
    if (v instanceof MTopLayout) return (MTopLayout) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        MTopLayout f = find(((ViewGroup) v).getChildAt(i));
        if (f != null) return f;
      }
    return null;
  }

  /** Runs r with every main loop held, then lets them go again. */
  static void held(Runnable r) {
    List<MTopLayout> loops = new ArrayList<>();
    for (ReaderRun run : RUNS) {
      MTopLayout l = run.layout();
      if (l != null && l.getRunMainLoop()) {
        l.setRunMainLoop(false);
        loops.add(l);
      }
    }
    r.run();
    for (MTopLayout l : loops) l.setRunMainLoop(true);
  }

  /** Runs the tasks due now; bounded, since a main loop may start while they run. */
  static void idle() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (int n = 0; n < 300 && !looper.isIdle(); n++) looper.runOneTask();
  }

  /**
   * Lets ms pass, then runs what is due (every task posted so far and one frame) and, as the
   * display would, draws the window when something in it asked for it (here no surface does).
   */
  ReaderRun frame(long ms) {
    if (ms > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    held(ReaderRun::idle);
    View root = a().getWindow().getDecorView();
    if (root.isDirty() && root.getWidth() > 0)
      held(() -> root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888))));
    return this;
  }

  ReaderRun frames(int n) {
    for (int i = 0; i < n; i++) frame(20);
    return this;
  }

  /** Frames until background work (e.g. an extraction) has answered, 10 s at most. */
  ReaderRun until(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      frame(10);
    }
    return this;
  }
}
