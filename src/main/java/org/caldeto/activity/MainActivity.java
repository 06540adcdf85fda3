/*
 * Hosts the tabbed main screen and shows feed update progress as snackbars. On first creation it
 * adds the MainTabFragment under a fixed tag, registers a local broadcast receiver for the
 * "jc-update-progress" action, starts a one-off feed update a second later and applies the
 * analytics opt-out preference. Each broadcast goes through handleIntent into showSnackbar, which
 * reuses one snackbar. The static instance lets the timer task and other code reach the activity,
 * and the receiver is removed again in onDestroy.
 */
package org.caldeto.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.caldeto.R;
import org.caldeto.fragment.MainTabFragment;
import org.caldeto.sync.FeedUpdateTask;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * Set in each onCreate, so it refers to the most recently created activity; getInstance
	 * returns it.
	 */
	private static MainActivity instance;
	
	private BroadcastReceiver updateReceiver;
	/**
	 * Kept so a new message can replace the text of a snackbar already on screen instead of
	 * stacking a second one.
	 */
	private Snackbar snackbar;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		setTitle(R.string.title_activity_main);
		
		// Show update progress messages broadcast while the feed is updated
		updateReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  handleIntent(intent);
		  }
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
		    new IntentFilter("jc-update-progress"));
		
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

		// After recreation the fragment manager restores the tagged fragment itself; adding it
		// again would give two copies.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_content_fragment, new MainTabFragment(), "sliding_tabs_fragment");
			ft.commit();
		}
		
		// The update runs one second after creation and receives the static instance rather than
		// this.
		final Timer updateTimer = new Timer();
		updateTimer.schedule(new TimerTask(){
		     @Override
			public void run() {
		          new FeedUpdateTask().execute(instance);
		          // One run only, so the Timer's thread ends here.
		          updateTimer.cancel();
		     }
		  }, 1000);
		
		// Analytics stays on when the preference has never been set, and the opt-out flag is its
		// negation.
		final boolean analyticsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
	            getString(R.string.prefs_analytics), true);
		com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).setAppOptOut(!analyticsEnabled);
	}
	
	/**
	 * With the showRecentUpdates flag the snackbar gains an action that opens static page 2 titled
	 * with the recent updates string; otherwise the message is shown with no action.
	 */
	private void handleIntent(Intent receivedIntent) {
		if (receivedIntent.getBooleanExtra("showRecentUpdates", false)) { 
				showSnackbar(receivedIntent.getStringExtra("progressMessage"), R.string.update_show_recent, new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// 2 is the recent updates page
						startActivity(new Intent(getInstance(), ViewStaticPageActivity.class).putExtra(
			                    "org.caldeto.MISCELLANY_ID", 2)
			                    .putExtra("org.caldeto.HTML_TITLE", getString(R.string.title_recent)));
					}
					
				});
		} else {
			showSnackbar(receivedIntent.getStringExtra("progressMessage"), 0, null);
		}
		
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the local broadcast manager from delivering messages to a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
	
	public static MainActivity getInstance(){
	   return instance;
	}
	
	/**
	 * A visible snackbar has its text replaced and its long duration restarted; otherwise a new
	 * one is made on the coordinator layout. The action is set only when the resource id is
	 * positive and a listener is given, and is otherwise cleared so a reused snackbar drops any
	 * earlier action; for example actionId 0 with a listener shows no action.
	 */
	public void showSnackbar(CharSequence message, int actionId, View.OnClickListener actionListener) {
		if (snackbar != null && snackbar.isShown()) {
			snackbar.setText(message);
			snackbar.setDuration(Snackbar.LENGTH_LONG);
		} else {
			snackbar = Snackbar.make(findViewById(R.id.coordinator_layout), message, Snackbar.LENGTH_LONG);
		}
		if (actionId > 0 && actionListener != null) {
			snackbar.setAction(actionId, actionListener);
		} else {
			snackbar.setAction(null, null);
		}
		snackbar.show();
	}
	
	@Override
	public void onBackPressed() {
		// The tab fragment gets the first chance to consume Back; the default handling runs only
		// when it returns false.
		MainTabFragment mainTabFragment = (MainTabFragment) getSupportFragmentManager().findFragmentByTag("sliding_tabs_fragment");
		if (!mainTabFragment.handleBackPressed()) {
			super.onBackPressed();
		}
	}

}
