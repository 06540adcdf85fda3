package org.caldeto.activity;

import android.os.Bundle;
import android.support.v7.a.d;
import android.view.MenuItem;

public class BaseActivity extends d {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		android.support.v7.a.a supportActionBar = f();
		// The action bar may be absent, so it is only configured when present.
		if (supportActionBar != null) {
			supportActionBar.a(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home: // Respond to the action bar's Up/Home button
			android.support.v4.app.a.b(this);
			break;
		default:
			// Only the home item is handled here. Every other item falls through to the superclass
			// result.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


}
