package org.caldeto.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A version of {@link android.widget.ArrayAdapter} that can be used so long as the type does not change
 * after it has been placed in the adapter.
 *
 * @param <T> Type of the items managed by the adapter
 */
public class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * Contains the list of objects that represent the data of this ArrayAdapter. The content of objects is typically
     * related to the currently filtered content. The real dataset can be found in {@link #originalItems}.
     */
    private List<T> objects = new ArrayList<T>();

    /**
     * A copy of the original list of objects, created the first time a filter is applied. The goal of this list of
     * object is to keep a copy of the original list of objects.
     */
    private ArrayList<T> originalItems;

    /**
     * Lock used to modify the content of {@link #objects} and {@link #originalItems}.
     */
    private final Object lock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of this array adapter.
     */
    private int viewResource;

    /**
     * The resource indicating what is the layout file for the view used in the drop down list
     */
    private int dropDownResource;

    /**
     * If the inflated resource is not a TextView, {@link #textViewId} is used to find a TextView inside the inflated views
     * hierarchy. This field must contain the identifier that matches the one defined in the resource file.
     */
    private int textViewId = 0;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called whenever {@link #objects} is modified.
     */
    private boolean notifyOnChange = true;

    private Context context;

    // The filter, constructed lazily with our own Filter subclass.
    private ListFilter filter;

    // An inflater used to create views.
    private LayoutInflater inflater;

    /**
     * Creates a new adapter for the given list.
     *
     * @param context The current context
     * @param layoutId The resource ID for a layout file containing a TextView to use when instantiating views
     * @param objects The objects to represent in the ListView.
     */
    public FilterableArrayAdapter(Context context, int layoutId, List<T> objects) {
        // The list is kept by reference, not copied. Until the first filter runs, add, remove and
        // sort change the caller's list.
        init(context, layoutId, 0, objects);
    }

    /**
     * Creates a new adapter for the given array.
     *
     * @param context
     *            The current context.
     * @param layoutId
     *            The resource ID for a layout file containing a TextView to use when instantiating views.
     * @param objects
     *            The objects to represent in the ListView.
     */
    public FilterableArrayAdapter(Context context, int layoutId, T[] objects) {
        // Arrays.asList gives a fixed-size list backed by the array. Until a filter has run, add
        // and remove throw UnsupportedOperationException, and sort reorders the caller's array.
        init(context, layoutId, 0, Arrays.asList(objects));
    }

    /**
     * Creates a view from the given resource
     * @param position position of the item in the list
     * @param convertView the old view, may be null
     * @param parent the parent view, must be present
     * @param resource the resource from which the view is created
     * @return the view showing the item
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;

        // A recycled convertView is assumed to come from the same resource passed here.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // Both constructors pass 0 as textViewId, so the root of the inflated layout must
            // itself be a TextView.
            if (textViewId == 0) {
                // If no custom view defined, assume the view is a TextView
                text = (TextView) view;
            } else {
                // Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(textViewId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        // Items must not be null, because toString is called on anything that is not a
        // CharSequence. performFiltering makes the same call.
        T item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    /**
     * Initializes the filterable array adapter
     */
    private void init(Context context, int layoutId, int textViewId, List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Normal and drop-down rows are both inflated from the one layout.
        dropDownResource = viewResource = layoutId;
        this.objects = objects;
        this.textViewId = textViewId;
    }

    /**
     * Returns the total count of items in the list, including the items hidden by a filter.
     * @return The total number of items.
     */
    public int getTotalCount() {
        // originalItems is null until the first filter runs. After that it holds the full set, and
        // objects holds only the visible subset.
        return originalItems != null ? originalItems.size() : getCount();
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
        // Once a filter has run, changes go only to the full list. The visible list catches up on
        // the next filter pass. For example, with 2 of 5 items shown, add() makes getTotalCount 6
        // while getCount stays 2.
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(object);
            } else {
                objects.add(object);
            }
        }
        // Observers are notified outside the lock.
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the content of this adapter using the specified comparator.
     *
     * @param comparator The comparator used to sort the objects contained in this adapter.
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (originalItems != null) {
                Collections.sort(originalItems, comparator);
            } else {
                Collections.sort(objects, comparator);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Hands the adapter an event that reorders its items, such as a change of grouping.
     *
     * @param event The comparator that gives the new order.
     */
    public void postEvent(Comparator<? super T> event) {
        sort(event);
    }

    /**
     * Control whether methods that change the list ({@link #add}, {@link #remove},
     * {@link #sort(java.util.Comparator)}) automatically call {@link #notifyDataSetChanged}. If set to false, caller
     * must manually call notifyDataSetChanged() to have the changes reflected in the attached view. The default is
     * true, and calling notifyDataSetChanged() resets the flag to true.
     *
     * @param notifyOnChange if true, modifications to the list will automatically call {@link #notifyDataSetChanged}
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object The object to remove.
     */
    public void remove(T object) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.remove(object);
            } else {
                objects.remove(object);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Return the position of the specified item in the array.
     *
     * @param item The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int getPosition(T item) {
        // Searches only the visible list, so the index matches getItem. Items hidden by the filter
        // give -1.
        return objects.indexOf(item);
    }

    /**
     * Returns the number of items in the array. Note: if a filter is applied on this adapter, only the items that
     * passed the filter are counted.
     *
     * @return The number of items in the array.
     */
    @Override
    public int getCount() {
        // A null list counts as empty.
        return objects == null ? 0 : objects.size();
    }

    /**
     * Returns a TextView that is used to display the value in the spinner.
     * @inheritDoc
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResource);
    }

    /**
     * @return the filter used by this filterable adapter
     * @inheritDoc
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ListFilter();
        }
        return filter;
    }

    /**
     * Returns the item associated with the specified position.
     *
     * @param position The position of the item whose data we want within the adapter's data set.
     * @return The item at the specified position.
     */
    @Override
    public T getItem(int position) {
        // Positions index the visible (filtered) list, not the full one.
        return objects.get(position);
    }

    /**
     * Returns the position.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The position, used as the row id
     * @inheritDoc
     */
    @Override
    public long getItemId(int position) {
        // IDs are positions, so they are not stable across sorting or filtering.
        return position;
    }

    /**
     * @return A TextView that is used to display the value in the list view.
     * @inheritDoc
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, viewResource);
    }

    /**
     * Notifies the attached observers that the underlying data has been changed and any View
     * reflecting the data set should refresh itself.
     *
     * @inheritDoc
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // This clears setNotifyOnChange(false), so that setting lasts only until the next notify.
        notifyOnChange = true;
    }

    /**
     * <p>Filter to be used to filter the elements of the list.</p>
     *
     * <p>The filtering is done by comparing the objects of the array and determine whether the string returned by the
     * {@link Object#toString()} method contains the filtered string.</p>
     *
     * <p>Filtering is a simple contain. It does not support prefixes, postfixes, regular expressions, etc.</p>
     */
    private class ListFilter extends Filter {

        /**
         * {@inheritDoc}
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filter runs this method on a worker thread while add, remove and sort may run on the
            // UI thread. The lock guards every copy taken here.
            FilterResults results = new FilterResults();

            // Copy the original list of objects if it has never been done
            if (originalItems == null) {
                // On the first pass objects still holds the full data. It is snapshotted as the
                // full list, which add, remove and sort use from then on.
                synchronized (lock) {
                    originalItems = new ArrayList<>(objects);
                }
            }

            // No constraint, return a copy of the original list of objects
            if (constraint == null || constraint.length() == 0) {
                // A null or empty constraint shows a fresh copy of everything.
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<T>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else { // Compute list of items passing the constraint

                // Both sides are lower-cased with Locale.US, giving a case-insensitive test for
                // the constraint anywhere in the text. For example, "RCT" matches "Large rct
                // trial".
                String prefixString = constraint.toString().toLowerCase(Locale.US);

                ArrayList<T> values;
                synchronized (lock) {
                    // The loop runs over a snapshot, so concurrent add or remove cannot disturb
                    // it.
                    values = new ArrayList<>(originalItems);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    final String valueText = value.toString().toLowerCase(Locale.US);

                    // If contain filtered string, add it to the list
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The displayed list is replaced by the new result list. Later add, remove and sort do
            // not touch it until the next filter.
            objects = (List<T>) results.values;
            // An empty result is reported as invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    } // Class ListFilter
}
