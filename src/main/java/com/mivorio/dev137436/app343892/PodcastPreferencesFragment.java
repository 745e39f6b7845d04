package com.mivorio.dev137436.app343892;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{    
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        // This needs the preference manager that super.onCreate sets up.
        if (a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        // Inflate the preference screen and install it if it changed
        PreferenceScreen newPrefScreen = a_4.a(d_3, a_4.c);
        PreferenceManager manager = this.a_4;
        PreferenceScreen oldPreferenceScreen = manager.c;
        // The screen is swapped only when inflation returns a different one; the old screen gets
        // l() first.
        if (newPrefScreen != oldPreferenceScreen)
        {
            if (oldPreferenceScreen != null)
                oldPreferenceScreen.l();
            manager.c = newPrefScreen;
            if (newPrefScreen != null)
            {
                b = true;
                // Message 1 is posted only if none is pending, so repeated calls don't queue
                // duplicates.
                if (c_3 && !e.hasMessages(1))
                    e.obtainMessage(1).sendToTarget();
            }
        }

        // Throws ClassCastException if the "DEFAULT_PLAY_MODE" key is not a ListPreference.
        playModePreference = (ListPreference)a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        // The listener is active only between onResume and onPause.
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshed on resume because changes made while paused reach no listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = a(key);
        // Keys that are not ListPreferences, or have no preference, are ignored.
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }
    }

}
