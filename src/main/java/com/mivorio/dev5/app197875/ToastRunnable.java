/*
 * Shows a short toast with a fixed message when run. It holds the application context rather than
 * the one passed in.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {

	private final String message;
	private final Context context;

	public ToastRunnable(String message, Context context) {
    super();
    
		this.message = message;
		// A null context throws NullPointerException here, in the constructor.
		this.context = context.getApplicationContext();
	}

	@Override
	public final void run() {

		// Skips the toast when the application context is null.
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
}
