/*
 * Enumerates the list tabs, each with a key, a title string resource and the SortOrder values that
 * tab offers.
 */
package org.caldeto.model;

import java.util.EnumSet;

import org.caldeto.R;

public enum ListTab {
	Favorites("favorites", R.string.tab_favorites, EnumSet.of(SortOrder.Name, SortOrder.Date,
			SortOrder.Disease, SortOrder.Subspecialty)),
	AllArticles("trials", R.string.tab_trials, EnumSet.of(SortOrder.Name, SortOrder.Date,
			SortOrder.Disease, SortOrder.Subspecialty)),
	/**
	 * Subspecialties leaves out sorting by subspecialty and Diseases leaves out sorting by
	 * disease. Favorites and AllArticles offer all four.
	 */
	Subspecialties("subspecialties", R.string.tab_subspecialties, EnumSet.of(SortOrder.Name, SortOrder.Date, SortOrder.Disease)),
	Diseases("diseases", R.string.tab_diseases,  EnumSet.of(SortOrder.Name, SortOrder.Date, SortOrder.Subspecialty));
	
	private final String key;
	private final int titleRes;
	private final EnumSet<SortOrder> sortOptions;
	
	private ListTab(String key, int titleRes, EnumSet<SortOrder> sortOptions) {
		this.key = key;
		this.titleRes = titleRes;
		this.sortOptions = sortOptions;
	}

	public int getTitleRes() {
		return titleRes;
	}
	
	/**
	 * Returns the shared EnumSet itself, so a change made by a caller affects every later use of
	 * that tab.
	 */
	public EnumSet<SortOrder> getSortOptions() {
		return sortOptions;
	}

}
