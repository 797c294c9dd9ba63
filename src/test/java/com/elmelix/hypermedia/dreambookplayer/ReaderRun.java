package com.elmelix.hypermedia.dreambookplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import com.elmelix.hypermedia.core.MTopLayout;
import java.time.Duration;
import java.util.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/**
 * Reader screens under the paused looper: MTopLayout's main loop posts itself every frame, so a
 * step holds the loops, runs what is due (a frame), draws the window if asked and lets them go.
 */
class ReaderRun {
  private static final List<ReaderRun> RUNS = new ArrayList<>();
  final ActivityController<? extends Activity> c;

  /** visible: attach the window (not while a loop may start). */
  ReaderRun(Class<? extends Activity> cls, Intent in, boolean visible) {
    // StatFs on the book root answers these block counts.
    ShadowStatFs.registerStats(FileSearchActivity.root, 100000, 100000, 100000);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    c = Robolectric.buildActivity(cls, in).create().start().postCreate(null).resume();
    // Each Robolectric test has a new Application, so runs from earlier tests are dropped rather
    // than closed.
    RUNS.removeIf(run -> run.a().getApplication() != RuntimeEnvironment.getApplication());
    RUNS.add(this);
    if (visible) held(c::visible);
  }

  /** For @After: MTopLayout keeps app objects and views in statics. */
  static void closeAll() {
    // Already destroyed activities are skipped; the loops are held so teardown runs nothing from
    // the main loop.
    for (ReaderRun run : RUNS) if (!run.a().isDestroyed()) held(() -> run.c.pause().stop().destroy());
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

  private static MTopLayout find(View v) {
    if (v instanceof MTopLayout) return (MTopLayout) v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      MTopLayout f = find(((ViewGroup) v).getChildAt(i));
      if (f != null) return f;
    }
    return null;
  }

  /**
   * Only loops that ran before are started again after r; stopped ones stay stopped.
   */
  private static void held(Runnable r) {
    List<MTopLayout> loops = new ArrayList<>();
    for (ReaderRun run : RUNS) {
      MTopLayout l = run.layout();
      if (l != null && l.getRunMainLoop()) loops.add(l);
    }
    loops.forEach(l -> l.setRunMainLoop(false));
    r.run();
    loops.forEach(l -> l.setRunMainLoop(true));
  }

  ReaderRun frame(long ms) {
    // The clock moves first, so tasks delayed up to ms become due in this frame.
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    held(() -> {
      ShadowLooper looper = shadowOf(Looper.getMainLooper());
      for (int n = 0; n < 300 && !looper.isIdle(); n++) looper.runOneTask(); // bounded: a loop may start
      View root = a().getWindow().getDecorView();
      // Drawn only once laid out; a zero width would make createBitmap throw.
      if (root.isDirty() && root.getWidth() > 0)
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    });
    return this;
  }

  ReaderRun frames(int n) {
    for (int i = 0; i < n; i++) frame(20);
    return this;
  }

  /** Frames until background work answered, 10 s at most. */
  ReaderRun until(java.util.function.BooleanSupplier done) throws InterruptedException {
    // Background threads run on real time, so this sleeps for real between 10 ms frames, for 10 s
    // at most.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; frame(10))
      Thread.sleep(10);
    return this;
  }
}
