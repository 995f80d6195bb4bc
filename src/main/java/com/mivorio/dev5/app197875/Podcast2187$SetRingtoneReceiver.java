/*
 * Shows a long toast in the receiving context telling whether SetRingtoneService set the chosen
 * track or failed; other actions are ignored.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast2187$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast2187 podcast;

	public Podcast2187$SetRingtoneReceiver(Podcast2187 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev5.app197875.SetRingtoneService.RINGTONE_SET".equals(action)) {
			Toast.makeText(context, R.string.ringtone_set_done, Toast.LENGTH_LONG).show();
		} else if ("com.mivorio.dev5.app197875.SetRingtoneService.ERROR".equals(action)) {
			Toast.makeText(context, R.string.ringtone_set_error, Toast.LENGTH_LONG).show();
		}
	}

}
