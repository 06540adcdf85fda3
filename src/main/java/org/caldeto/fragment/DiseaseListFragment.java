/*
 * Lists every disease with its article count, read through DiseaseDao during the base class's
 * background load. Tapping a row asks the parent SingleTabFragment to open a sublist whose
 * arguments carry the disease id. The sort order is Name or Count. It is chosen from a popup,
 * applied by re-sorting the adapter in memory and re-running the search filter, and kept across
 * recreation as the enum's name in the saved state.
 */
package org.caldeto.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Filter;
import android.widget.ListAdapter;

import java.util.List;

import org.caldeto.R;
import org.caldeto.adapter.BasicListAdapter;
import org.caldeto.dao.DiseaseDao;
import org.caldeto.model.CountedName;
import org.caldeto.ui.FilterableArrayAdapter;
import org.caldeto.util.PopupMenus;
import org.caldeto.util.SortCriteria;

/*
    List of disease groups.
 */
public class DiseaseListFragment extends BasicListFragment implements PopupMenus.PopupMenuListener {
    private SortCriteria.Order sortOrder;

    @Override
    protected void onItemSelected(Object selected) {
        CountedName selectedDisease = (CountedName) selected;

        Bundle args = new Bundle();
        // ArticleListFragment.createAdapter reads this same "diseaseId" argument to filter its
        // articles.
        args.putLong("diseaseId", selectedDisease.getId());
        ((SingleTabFragment)getParentFragment()).openSublist(args, selectedDisease.getName());
    }

    /*
        Creates the adapter that is displayed in the list.
     */
    @Override
    protected ListAdapter createAdapter(Bundle savedInstanceState) {
        String sortOrderName =
                savedInstanceState == null ? null : savedInstanceState.getString("org.caldeto.DISEASE_SORT_ORDER");
        // With no saved name the list starts in Name order; Order.valueOf throws if the saved
        // string is not a constant.
        sortOrder = sortOrderName == null ? SortCriteria.Order.Name : SortCriteria.Order.valueOf(sortOrderName);

        DiseaseDao dao = DiseaseDao.getInstance(getContext());
        List<CountedName> data = dao.listWithCounts(sortOrder);
        // The rows come back from the DAO already in sortOrder, so no sort is applied here.
        return new BasicListAdapter<CountedName>(activity, R.layout.group_list_item, data);
    }

    /*
        Displays the sort menu in response to the user tapping the overflow button.
     */
    @Override
    public void showSortMenu(View overflowButton) {
        PopupMenus.show(activity, overflowButton, this, R.menu.menu_sort_groups);
    }

    @Override
    public void onMenuItemSelected(int id) {
        // Starting from the current order means an unrecognized menu id changes nothing.
        SortCriteria.Order newOrder = sortOrder;
        switch(id) {
            case R.id.menu_sort_name:
                newOrder = SortCriteria.Order.Name;
                break;
            case R.id.menu_sort_count:
                newOrder = SortCriteria.Order.Count;
                break;
        }

        if (sortOrder != newOrder) {
            sortOrder = newOrder;
            final FilterableArrayAdapter adapter = (FilterableArrayAdapter) this.adapter;
            adapter.setNotifyOnChange(false);
            // The loaded rows are re-sorted in memory with SortCriteria rather than queried again,
            // then the search text is re-applied and the list is notified once the filter
            // completes.
            adapter.sort(new SortCriteria(sortOrder));
            adapter.getFilter().filter(filterText, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (sortOrder != null) {
            // toString on the enum gives its constant name, which Order.valueOf in createAdapter
            // turns back into the same value.
            outState.putString("org.caldeto.DISEASE_SORT_ORDER", sortOrder.toString());
        }
    }
}
