/*
 * Shows the podcast settings screen from an XML resource, keeps each list preference's summary set
 * to its chosen entry, and offers a static lookup of the default play mode.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    public static PlayMode getDefaultPlayMode(Context context) {
        // STREAM is used when no default preferences are returned or the key is unset; a stored
        // name that is no PlayMode constant makes valueOf throw IllegalArgumentException.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
            playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        return playMode;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_prefs);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The action bar's home button is disabled, so it offers no up navigation.
            ActionBarHelper.setHomeAsUpEnabled(ab, false);
            ab.setHomeButtonEnabled(false);
        }

        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the summary from the stored choice before the listener is registered, so it is
        // current when the screen appears.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so such keys change nothing.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ActivityTracker is told only after the superclass has finished its own stop handling.
        ActivityTracker.onStop(this);
    }
}
