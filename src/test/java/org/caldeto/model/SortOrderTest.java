/*
 * Checks that fromId returns each SortOrder for its own id and falls back to Name for ids just
 * outside the range: -1 and values().length.
 */
package org.caldeto.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SortOrderTest {

    @Test
    public void fromIdFindsEachOrderByItsIdAndElseName() {
        for (SortOrder order : SortOrder.values()) {
            assertEquals(order, SortOrder.fromId(order.getId()));
        }
        assertEquals(SortOrder.Name, SortOrder.fromId(-1));
        assertEquals(SortOrder.Name, SortOrder.fromId(SortOrder.values().length));
    }
}
