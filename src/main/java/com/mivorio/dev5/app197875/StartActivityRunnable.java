/*
 * Holds a context and an intent, and starts that activity when run. This lets a launch be deferred
 * to whatever executes the runnable.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.Intent;

public final class StartActivityRunnable implements Runnable {

    private final Context context;
    private final Intent intent;
    
    public StartActivityRunnable(Context context, Intent intent) {
        super();
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        context.startActivity(intent);
    }
    
}
