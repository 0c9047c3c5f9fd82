/*
 * Runnable that asks the system for READ_CONTACTS for the activity. The outcome arrives in the
 * activity's permission-result callback.
 */
package com.solvibex.gestorlocal.ui;

import android.Manifest;

import androidx.core.app.ActivityCompat;

public final class PermissionTask implements Runnable {
  private final MainActivity activity;

  public PermissionTask(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 1105);
  }
}
