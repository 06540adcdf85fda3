/*
 * Supplies acronym entries from AcronymDao to BaseListActivity's searchable list, sets the acronym
 * search hint, and logs a screen view under the activity title each time the screen starts.
 */
package org.caldeto.activity;

import java.util.List;

import org.caldeto.R;
import org.caldeto.dao.AcronymDao;
import org.caldeto.model.TitledTextItem;
import org.caldeto.util.Analytics;

public class AcronymListActivity extends BaseListActivity<TitledTextItem> {

	@Override
	protected List<TitledTextItem> loadItems() {
		return AcronymDao.create(getApplicationContext()).getAll();
	}

	@Override
	protected int getSearchHintId() {
		return R.string.search_hint_acronyms;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Analytics.trackScreen(this, getTitle().toString());
	}

}
