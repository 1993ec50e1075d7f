package com.example.hdpopt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: the box's state before a launch, and a launch that lets the app's background work finish. */
final class Box {

  static final File OPT = new File("/data/opt");
  static final File ETC = new File("/system/etc");
  static final File BOOT_SCRIPT = new File(ETC, "install-recovery.sh");
  static final File REBOOTS = new File("/data/reboot-requests");

  /** Clears the box's paths; root is the cached state a new process finds (-1 unknown, 0 none, 1 rooted). */
  static void prepare(int root, String installedVersion) throws Exception {
    Field state = MainActivity.class.getDeclaredField("systemRootState");
    state.setAccessible(true);
    state.setInt(null, root);
    new ProcessBuilder("rm", "-rf", OPT.getPath(), ETC.getPath(), REBOOTS.getPath()).start().waitFor();
    ETC.mkdirs();
    if (installedVersion != null) {
      new File(OPT, "log").mkdirs();
      new File(OPT, "log/hdpopt_" + installedVersion + "_.log").createNewFile();
    }
  }

  static MainActivity launch() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    return activity;
  }

  /** Runs the main looper until no thread is left in the app's own code. */
  static void settle() throws InterruptedException {
    settleUntil(() -> false);
  }

  /** Runs the main looper until done holds, or else until no thread is left in the app's own code. */
  static void settleUntil(BooleanSupplier done) throws InterruptedException {
    boolean busy;
    do {
      Thread.sleep(20);
      busy = appBusy();
      shadowOf(Looper.getMainLooper()).idle();
    } while (!done.getAsBoolean() && (busy || appBusy()));
  }

  private static boolean appBusy() {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        String name = frame.getClassName();
        if (thread.getKey() != Thread.currentThread()
            && (name.startsWith("com.example.hdpopt.") || name.startsWith("com.ralteza.initauth."))) {
          return true;
        }
      }
    }
    return false;
  }

  /** The dialog on top: the last shown one that still shows. */
  static Dialog topDialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      if (shown.get(i).isShowing()) {
        return shown.get(i);
      }
    }
    return null;
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }
}
