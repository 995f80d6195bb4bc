/*
 * Declares two callbacks: a bare action notification, and a hook that receives an activity
 * together with a view.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.view.View;

public interface ActivityViewCallback {

public void onAction();
public void onViewReady(Activity activity, View view);

}
