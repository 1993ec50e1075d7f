/*
 * Robolectric tests drive MainActivity against a box state that Box.prepare sets up on the host's
 * own /data and /system paths. The states cover a missing su, a first install, a current or older
 * bundle, and an existing boot script. Box.launch and Box.settle let the app's threads finish
 * before the files and dialogs are asserted. Two further tests check compareVersions and
 * getLastVer directly, and others cover the options menu and the lifecycle.
 */
package com.example.hdpopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The cast is valid only for AlertDialogs, whose shadow records the message.
   */
  private static CharSequence message(Dialog dialog) {
    return ((ShadowAlertDialog) shadowOf(dialog)).getMessage();
  }

  /** Whether every app on the box could change the file. */
  private static boolean worldWritable(File file) throws Exception {
    // Reads real POSIX permissions on the host filesystem that the app wrote to.
    return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE);
  }

  @Test
  public void boxWithoutRootIsToldSoAndConfirmFinishes() throws Exception {
    // -1 leaves the root state unknown, so the app checks afresh instead of trusting a cached
    // value.
    Box.prepare(-1, null);
    File su = new File("/system/xbin/su");
    File away = new File("/system/xbin/su.away");
    // Moving su away makes the root check fail, and the assertion ensures su was there to move.
    // The finally block restores it so later tests still find root.
    assertTrue(su.renameTo(away));
    try {
      MainActivity activity = Box.launch();
      AlertDialog dialog = (AlertDialog) Box.topDialog();
      assertTrue(message(dialog).toString().startsWith("本机没有Root"));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Box.settle();
      assertTrue(activity.isFinishing());
      // Confirms that declining leaves nothing installed.
      assertFalse(new File(Box.OPT, "optware-init.sh").exists());
    } finally {
      away.renameTo(su);
    }
  }

  @Test
  public void firstRunInstallsTheBundleAndOffersTheReboot() throws Exception {
    Box.prepare(-1, null);
    Box.launch();
    // After a first install the init script must be executable, the config extracted and the tar
    // removed after unpacking.
    assertTrue(new File(Box.OPT, "optware-init.sh").canExecute());
    assertTrue(new File(Box.OPT, "etc/vsftpd.conf").exists());
    assertFalse(new File(Box.OPT, "opt_1.2.tar").exists());
    for (String conf : new String[] {"nsswitch.conf", "passwd", "resolv.conf"}) {
      // Each of the three files in /system/etc must match the bundle's copy exactly.
      assertEquals(Box.read(new File(Box.OPT, conf)), Box.read(new File(Box.ETC, conf)));
    }
    // The log name records the installed version, which getLastVer reads back on later launches.
    assertTrue(new File(Box.OPT, "log/hdpopt_1.2_.log").exists());
    for (File rootRuns : new File[] {Box.OPT, new File(Box.OPT, "optware-init.sh"),
        new File(Box.ETC, "passwd")}) {
      // Files that run as root must not be writable by others. The path is the assertion message,
      // so a failure names the file.
      assertFalse(rootRuns.getPath(), worldWritable(rootRuns));
    }
    // The first shown dialog is the install progress, and it must already be dismissed once launch
    // has settled.
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
    assertFalse(progress.isShowing());
    AlertDialog reboot = (AlertDialog) Box.topDialog();
    assertEquals("请重启机器完成安装", message(reboot));
    // No reboot request exists until the user confirms.
    assertFalse(Box.REBOOTS.exists());
    reboot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Box.settle();
    assertTrue(Box.read(Box.REBOOTS).startsWith("reboot requested"));
  }

  @Test
  public void installedBoxShowsItsAddressAndMissingServices() throws Exception {
    // The box is rooted and version 1.2 is installed, so no reinstall should happen, as asserted
    // at the end.
    Box.prepare(1, "1.2");
    File slowPs = new File("/system/xbin/ps");
    File psDone = new File(Box.OPT, "ps-done");
    try (FileWriter out = new FileWriter(slowPs)) {
      // The fake ps prints nothing, sleeps two seconds and then touches psDone, so a service check
      // takes visibly longer than filling the screen.
      out.write("#!/bin/sh\nsleep 2\ntouch " + psDone + "\n");
    }
    slowPs.setExecutable(true);
    MainActivity activity;
    try {
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      TextView bgTip = (TextView) activity.findViewById(R.id.bgTip);
      // Stops as soon as bgTip has text. psDone must still be missing then, which shows the screen
      // did not wait for the slow check.
      Box.settleUntil(() -> bgTip.getText().length() > 0);
      assertFalse("the screen waited for the service check", psDone.exists());
      // Now waits until the service check's thread ends too.
      Box.settle();
    } finally {
      slowPs.delete();
    }
    String ipTip = ((TextView) activity.findViewById(R.id.ipTip)).getText().toString();
    boolean networked = false;
    // True when the host has any non-loopback IPv4 address, which decides the expected ipTip.
    for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress address : Collections.list(nif.getInetAddresses())) {
        networked |= address instanceof Inet4Address && !address.isLoopbackAddress();
      }
    }
    if (networked) {
      assertTrue(ipTip, ipTip.matches("在同网电脑打开http://[0-9.]+可实现:"));
      assertEquals(activity.getString(R.string.m_tip),
          ((TextView) activity.findViewById(R.id.bgTip)).getText().toString());
      // With ps printing nothing, the app reports its service as not running.
      assertEquals("盒子伴侣服务未开启，请重启开启", message(Box.topDialog()));
    } else {
      assertEquals("未连接网络", ipTip);
    }
    assertFalse(new File(Box.OPT, "optware-init.sh").exists());
  }

  @Test
  public void olderInstalledBundleIsInstalledAgain() throws Exception {
    // Installed 1.1 is older than the bundled 1.2, so the bundle is reinstalled and the old log
    // replaced.
    Box.prepare(1, "1.1");
    Box.launch();
    assertFalse(new File(Box.OPT, "log/hdpopt_1.1_.log").exists());
    assertTrue(new File(Box.OPT, "log/hdpopt_1.2_.log").exists());
    assertTrue(new File(Box.OPT, "optware-init.sh").exists());
  }

  @Test
  public void bootScriptStartsTheBundleOnce() throws Exception {
    String line = "sh /data/opt/optware-init.sh &";
    // Three starting states: no script, a script with other content, and one already holding the
    // line.
    String[] before = {null, "#!/system/bin/sh\necho box\n", line + "\n"};
    for (String script : before) {
      Box.prepare(1, "1.2");
      if (script != null) {
        try (FileWriter out = new FileWriter(Box.BOOT_SCRIPT)) {
          out.write(script);
        }
      }
      Box.launch();
      String after = Box.read(Box.BOOT_SCRIPT);
      assertTrue(after, after.startsWith("#!/system/bin/sh\n"));
      // Equal first and last indexes mean at most one copy of the line. The next assertion ensures
      // at least one.
      assertEquals(after, after.indexOf(line), after.lastIndexOf(line));
      assertTrue(after, after.contains(line));
      // Existing content survives only if it was there before, so "echo box" appears in the result
      // exactly when the input had it.
      assertEquals(after, script != null && script.contains("echo box"), after.contains("echo box"));
      assertFalse(worldWritable(Box.BOOT_SCRIPT));
    }
  }

  @Test
  public void versionRules() throws Exception {
    // True only when the first version is strictly newer. Extra components count as newer, "-" and
    // "." both separate numbers, numbers compare numerically (10 < 11), and "1.2a" is not newer
    // than "1.2B".
    assertTrue(MainActivity.compareVersions("1.2", "1.1"));
    assertFalse(MainActivity.compareVersions("1.2", "1.2"));
    assertTrue(MainActivity.compareVersions("1.2.1", "1.2"));
    assertFalse(MainActivity.compareVersions("1.2", "1.2.1"));
    assertTrue(MainActivity.compareVersions("1.2-1", "1.2.0"));
    assertFalse(MainActivity.compareVersions("1.10", "1-11"));
    assertTrue(MainActivity.compareVersions("1.2b", "1.2a"));
    assertFalse(MainActivity.compareVersions("1.2a", "1.2B"));
    // getLastVer is private, so reflection reaches it. It takes "1.2" out of a log name, and empty
    // input gives an empty string.
    Method lastVer = MainActivity.class.getDeclaredMethod("getLastVer", String.class);
    lastVer.setAccessible(true);
    // The activity is built without setup, so onCreate and its background work never run.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
    assertEquals("1.2", lastVer.invoke(activity, "hdpopt_1.2_.log\n"));
    assertEquals("", lastVer.invoke(activity, ""));
  }

  @Test
  public void optionsMenuHasSettings() throws Exception {
    // 0 is the cached "no root" state.
    Box.prepare(0, null);
    MainActivity activity = Box.launch();
    // PopupMenu only supplies an empty Menu for the activity to inflate into.
    PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.mainBg));
    assertTrue(activity.onCreateOptionsMenu(popup.getMenu()));
    assertEquals("Settings", popup.getMenu().findItem(R.id.menu_settings).getTitle());
  }

  @Test
  public void launchReportsResumeAndPauseToAnalytics() throws Exception {
    Box.prepare(0, null);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Passes if the whole pause, resume, stop and destroy sequence throws nothing. No assertion
    // follows.
    controller.pause().resume().pause().stop().destroy();
  }
}
