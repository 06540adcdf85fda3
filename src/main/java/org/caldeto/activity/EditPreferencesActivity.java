/*
 * Builds the preference screen from the preferences XML resource on top of
 * DelegatingPreferenceActivity.
 */
package org.caldeto.activity;

import android.os.Bundle;

import org.caldeto.R;
import org.caldeto.ui.DelegatingPreferenceActivity;

/**
 * Shows the app's preferences.
 */
public class EditPreferencesActivity extends DelegatingPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

}
