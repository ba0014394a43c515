package com.syvavex.base.mainhall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syvavex.base.R;

/**
 * Sound and chat settings. They are stored in the default shared preferences, where SoundEngine
 * and DataProvider read them.
 */
public class PreferencesActivity extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }
}
