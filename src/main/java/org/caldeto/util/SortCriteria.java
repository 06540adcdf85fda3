package org.caldeto.util;

import java.util.Comparator;

import org.caldeto.model.CountedName;

/**
 * Orders counted names by name, or by count (largest first) and then name, as DiseaseDao does.
 */
public class SortCriteria implements Comparator<CountedName> {

    public enum Order {
        Name, Count
    }

    private final Order order;

    public SortCriteria(Order order) {
        this.order = order;
    }

    @Override
    public int compare(CountedName a, CountedName b) {
        return compare(order == Order.Count, a.getCount(), a.getName(), b.getCount(), b.getName());
    }

    static int compare(boolean byCount, long countA, String nameA, long countB, String nameB) {
        if (byCount && countA != countB) {
            return countA > countB ? -1 : 1;
        }
        return nameA.compareToIgnoreCase(nameB);
    }
}
