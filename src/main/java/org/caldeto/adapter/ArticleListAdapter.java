/*
 * Renders article rows with a title, a date-plus-design subtitle, a favorite star and, where a new
 * group starts, a section header. Groups follow the SortOrder: the first letter of the page name,
 * the publication year, or the top subspecialty or disease. Whether a row starts a group is found
 * by comparing it with the row above and is cached per position in sectionFlags, which
 * notifyDataSetChanged replaces. Star clicks flip the item's flag and hand the row to
 * ArticleListFragment.toggleFavorite.
 */
package org.caldeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.caldeto.R;
import org.caldeto.fragment.ArticleListFragment;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.SortOrder;
import org.caldeto.ui.FilterableArrayAdapter;
import org.caldeto.util.GroupChangeEvent;

public class ArticleListAdapter extends FilterableArrayAdapter<ArticleListItem> {

	// Cached separator state per row; 0 means not yet computed
	private static final byte SHOW_HEADER = 1;
	private static final byte HIDE_HEADER = 2;

	private Context context;
	private int layoutResId;
	/**
	 * One entry per row; a new byte array starts at zero, so every row is worked out again after
	 * it is replaced.
	 */
	private byte[] sectionFlags;
	private SortOrder groupBy;
	private ArticleListFragment fragment;

	public ArticleListAdapter(Context context, int layoutResourceId,
						   List<ArticleListItem> objects, SortOrder groupBy,
						   ArticleListFragment fragment) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.groupBy = groupBy;
		this.fragment = fragment;
		sectionFlags = new byte[objects.size()];
	}
	
	/**
	 * Header text for a group's first row; under Name a page name starting with b gives B, and
	 * under Date a 2012 publication gives 2012.
	 */
	private static String getSectionTitle(ArticleListItem item, SortOrder groupBy) {
		String title = null;
		switch (groupBy) {
			case Subspecialty:
				title = item.getTopSubspecialty();
				break;
			case Disease:
				title = item.getTopDisease();
				break;
			case Date:
				title = new SimpleDateFormat("yyyy", Locale.US).format(item.getPublishedDate());
				break;
			case Name:
				// Requires a non-empty page name, since substring(0, 1) throws on an empty
				// string.
				title = item.getPageName().substring(0, 1).toUpperCase(Locale.US);
		}
		return title;
	}

	/**
	 * Uses the same grouping as getSectionTitle; under Name first letters are compared ignoring
	 * case, so Apple and aspirin share a section, and under Date calendar years are compared.
	 */
	private static boolean isSameSection(ArticleListItem item1,
											   ArticleListItem item2, SortOrder groupBy) {
		boolean same = false;
		switch (groupBy) {
			case Subspecialty:
				same = item1.getTopSubspecialty().equals(item2.getTopSubspecialty());
				break;
			case Disease:
				same = item1.getTopDisease().equals(item2.getTopDisease());
				break;
			case Date:
				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(item1.getPublishedDate());
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(item2.getPublishedDate());
				same = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
				break;
			case Name:
				same = item1.getPageName().substring(0, 1).equalsIgnoreCase(
						item2.getPageName().substring(0, 1));
				break;
		}
		return same;
	}
	
	/**
	 * Under Date grouping the header already shows the year, so the subtitle shows only the month
	 * abbreviation; other groupings show the year.
	 */
	private static String getDateFormat(SortOrder groupBy) {
		String dateFormat = "yyyy";
		switch (groupBy) {
			case Date:
				dateFormat = "MMM";
				break;
		}
		return dateFormat;
	}
	
	/**
	 * Posts a GroupChangeEvent but keeps sectionFlags, so headers are only worked out again after
	 * notifyDataSetChanged.
	 */
	public void setGroupBy(SortOrder groupBy) {
		this.groupBy = groupBy;
		postEvent(new GroupChangeEvent(groupBy));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Create a new view
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId, null);
		}
		final ArticleListItem item = getItem(position);
		if (item != null) {
			final TextView title = (TextView)view.findViewById(R.id.title);
			final TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
			String dateFormat = getDateFormat(groupBy);
			final ImageView favoriteIcon = (ImageView)view.findViewById(R.id.favoriteIcon);
			favoriteIcon.setImageResource(item.isFavorite() ? R.drawable.star_med_on : R.drawable.star_med_off);
			final View rowContainer = view.findViewById(R.id.row_container);
			// A recycled row may still hold the end state of the removal animation.
			rowContainer.clearAnimation();
			title.setText(item.getPageName());
			subtitle.setText(new SimpleDateFormat(dateFormat, Locale.US)
					.format(item.getPublishedDate())
					+ ": " + item.getBriefDesignDescription());
			
			// The listener is bound again on every call, so it acts on the item now at this
			// position even in a recycled view.
			favoriteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					item.setFavorite(!item.isFavorite());
					favoriteIcon.setImageResource(item.isFavorite() ? R.drawable.star_med_on : R.drawable.star_med_off);
					// The item flag and icon change before the fragment is called, so the fragment
					// sees the new state.
					fragment.toggleFavorite(item, rowContainer, view);
				}
			});
			
			boolean drawSeparator = false;
			// A cached flag skips the comparison; a zero entry compares with the row above, and
			// row 0 always starts a section. For names Aspirin, Atenolol, Beta, rows 0 and 2 show
			// A and B headers and row 1 shows none.
			if (sectionFlags[position] == SHOW_HEADER) {
				drawSeparator = true;
			} else if (sectionFlags[position] == HIDE_HEADER) {
				drawSeparator = false;
			} else {
				if (position == 0
						|| !isSameSection(item, getItem(position - 1),
										groupBy)) {
					sectionFlags[position] = SHOW_HEADER;
					drawSeparator = true;
				} else {
					sectionFlags[position] = HIDE_HEADER;
					drawSeparator = false;
				}
			}
			TextView separator = (TextView) view.findViewById(R.id.separator);
			if(drawSeparator) {
				separator.setVisibility(View.VISIBLE);
				separator.setText(getSectionTitle(item, groupBy));
			} else {
				separator.setVisibility(View.GONE);
			}
		}
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Data or filter changes can shift rows, so the cache is replaced with a zeroed array
		// sized to the new count.
		sectionFlags = new byte[getCount()];
	}

}
