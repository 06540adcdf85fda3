package org.caldeto.util;

import java.util.Comparator;

import org.caldeto.model.CountedName;

/**
 * Orders counted names by name, or by count (largest first) and then name, as the subspecialty
 * and disease list queries do.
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
        if (order == Order.Count && a.getCount() != b.getCount()) {
            return a.getCount() > b.getCount() ? -1 : 1;
        }
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
