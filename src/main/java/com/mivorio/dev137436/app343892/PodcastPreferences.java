/*
 * An activity that hosts PodcastPreferencesFragment under an optional toolbar with an up button.
 * It also offers a static lookup of the default play mode stored by that screen.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when no value is stored. valueOf throws IllegalArgumentException if the
     * stored string does not match a PlayMode constant name.
     */
    public static PlayMode getPlayMode(Context context)
    {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            String val = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            mode = PlayMode.valueOf(val);
        }
        return mode;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		// The fragment replaces whatever is in the content container on every creation.
		getSupportFragmentManager().beginTransaction()
	        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
	        .commit();

	    // The layout may lack a toolbar, in which case any existing action bar is used.
	    toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar abar = getSupportActionBar();
        if (abar != null)
        {
            abar.show();
            // This shows an up arrow with a title and no app icon.
            abar.setDisplayShowHomeEnabled(false);
            abar.setDisplayShowTitleEnabled(true);
            abar.setDisplayHomeAsUpEnabled(true);
            abar.setHomeButtonEnabled(true);
            abar.setTitle(R.string.options_menu_preferences);
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes the activity, but the item is still passed to super.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// PlaybackSettings is notified on every stop of this screen.
		PlaybackSettings.activityStopped(this);
	}
}
