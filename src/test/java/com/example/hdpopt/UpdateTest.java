/*
 * Before each test, a python3 server process is started over a temp folder on port 8090, and the
 * test waits until it accepts connections. The box is then prepared as rooted with 1.2 installed.
 * The tests vary which hdpopt_N.apk files the folder holds, then check that an update is offered
 * and downloaded, or that no offer appears. The offer dialog is found by its title among all shown
 * dialogs.
 */
package com.example.hdpopt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update offer from the update server's stand-in (stubs/update-server.py) and its download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

  /**
   * Temp folder whose files the server process is given.
   */
  private File folder;
  private Process server;

  @Before
  public void startServer() throws Exception {
    folder = Files.createTempDirectory("updates").toFile();
    server = new ProcessBuilder("python3", "stubs/update-server.py", folder.getPath(), "8090").inheritIO().start();
    // Polls up to 100 times, 50 ms apart, roughly five seconds. If the server never answers, the
    // loop just ends and the test goes on.
    for (int i = 0; i < 100; i++) {
      try (Socket up = new Socket("127.0.0.1", 8090)) {
        break;
      } catch (Exception notYet) {
        Thread.sleep(50);
      }
    }
    Box.prepare(1, "1.2");
  }

  @After
  public void stopServer() throws Exception {
    // Waiting for the process to exit frees port 8090 before the next test starts its server.
    server.destroy();
    server.waitFor();
  }

  private static AlertDialog offer() {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if ("发现新版本".equals(((ShadowAlertDialog) shadowOf(dialog)).getTitle().toString())) {
        return (AlertDialog) dialog;
      }
    }
    // No offer was shown, which the test without a newer version expects.
    return null;
  }

  @Test
  public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
    // 300000 random bytes from seed 6 are reproducible and span about 37 reads of 8192 bytes, so
    // many progress messages are sent.
    byte[] apk = new byte[300000];
    new Random(6).nextBytes(apk);
    Files.write(new File(folder, "hdpopt_2.apk").toPath(), apk);
    Files.write(new File(folder, "hdpopt_1.apk").toPath(), new byte[1]);
    MainActivity activity = Box.launch();

    ProgressDialog progress;
    // the stand-in serves one request at a time: a connection held open keeps the download waiting
    try (Socket hold = new Socket("127.0.0.1", 8090)) {
      offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Runs the posted work so that the progress dialog is shown.
      shadowOf(activity.getMainLooper()).idle();
      progress = (ProgressDialog) ShadowDialog.getLatestDialog();
      // The back key is consumed and the dialog stays open, so the download cannot be cancelled
      // this way.
      assertTrue(progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      assertTrue(progress.isShowing());
    }
    // Closing the held socket lets the download proceed, and settle waits for its thread and the
    // installer message.
    Box.settle();

    // The last message reports 100, since done equals the content length, and the dialog is
    // dismissed afterwards.
    assertEquals(100, progress.getProgress());
    assertFalse(progress.isShowing());
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The file handed to the installer must hold exactly the bytes written to the folder.
    assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
  }

  @Test
  public void noNewerVersionOffersNothing() throws Exception {
    Files.write(new File(folder, "hdpopt_1.apk").toPath(), new byte[1]);
    Box.launch();
    // With only hdpopt_1 present, no update dialog may appear.
    assertNull(offer());
  }
}
