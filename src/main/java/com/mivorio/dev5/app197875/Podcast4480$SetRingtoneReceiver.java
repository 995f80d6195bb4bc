/*
 * Turns the ringtone service's result broadcasts into long toasts, one for success and one for
 * failure, and ignores any other action. The toasts use the context passed to onReceive rather
 * than the stored activity.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast4480$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast4480 activity;
    
    public Podcast4480$SetRingtoneReceiver(Podcast4480 podcast) {
        super();
        this.activity = podcast;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev5.app197875.SetRingtoneService.RINGTONE_SET".equals(action)) {
            Toast.makeText(context, R.string.ringtone_set_done, Toast.LENGTH_LONG).show();
        }
        else if ("com.mivorio.dev5.app197875.SetRingtoneService.ERROR".equals(action)) {
            Toast.makeText(context, R.string.ringtone_set_error, Toast.LENGTH_LONG).show();
        }
    }
}
