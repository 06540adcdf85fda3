package org.caldeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.caldeto.ui.FilterableArrayAdapter;

/**
 * Simple adapter that displays list items as simple list items containing a
 * single text field.
 * 
 */
public class BasicListAdapter<T> extends FilterableArrayAdapter<T> {

	private Context context;
	private int layoutResId;

	/**
	 * Construct a new <code>BasicListAdapter</code>.
	 * 
	 * @param context
	 *            The context in which the list view will be used.
	 * @param layoutResourceId
	 *            The layout ID for a list item containing a single TextView to
	 *            display a list item.
	 * @param objects
	 *            A list of objects to be displayed.
	 */
	public BasicListAdapter(Context context, int layoutResourceId,
			List<T> objects) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResId = layoutResourceId;
	}

	/**
	 * The layout must contain a TextView with id android.R.id.text1. Recycled views are reused as
	 * they are, and only that text is replaced.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Create a new view
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId, null);
		}
		// The row text is whatever toString() returns for the item.
		T item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item
				.toString());
		return view;
	}

}
