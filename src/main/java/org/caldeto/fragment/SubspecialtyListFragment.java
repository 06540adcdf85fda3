package org.caldeto.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Filter;
import android.widget.ListAdapter;

import java.util.List;

import org.caldeto.R;
import org.caldeto.adapter.BasicListAdapter;
import org.caldeto.dao.SubspecialtyDao;
import org.caldeto.model.CountedNameTally;
import org.caldeto.ui.FilterableArrayAdapter;
import org.caldeto.util.GroupComparator;
import org.caldeto.util.GroupComparator.ArticleSortOrder;
import org.caldeto.util.PopupMenus;
import org.caldeto.util.PopupMenus.PopupMenuListener;

/**
 * Lists subspecialties with counts. Picking one opens that subspecialty's articles as a sublist in
 * the parent tab.
 */
public class SubspecialtyListFragment extends BasicListFragment implements PopupMenuListener {
    private ArticleSortOrder sortOrder;

    @Override
    public void showSortMenu(View button) {
        PopupMenus.show(activity, button, this, R.menu.menu_sort_groups);
    }

    /**
     * {@link org.caldeto.util.PopupMenus.PopupMenuListener#onMenuItemSelected(int)}
     */
    @Override
    public void onMenuItemSelected(int menuItemId) {
        // Unrecognised menu ids keep the current order, so nothing is re-sorted.
        ArticleSortOrder sort = sortOrder;

        switch (menuItemId) {
            case R.id.menu_sort_name:
                sort = ArticleSortOrder.Name;
                break;
            case R.id.menu_sort_count:
                sort = ArticleSortOrder.Count;
                break;
        }

        if (sortOrder != sort) {
            sortOrder = sort;

            final FilterableArrayAdapter adapter = (FilterableArrayAdapter) this.adapter;
            // Notifications are paused during the sort so the list redraws once, after filtering
            // finishes.
            adapter.setNotifyOnChange(false);
            adapter.sort(new GroupComparator(sortOrder));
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
        CountedNameTally tally = (CountedNameTally) item;

        Bundle args = new Bundle();
        args.putLong("subspecialtyId", tally.getId());

        // Navigate to another list
        SingleTabFragment tabFragment = (SingleTabFragment) getParentFragment();
        tabFragment.openSublist(args, tally.getName());
    }

    /**
     * {@link org.caldeto.fragment.BasicListFragment#createAdapter(android.os.Bundle)}
     */
    @Override
    protected ListAdapter createAdapter(Bundle savedInstanceState) {
        final String sortOrderName = savedInstanceState == null
                ? null
                : savedInstanceState.getString("org.caldeto.SUBSPECIALTY_SORT_ORDER");

        // Name is the default on first creation. After restore the saved enum name is parsed back.
        sortOrder = sortOrderName == null
                ? ArticleSortOrder.Name
                : ArticleSortOrder.valueOf(sortOrderName);

        // The initial list is loaded already in the current sort order.
        List<CountedNameTally> groups = SubspecialtyDao.getInstance(getContext()).listWithCounts(sortOrder);

        return new BasicListAdapter<>(
                activity,
                R.layout.group_list_item,
                groups);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // sortOrder stays null until createAdapter has run, in which case nothing is saved.
        if (sortOrder != null) {
            outState.putString("org.caldeto.SUBSPECIALTY_SORT_ORDER", sortOrder.toString());
        }
    }
}
