/*
 * Shows subspecialties with article counts from SubspecialtyDao and lets the user sort them by
 * name or by count from a popup menu. Choosing one opens an article sublist in the parent
 * SingleTabFragment, keyed by "subspecialtyId" and titled with its name. The sort order survives
 * recreation through saved state and defaults to Name.
 */
package org.caldeto.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Filter;
import android.widget.ListAdapter;

import java.util.List;

import org.caldeto.R;
import org.caldeto.adapter.BasicListAdapter;
import org.caldeto.dao.SubspecialtyDao;
import org.caldeto.model.CountedName;
import org.caldeto.ui.FilterableArrayAdapter;
import org.caldeto.util.PopupMenus;
import org.caldeto.util.PopupMenus.PopupMenuListener;
import org.caldeto.util.SortCriteria;

public class SubspecialtyListFragment extends BasicListFragment implements PopupMenuListener {
    private SortCriteria.Order sortOrder;

    @Override
    public void showSortMenu(View button) {
        PopupMenus.show(activity, button, this, R.menu.menu_sort_groups);
    }

    /**
     * {@link org.caldeto.util.PopupMenus.PopupMenuListener#onMenuItemSelected(int)}
     */
    @Override
    public void onMenuItemSelected(int menuItemId) {
        // Starts from the current order, so an unrecognised menu id changes nothing and skips
        // re-sorting.
        SortCriteria.Order sort = sortOrder;

        switch (menuItemId) {
            case R.id.menu_sort_name:
                sort = SortCriteria.Order.Name;
                break;
            case R.id.menu_sort_count:
                sort = SortCriteria.Order.Count;
                break;
        }

        if (sortOrder != sort) {
            sortOrder = sort;

            final FilterableArrayAdapter adapter = (FilterableArrayAdapter) this.adapter;
            // Suppresses the redraw from sort so the list is redrawn once, after the current
            // filterText has been applied again to the newly sorted data.
            adapter.setNotifyOnChange(false);
            adapter.sort(new SortCriteria(sortOrder));
            adapter.getFilter().filter(filterText, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * {@link org.caldeto.fragment.BasicListFragment#onItemSelected(Object)}
     */
    @Override
    protected void onItemSelected(Object item) {
        CountedName subspecialty = (CountedName) item;

        Bundle args = new Bundle();
        args.putLong("subspecialtyId", subspecialty.getId());

        // Navigate to another list
        SingleTabFragment tabFragment = (SingleTabFragment) getParentFragment();
        tabFragment.openSublist(args, subspecialty.getName());
    }

    /**
     * {@link org.caldeto.fragment.BasicListFragment#createAdapter(android.os.Bundle)}
     */
    @Override
    protected ListAdapter createAdapter(Bundle savedInstanceState) {
        final String sortOrderName = savedInstanceState == null
                ? null
                : savedInstanceState.getString("org.caldeto.SUBSPECIALTY_SORT_ORDER");

        // A null or missing saved value falls back to Name; otherwise the saved enum name is
        // parsed back into an Order.
        sortOrder = sortOrderName == null
                ? SortCriteria.Order.Name
                : SortCriteria.Order.valueOf(sortOrderName);

        List<CountedName> groups = SubspecialtyDao.getInstance(getContext()).listWithCounts(sortOrder);

        return new BasicListAdapter<>(
                activity,
                R.layout.group_list_item,
                groups);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The order is saved only after createAdapter has set it.
        if (sortOrder != null) {
            outState.putString("org.caldeto.SUBSPECIALTY_SORT_ORDER", sortOrder.toString());
        }
    }
}
