package org.caldeto.activity;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ListView;

import java.util.List;

import org.caldeto.R;
import org.caldeto.adapter.TwoLineListAdapter;
import org.caldeto.model.TitledText;

/**
 * Base class for simple Activities that display a fixed list of supplementary
 * reference materials (abbreviations, acronyms etc.) and provide a search
 * facility.
 */
public abstract class BaseListActivity<T extends TitledText> extends
		BaseActivity implements SearchView.OnQueryTextListener {

	private TwoLineListAdapter<T> adapter;

	/**
	 * Load the list of items to be displayed.
	 * 
	 * @return A list of items to be displayed.
	 */
	protected abstract List<T> loadItems();

	/**
	 * Get the string resource ID for the search hint for display in the search
	 * field.
	 * 
	 * @return The resource ID for the search hint.
	 */
	protected abstract int getSearchHintId();

	/**
	 * The items are loaded once per creation, and loadItems must not return null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_basic_list);
		ListView list = (ListView) findViewById(android.R.id.list);

		List<T> items = loadItems();
		// The adapter is typed on TitledText, so the list is copied into a TitledText array.
		adapter = new TwoLineListAdapter<T>(this,
				items.toArray(new TitledText[items.size()]));
		list.setAdapter(adapter);
	}

	// Search query text changed: filter the list
	@Override
	public boolean onQueryTextChange(String query) {
		// Filters on every keystroke, not only on submit.
		adapter.getFilter().filter(query);
		return true;
	}

	// Search query submitted
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search_only, menu);

		// menu_search_only must provide a menu_search item whose action view is a SearchView.
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search)
				.getActionView();
		searchView.setQueryHint(getString(getSearchHintId()));
		searchView.setOnQueryTextListener(this);

		return super.onCreateOptionsMenu(menu);
	}

}
