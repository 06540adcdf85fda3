package org.caldeto.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.u;
import android.support.v4.b.j;
import android.support.v7.a.d;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.caldeto.R;
import org.caldeto.fragment.MainTabFragment;
import org.caldeto.sync.FeedUpdateTask;

public class MainActivity extends d {
	
	/**
	 * Set on every creation, so it points to the newest instance.
	 */
	private static MainActivity instance;
	
	private BroadcastReceiver updateReceiver;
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
		// Listens for "jc-update-progress". The same receiver object is passed back in onDestroy.
		j.a(this).a(updateReceiver,
		    new IntentFilter("jc-update-progress"));
		
		a((Toolbar)findViewById(R.id.toolbar));

		// Only on first creation. The tag must match the lookup in onBackPressed.
		if (savedInstanceState == null) {
			u ft = e().a();
			ft.b(R.id.main_content_fragment, new MainTabFragment(), "sliding_tabs_fragment");
			ft.b();
		}
		
		// The feed update starts about 1000 ms after creation, from the Timer's own thread.
		new Timer().schedule(new TimerTask(){
		     @Override
			public void run() {
		          // Uses the static instance, which may be a newer activity if this one was
		          // recreated meanwhile.
		          new FeedUpdateTask().execute(instance);
		     }
		  }, 1000);
		
		// Analytics stays on unless the preference is set to false. The negated flag is passed on.
		final boolean analyticsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
	            getString(R.string.prefs_analytics), true);
		com.google.android.gms.analytics.e.a(this).b(!analyticsEnabled);
	}
	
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
			// No action is offered for plain progress messages.
			showSnackbar(receivedIntent.getStringExtra("progressMessage"), 0, null);
		}
		
	}

	@Override
	protected void onDestroy() {
		j.a(this).a(updateReceiver);
		super.onDestroy();
	}
	
	public static MainActivity getInstance(){
	   return instance;
	}
	
	/**
	 * While a snackbar is still shown, its text is updated in place instead of stacking a new one.
	 */
	public void showSnackbar(CharSequence message, int actionId, View.OnClickListener actionListener) {
		// Duration 0 is the long display duration
		if (snackbar != null && snackbar.b()) {
			snackbar.a(message);
			snackbar.a(0);
		} else {
			snackbar = Snackbar.a(findViewById(R.id.coordinator_layout), message, 0);
		}
		if (actionId > 0 && actionListener != null) {
			snackbar.a(actionId, actionListener);
		} else {
			// Clears any action left from an earlier message on a reused snackbar.
			snackbar.a(null, null);
		}
		snackbar.a();
	}
	
	@Override
	public void onBackPressed() {
		// Assumes the tabs fragment was added under this tag. Back is consumed if the fragment
		// handles it.
		MainTabFragment mainTabFragment = (MainTabFragment) e().a("sliding_tabs_fragment");
		if (!mainTabFragment.handleBackPressed()) {
			super.onBackPressed();
		}
	}

}
