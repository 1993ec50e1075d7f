/*
 * Both helpers walk the view tree recursively. One prints the text of each visible leaf and marks
 * Buttons with brackets. The other clicks Buttons whose label matches. After each press,
 * Box.settle lets background work and posted messages finish before the screen is printed again.
 */
package com.example.hdpopt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host (Robolectric): launches MainActivity as the launcher does, lets its
 * background work finish and prints what the screen shows. -Dpress=LABEL,... presses those buttons
 * of the dialog on top in turn, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    MainActivity activity = Box.launch();
    print(activity);
    // With no property, split yields a single empty string, which the isEmpty check skips.
    // "-Dpress=A,B" presses A, then B.
    for (String label : System.getProperty("press", "").split(",")) {
      if (!label.isEmpty()) {
        System.out.println("-- press " + label);
        // Every button in the top dialog whose text equals the label is clicked, not only the
        // first.
        press(Box.topDialog().getWindow().getDecorView(), label);
        Box.settle();
        print(activity);
      }
    }
  }

  private static void print(MainActivity activity) {
    System.out.println("== screen" + (activity.isFinishing() ? " (activity finished)" : ""));
    texts(activity.getWindow().getDecorView());
    Dialog dialog = Box.topDialog();
    if (dialog != null) {
      System.out.println("== dialog on top");
      texts(dialog.getWindow().getDecorView());
    }
    // getNextStartedActivity consumes the intent, so each started activity is printed once only.
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started != null) {
      System.out.println("== started " + started.getAction() + " " + started.getData() + " " + started.getType());
    }
  }

  private static void texts(View view) {
    // Skipping a non-visible view also hides its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i));
      }
    } else if (view instanceof TextView && ((TextView) view).length() > 0) {
      System.out.println((view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
    }
  }

  private static void press(View view, String label) {
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        press(((ViewGroup) view).getChildAt(i), label);
      }
    } else if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
      view.performClick();
    }
  }
}
