/*
 * create builds an About dialog titled by ActionBarHelper for the activity's theme index. The OK
 * button has no listener, so a tap just dismisses the dialog.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialog 0 of every screen: About, titled with the screen's podcast or the app's name.
 */
public final class DialogFactory
{
 private DialogFactory()
 {
 }

 public static Dialog create(final Activity activity)
 {
  final String title = ActionBarHelper.getAppTitle(activity, ActionBarHelper.getThemeIndex(activity));
  return new AlertDialog.Builder(activity).setTitle(title).setMessage(R.string.about_text)
    .setPositiveButton(android.R.string.ok, null).create();
 }
}
