package org.caldeto.util;

import java.util.Comparator;

import org.caldeto.model.CountedNameTally;

/**
 * Orders counted names by name, or by count (largest first) and then name, as SubspecialtyDao
 * does.
 */
public class GroupComparator implements Comparator<CountedNameTally> {

    public enum ArticleSortOrder {
        Name, Count
    }

    private final ArticleSortOrder order;

    public GroupComparator(ArticleSortOrder order) {
        this.order = order;
    }

    @Override
    public int compare(CountedNameTally a, CountedNameTally b) {
        return SortCriteria.compare(order == ArticleSortOrder.Count, a.getCount(), a.getName(),
                b.getCount(), b.getName());
    }
}
