/*
 * Checks that ArticleListAdapter, given four items in no sorted order, regroups them for every
 * SortOrder and shows each group's header only on that group's first row. The test gives the items
 * fixed dates and one design description. It switches the grouping with setGroupBy and draws every
 * row through getView, so each expected string is the list as a user reads it.
 */
package org.caldeto.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.caldeto.R;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.SortOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleListAdapterTest {

    @Test
    public void eachGroupingHeadsItsGroupsAndDatesShowTheMonthUnderTheYear() {
        List<ArticleListItem> items = new ArrayList<>();
        // GregorianCalendar counts months from zero, so 4 is May, 1 February, 9 October and 7
        // August, which is what the month labels of the Date grouping show.
        items.add(item("LUMOVA-HF", 2019, 4, "Cardiology", "Heart failure"));
        items.add(item("KIDNEY SHIELD", 2021, 1, "Nephrology", "Chronic kidney disease"));
        items.add(item("SALTWELL-2", 2021, 9, "Nephrology", "Chronic kidney disease"));
        items.add(item("glowtide", 2022, 7, "Endocrinology", "Type 2 diabetes"));
        ArticleListAdapter adapter = new ArticleListAdapter(RuntimeEnvironment.getApplication(),
                R.layout.article_list_item, items, SortOrder.Name, null);

        // Indexed by getId, so the ids must run 0 to 3 in values() order. Under Name the
        // lower-case "glowtide" comes first with the header "G", so that order ignores case. Under
        // Date each row shows its month, because its year is already the group header.
        String[] expected = {
                "[G glowtide 2022, K KIDNEY SHIELD 2021, L LUMOVA-HF 2019, S SALTWELL-2 2021]",
                "[2022 glowtide Aug, 2021 SALTWELL-2 Oct, KIDNEY SHIELD Feb, 2019 LUMOVA-HF May]",
                "[Cardiology LUMOVA-HF 2019, Endocrinology glowtide 2022, Nephrology KIDNEY SHIELD 2021,"
                        + " SALTWELL-2 2021]",
                "[Chronic kidney disease KIDNEY SHIELD 2021, SALTWELL-2 2021, Heart failure LUMOVA-HF 2019,"
                        + " Type 2 diabetes glowtide 2022]"};
        for (SortOrder order : SortOrder.values()) {
            adapter.setGroupBy(order);
            // Using the order's name as the message makes a failure say which grouping broke.
            assertEquals(order.name(), expected[order.getId()], rows(adapter));
        }
    }

    private static ArticleListItem item(String pageName, int year, int month, String subspecialty, String disease) {
        ArticleListItem item = new ArticleListItem();
        item.setPageName(pageName);
        item.setBriefDesignDescription("Trial");
        item.setPublishedDate(new GregorianCalendar(year, month, 15).getTime());
        item.setTopSubspecialty(subspecialty);
        item.setTopDisease(disease);
        return item;
    }

    /**
     * Each row as drawn: its header if one shows, its page name and the date part of its subtitle.
     */
    private static String rows(ArticleListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            TextView header = (TextView) row.findViewById(R.id.separator);
            String subtitle = ((TextView) row.findViewById(R.id.subtitle)).getText().toString();
            // Cutting at ": Trial" keeps only the date part of the subtitle; if that text were
            // missing, indexOf would return -1 and substring would throw.
            rows.add((header.getVisibility() == View.VISIBLE ? header.getText() + " " : "")
                    + ((TextView) row.findViewById(R.id.title)).getText() + " "
                    + subtitle.substring(0, subtitle.indexOf(": Trial")));
        }
        return rows.toString();
    }
}
