/*
 * Binds TitledText items to the platform's two-line list row, heading on the first line and body
 * text on the second, with filtering from FilterableArrayAdapter, which BaseListActivity drives
 * from its search field.
 */
package org.caldeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.caldeto.model.TitledText;
import org.caldeto.ui.FilterableArrayAdapter;

/**
 * Simple adapter that displays list items as two-line list items containing a
 * heading plus body text.
 */
public class TwoLineListAdapter<T> extends FilterableArrayAdapter<TitledText> {

	private Context context;

	public TwoLineListAdapter(Context context, TitledText[] objects) {
		// The same built-in layout is given to the superclass and inflated in getView, so text1
		// and text2 are always present.
		super(context, android.R.layout.simple_list_item_2, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Create a new view
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(android.R.layout.simple_list_item_2, null);
		}
		TitledText item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item
				.getHeading());
		((TextView) view.findViewById(android.R.id.text2)).setText(item
				.getBodyText());
		return view;
	}

}
