/*
 * Shared base for screens that show an Up arrow in the action bar and send its press to the parent
 * activity, leaving other menu items to the default handling.
 */
package org.caldeto.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class BaseActivity extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
		// A theme with no action bar gives null here, so the Up arrow is only set when a bar
		// exists.
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home: // Respond to the action bar's Up/Home button
			android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			// Any item other than Home falls through to the superclass, and its answer is returned
			// unchanged.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


}
