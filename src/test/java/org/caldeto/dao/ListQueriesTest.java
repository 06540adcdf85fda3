package org.caldeto.dao;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.caldeto.activity.MainActivity;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.CountedName;
import org.caldeto.model.SortOrder;
import org.caldeto.sync.FeedUpdateTask;
import org.caldeto.testing.FeedStandIn;
import org.caldeto.util.GroupChangeEvent;
import org.caldeto.util.SortCriteria;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The queries behind the lists, on the sample feed as its update stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class ListQueriesTest {

    private HttpServer server;
    private MainActivity context;
    private ArticleDao articles;

    @Before
    public void storeSampleFeed() throws Exception {
        server = FeedStandIn.start();
        context = Robolectric.buildActivity(MainActivity.class).get();
        // get() blocks until the update has stored the feed, so every test starts on a full
        // database.
        new FeedUpdateTask().execute(context).get();
        articles = ArticleDao.getInstance(context);
    }

    @After
    public void stopFeed() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void articleListFiltersBySubspecialtyDiseaseAndFavorites() {
        long cardiology = SubspecialtyDao.getInstance(context).findOrInsertId("Cardiology");
        long kidney = DiseaseDao.getInstance(context).findOrInsertId("Chronic kidney disease");
        // Article 103 is SALTWELL-2, the only row that the expected lists below mark with a star.
        articles.setFavorite(103, true);

        // A filter names the matched subspecialty or disease, not the article's first one.
        assertEquals("[GLOWTIDE Cardiology Type 2 diabetes, KIDNEY SHIELD Cardiology Chronic kidney disease,"
                + " LUMOVA-HF Cardiology Heart failure]", rows(cardiology, -1, false));
        // An id of -1 leaves that filter off. A disease filter alone lists both of the disease's
        // articles under their own first subspecialty.
        assertEquals("[KIDNEY SHIELD Nephrology Chronic kidney disease,"
                + " SALTWELL-2 Nephrology Chronic kidney disease *]", rows(-1, kidney, false));
        // With both ids set, both filters apply: only KIDNEY SHIELD has both Cardiology and
        // chronic kidney disease.
        assertEquals("[KIDNEY SHIELD Cardiology Chronic kidney disease]", rows(cardiology, kidney, false));
        assertEquals("[SALTWELL-2 Nephrology Chronic kidney disease *]", rows(-1, -1, true));
    }

    @Test
    public void articleListOrdersEachGroupingAsTheListRegroupsIt() {
        String[] expected = {
                "GLOWTIDE, KIDNEY SHIELD, LUMOVA-HF, SALTWELL-2",
                "GLOWTIDE, SALTWELL-2, KIDNEY SHIELD, LUMOVA-HF",
                "LUMOVA-HF, GLOWTIDE, KIDNEY SHIELD, SALTWELL-2",
                "KIDNEY SHIELD, SALTWELL-2, LUMOVA-HF, GLOWTIDE"};
        for (SortOrder order : SortOrder.values()) {
            List<ArticleListItem> listed = articles.getListItems(order, null, -1, -1, false);
            assertEquals(order.name(), "[" + expected[order.getId()] + "]", names(listed));
            // The query order for each grouping must equal the Name list re-sorted in memory by
            // GroupChangeEvent, so changing either side alone fails here.
            List<ArticleListItem> regrouped = articles.getListItems(SortOrder.Name, null, -1, -1, false);
            Collections.sort(regrouped, new GroupChangeEvent(order));
            assertEquals(order.name(), names(listed), names(regrouped));
        }
    }

    @Test
    public void extraColumnsMakeTheSearchText() {
        // Column names are trimmed and the unknown "nosuch" adds nothing. Each value is followed
        // by one space, so GLOWTIDE's empty PDF URL leaves a double space after its pmid.
        List<ArticleListItem> items = articles.getListItems(SortOrder.Name, "pmid ,pdfurl, nosuch,title", -1, -1, false);
        assertEquals("99000104  Drug C in type 2 diabetes ", items.get(0).toString());
        assertEquals("0 https://www.trialfeed.example/pdf/SALTWELL-2.pdf Dialysate sodium in dialysis ",
                items.get(3).toString());
        // Without extra columns the search text is empty.
        assertEquals("", articles.getListItems(SortOrder.Name, null, -1, -1, false).get(0).toString());
    }

    @Test
    public void groupListsCountArticlesAndSortByNameOrCountAsTheirComparatorsDo() {
        SubspecialtyDao subspecialties = SubspecialtyDao.getInstance(context);
        DiseaseDao diseases = DiseaseDao.getInstance(context);
        // Names that have no articles still appear, with a count of 0, in both orders.
        subspecialties.findOrInsertId("Oncology");
        diseases.findOrInsertId("Gout");

        List<CountedName> byName = subspecialties.listWithCounts(SortCriteria.Order.Name);
        assertEquals("[Cardiology (3), Endocrinology (1), Nephrology (2), Oncology (0)]", byName.toString());
        // Re-sorting the query result with SortCriteria must give the order that the query itself
        // gives for that criterion. Count sorts descending: 3, 2, 1, 0.
        Collections.sort(byName, new SortCriteria(SortCriteria.Order.Count));
        assertEquals("[Cardiology (3), Nephrology (2), Endocrinology (1), Oncology (0)]", byName.toString());
        assertEquals(byName.toString(),
                subspecialties.listWithCounts(SortCriteria.Order.Count).toString());

        List<CountedName> byCount = diseases.listWithCounts(SortCriteria.Order.Count);
        assertEquals("[Heart failure (3), Chronic kidney disease (2), Type 2 diabetes (1), Gout (0)]",
                byCount.toString());
        Collections.sort(byCount, new SortCriteria(SortCriteria.Order.Name));
        assertEquals("[Chronic kidney disease (2), Gout (0), Heart failure (3), Type 2 diabetes (1)]",
                byCount.toString());
        assertEquals(byCount.toString(), diseases.listWithCounts(SortCriteria.Order.Name).toString());
    }

    private String rows(long subspecialtyId, long diseaseId, boolean favorites) {
        List<String> rows = new ArrayList<>();
        for (ArticleListItem item : articles.getListItems(SortOrder.Name, null, subspecialtyId, diseaseId, favorites)) {
            rows.add(item.getPageName() + " " + item.getTopSubspecialty() + " " + item.getTopDisease()
                    + (item.isFavorite() ? " *" : ""));
        }
        return rows.toString();
    }

    private static String names(List<ArticleListItem> items) {
        List<String> names = new ArrayList<>();
        for (ArticleListItem item : items) {
            names.add(item.getPageName());
        }
        return names.toString();
    }
}
