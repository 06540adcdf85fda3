/*
 * Checks that the adapter's filter keeps the items containing the text in any case. It also checks
 * that adds, removes and sorts made while a filter is active change the full list, which the next
 * filter then shows.
 */
package org.caldeto.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.caldeto.testing.FeedStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterableArrayAdapterTest {

    private final FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<>(
            RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
            new ArrayList<>(Arrays.asList("Alpha beta", "GAMMA", "beta max")));

    @Test
    public void filterKeepsItemsHoldingTheTextInAnyCaseAndNoTextShowsAll() throws Exception {
        filter("BETA");
        assertEquals("[Alpha beta, beta max]", shown());
        filter("");
        assertEquals("[Alpha beta, GAMMA, beta max]", shown());
        filter("zeta");
        assertEquals("[]", shown());
        filter(null);
        assertEquals("[Alpha beta, GAMMA, beta max]", shown());
    }

    @Test
    public void afterAFilterAddRemoveAndSortChangeTheFullListThatTheNextFilterShows() throws Exception {
        filter("beta");
        adapter.add("beta zero");
        adapter.remove("Alpha beta");
        adapter.remove("GAMMA");
        // The shown items stay those of the last filter until filtering runs again. getTotalCount
        // already counts the full list, which now holds beta max and beta zero.
        assertEquals("[Alpha beta, beta max]", shown());
        assertEquals(2, adapter.getTotalCount());
        // Reversed case-insensitive order puts beta zero before beta max.
        adapter.sort(String.CASE_INSENSITIVE_ORDER.reversed());
        filter(null);
        assertEquals("[beta zero, beta max]", shown());
    }

    /**
     * Filtering runs off the main thread and publishes its result on it. So the listener sets a
     * flag, and runUntil pumps the main looper until the flag is set, for up to five seconds.
     */
    private void filter(String text) throws Exception {
        final boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        FeedStandIn.runUntil(() -> done[0], 5000);
    }

    private String shown() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i));
        }
        return shown.toString();
    }
}
