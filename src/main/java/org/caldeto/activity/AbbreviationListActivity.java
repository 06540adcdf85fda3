/*
 * Supplies abbreviation entries from AbbreviationDao to BaseListActivity's searchable list, sets
 * the abbreviation search hint, and logs a screen view under the activity title each time the
 * screen starts.
 */
package org.caldeto.activity;

import java.util.List;

import org.caldeto.R;
import org.caldeto.dao.AbbreviationDao;
import org.caldeto.model.TitledHtmlItem;
import org.caldeto.util.Analytics;

public class AbbreviationListActivity extends BaseListActivity<TitledHtmlItem> {

	@Override
	protected List<TitledHtmlItem> loadItems() {
		return AbbreviationDao.create(getApplicationContext()).getAll();
	}

	@Override
	protected int getSearchHintId() {
		return R.string.search_hint_abbreviations;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Analytics.trackScreen(this, getTitle().toString());
	}

}
