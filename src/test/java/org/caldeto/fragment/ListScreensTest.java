/*
 * Drives the app's tab lists through MainActivity as a user would: launching, sorting, searching,
 * tapping rows and stars, and pressing up and back. Rows are read back through each list's
 * adapter. The data come from FeedStandIn's local feed server, loaded either before launch by
 * start() or during launch by the activity's own update. fragment() finds a tab's page by the
 * pager's "android:switcher" tag, then its list or sublist child by tag. Loading finishes
 * asynchronously, so most checks wait with FeedStandIn.runUntil under a time limit, and tearDown
 * lets a pending update end before the activity and the server go away.
 */
package org.caldeto.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.caldeto.R;
import org.caldeto.activity.MainActivity;
import org.caldeto.dao.ArticleDao;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.SortOrder;
import org.caldeto.sync.FeedUpdateTask;
import org.caldeto.testing.FeedStandIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The tab lists: rows, sorting, search, sublists, favorites and back, run from MainActivity's
 * start on the sample feed the way a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Tags of the two child fragments a tab page can hold: its top-level list and the sublist that
     * a group row opens.
     */
    private static final String LIST = "org.caldeto.fragment.list";
    private static final String SUBLIST = "org.caldeto.fragment.sublist";
    /**
     * The Snackbar's text view is looked up by the support design library's own id.
     */
    private static final int SNACKBAR = android.support.design.R.id.snackbar_text;

    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Progress messages recorded by FeedStandIn; the tests check them to know when an update has
     * reported its state.
     */
    private List<String> progress;

    @After
    public void tearDown() throws Exception {
        // Each start's update runs from a timer about 1 s after onCreate: it ends here, not in
        // the next test.
        FeedStandIn.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getName().startsWith("Timer-") && thread.getState() != Thread.State.WAITING), 10000);
        // The serial executor runs tasks one at a time in order, so once this empty task finishes,
        // every AsyncTask queued before it, such as the update, has finished too.
        FutureTask<Void> updated = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(updated);
        updated.get();
        // controller is still null if a test fails before launch.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void trialsListShowsEveryArticleUnderItsHeader() throws Exception {
        server = FeedStandIn.start();
        progress = FeedStandIn.recordProgress();
        launch();
        // Eight rows means four letter headers and four articles. The test also waits for laid-out
        // children so that getChildAt below finds a row.
        FeedStandIn.runUntil(() -> loaded(1) && progress.contains("Update complete")
                && rows(list(1, LIST)).size() == 8 && list(1, LIST).getChildCount() > 0, 60000);

        ListView trials = list(1, LIST);
        assertEquals(Arrays.asList("-- G", "GLOWTIDE 2022", "-- K", "KIDNEY SHIELD 2021", "-- L", "LUMOVA-HF 2019",
                "-- S", "SALTWELL-2 2021"), rows(trials));
        assertEquals(View.VISIBLE, trials.getVisibility());
        // Row 0 is GLOWTIDE. Its subtitle is the year, a colon and the design description, and
        // rows() cuts it at the colon.
        View row = trials.getChildAt(0);
        assertEquals("2022: Drug C vs. placebo in type 2 diabetes",
                ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.favoriteIcon).getVisibility());
    }

    @Test
    public void articlesArrivingAfterAnEmptyStartShowInTheirGroups() throws Exception {
        FeedStandIn.unreachable();
        progress = FeedStandIn.recordProgress();
        launch();
        FeedStandIn.runUntil(() -> progress.contains("Checking the feed for updates…") && loaded(1), 10000);
        // With no articles the list is hidden rather than shown empty.
        assertEquals(View.GONE, list(1, LIST).getVisibility());
        // The sort is picked before any data arrive, so the check below shows that the chosen
        // grouping also applies to articles stored later.
        pickSort("Subspecialty");

        // The feed answers at the next update.
        server = FeedStandIn.start();
        new FeedUpdateTask().execute(activity);
        // Seven rows: three subspecialty headers and four articles, with Nephrology's header only
        // above its first article.
        FeedStandIn.runUntil(() -> progress.contains("Update complete") && rows(list(1, LIST)).size() == 7, 60000);
        assertEquals(View.VISIBLE, list(1, LIST).getVisibility());
        assertEquals(Arrays.asList("-- Cardiology", "LUMOVA-HF 2019", "-- Endocrinology", "GLOWTIDE 2022",
                "-- Nephrology", "KIDNEY SHIELD 2021", "SALTWELL-2 2021"), rows(list(1, LIST)));
    }

    @Test
    public void sortPopupOffersTheTabsOrdersRegroupsAndSurvivesRecreation() throws Exception {
        start();
        // The trials tab offers four orders; the subspecialty tab below offers only two.
        assertEquals(Arrays.asList("Name", "Date", "Subspecialty", "Disease"), pickSort("Date"));
        List<String> byDate = Arrays.asList("-- 2022", "GLOWTIDE Aug", "-- 2021", "SALTWELL-2 Oct",
                "KIDNEY SHIELD Feb", "-- 2019", "LUMOVA-HF May");
        // Under Date the years head the groups, newest first, and each row shows its month instead
        // of its year.
        FeedStandIn.runUntil(() -> rows(list(1, LIST)).equals(byDate), 5000);

        selectTab(2);
        assertEquals(Arrays.asList("Name", "Number of trials"), pickSort("Number of trials"));
        List<String> byCount = Arrays.asList("Cardiology (3)", "Nephrology (2)", "Endocrinology (1)");
        FeedStandIn.runUntil(() -> rows(list(2, LIST)).equals(byCount), 5000);

        // recreate rebuilds the activity and its fragments, so both tabs must load again and still
        // show the sorts picked before.
        controller.recreate();
        activity = controller.get();
        FeedStandIn.runUntil(() -> loaded(1) && loaded(2), 10000);
        assertEquals(byDate, rows(list(1, LIST)));
        assertEquals(byCount, rows(list(2, LIST)));
    }

    @Test
    public void searchFiltersTheShownListsOnTheSearchFieldsAndClosingRestoresThem() throws Exception {
        start();
        List<String> all = rows(list(1, LIST));
        // The floating action button opens the search field.
        activity.findViewById(R.id.floating_action_button).performClick();
        // "fellow" is only in KIDNEY SHIELD's training level, one of the feed's search fields.
        type("fellow");
        // No subspecialty name contains "fellow", so that tab's list empties while the trials tab
        // keeps only KIDNEY SHIELD.
        FeedStandIn.runUntil(() -> rows(list(1, LIST)).equals(Arrays.asList("-- K", "KIDNEY SHIELD 2021"))
                && rows(list(2, LIST)).isEmpty(), 5000);
        // "CARDIO" matches Cardiology even though the case differs.
        type("CARDIO");
        FeedStandIn.runUntil(() -> rows(list(2, LIST)).equals(Arrays.asList("Cardiology (3)")), 5000);

        // The close button clears the text, then closes the search.
        activity.findViewById(R.id.search_close_btn).performClick();
        activity.findViewById(R.id.search_close_btn).performClick();
        FeedStandIn.runUntil(() -> rows(list(1, LIST)).equals(all) && rows(list(2, LIST)).size() == 3
                && activity.findViewById(R.id.search_view).getVisibility() == View.GONE, 5000);
    }

    @Test
    public void subspecialtyOpensItsArticlesAsASublistThatUpCloses() throws Exception {
        start();
        selectTab(2);
        assertEquals(Arrays.asList("Cardiology (3)", "Endocrinology (1)", "Nephrology (2)"), rows(list(2, LIST)));
        // Position 2 is Nephrology in the name order checked just above.
        tapRow(list(2, LIST), 2);
        FeedStandIn.runUntil(() -> loaded(2, SUBLIST), 5000);
        // While the sublist is open, the toolbar shows the opened group's name.
        assertEquals("Nephrology", toolbar().getTitle().toString());
        assertEquals(Arrays.asList("-- K", "KIDNEY SHIELD 2021", "-- S", "SALTWELL-2 2021"), rows(list(2, SUBLIST)));

        upButton().performClick();
        // Idling the main looper runs the main thread's pending work before the top-level checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTopLevel(2);
        assertEquals(3, rows(list(2, LIST)).size());
    }

    @Test
    public void diseaseOpensItsArticlesAsASublistThatBackCloses() throws Exception {
        start();
        selectTab(3);
        FeedStandIn.runUntil(() -> loaded(3), 5000);
        assertEquals(Arrays.asList("Chronic kidney disease (2)", "Heart failure (3)", "Type 2 diabetes (1)"),
                rows(list(3, LIST)));
        // Position 2 is Type 2 diabetes in the name order checked just above.
        tapRow(list(3, LIST), 2);
        FeedStandIn.runUntil(() -> loaded(3, SUBLIST), 5000);
        assertEquals("Type 2 diabetes", toolbar().getTitle().toString());
        assertNotNull(toolbar().getNavigationIcon());
        assertEquals(Arrays.asList("-- G", "GLOWTIDE 2022"), rows(list(3, SUBLIST)));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTopLevel(3);
    }

    @Test
    public void starsKeepFavoritesWithUndoAndTheFavoritesTabFollows() throws Exception {
        start();
        ArticleDao dao = ArticleDao.getInstance(activity);
        ListView trials = list(1, LIST);
        // In name order, rows 0 to 2 are GLOWTIDE (104), KIDNEY SHIELD (102) and LUMOVA-HF (101).
        // The snackbar waited for belongs to the last star.
        star(trials, 0);
        star(trials, 1);
        star(trials, 2);
        FeedStandIn.runUntil(() -> dao.getArticle(101).isFavorite() && activity.findViewById(SNACKBAR) != null
                && "Added to favorites".equals(((TextView) activity.findViewById(SNACKBAR)).getText().toString()), 5000);
        // Undo reverts only the last star, so 104 and 102 stay favorites.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        FeedStandIn.runUntil(() -> !dao.getArticle(101).isFavorite(), 5000);
        assertTrue(dao.getArticle(104).isFavorite() && dao.getArticle(102).isFavorite());

        selectTab(0);
        ListView favorites = list(0, LIST);
        FeedStandIn.runUntil(() -> favorites.getChildCount() == 2, 5000);
        // Unstarring in the favorites tab starts an animation on the row before the adapter drops
        // it.
        star(favorites, 0);
        View row = favorites.getChildAt(0).findViewById(R.id.row_container);
        assertNotNull(row.getAnimation());
        FeedStandIn.runUntil(() -> favorites.getAdapter().getCount() == 1 && favorites.getChildCount() == 1, 5000);
        // The row left in its place is drawn, not kept faded out.
        View kept = favorites.getChildAt(0);
        assertEquals("KIDNEY SHIELD", ((TextView) kept.findViewById(R.id.title)).getText().toString());
        // Alpha 1 means the row view left in that place is not kept in the faded state of the
        // removed row's animation.
        assertEquals(1f, drawnAlpha(kept.findViewById(R.id.row_container)), 0f);
        assertFalse(dao.getArticle(104).isFavorite());
        // The trials tab's own item reflects the change as well, not just the database.
        assertFalse(((ArticleListItem) trials.getAdapter().getItem(0)).isFavorite());

        // Removing the last favorite hides the list and shows the empty panel with its title.
        star(favorites, 0);
        FeedStandIn.runUntil(() -> favorites.getVisibility() == View.GONE
                && dao.getListItems(SortOrder.Name, null, -1, -1, true).isEmpty(), 5000);
        View panel = ((View) favorites.getParent()).findViewById(R.id.emptyPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("No favorites yet", ((TextView) panel.findViewById(R.id.emptyTitle)).getText().toString());
    }

    @Test
    public void backClosesTheSearchThenTheSublistThenLeaves() throws Exception {
        start();
        selectTab(2);
        tapRow(list(2, LIST), 0);
        FeedStandIn.runUntil(() -> loaded(2, SUBLIST), 5000);
        activity.findViewById(R.id.floating_action_button).performClick();
        View search = activity.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, search.getVisibility());

        // Back first closes the search and stays in the sublist, then closes the sublist, and only
        // at top level finishes the activity.
        activity.onBackPressed();
        FeedStandIn.runUntil(() -> search.getVisibility() == View.GONE, 5000);
        assertEquals("Cardiology", toolbar().getTitle().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTopLevel(2);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Starts the app on a database the sample feed's update has filled, as at any start after the
     * first, and waits for the lists it shows.
     */
    private void start() throws Exception {
        server = FeedStandIn.start();
        // The update runs on a separate activity and blocks until done, so the launched activity
        // opens on an already filled database.
        new FeedUpdateTask().execute(Robolectric.buildActivity(MainActivity.class).get()).get();
        launch();
        FeedStandIn.runUntil(() -> loaded(1) && loaded(2), 10000);
    }

    private void launch() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Fragment fragment(int tab, String tag) {
        // FragmentPagerAdapter tags each page "android:switcher:" followed by the pager id and the
        // position. The method returns null if the page or its child does not exist yet.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("sliding_tabs_fragment")
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
        return page == null ? null : page.getChildFragmentManager().findFragmentByTag(tag);
    }

    private ListView list(int tab, String tag) {
        return (ListView) fragment(tab, tag).getView().findViewById(android.R.id.list);
    }

    private boolean loaded(int tab) {
        return loaded(tab, LIST);
    }

    /**
     * Whether the list has its rows and has laid them out.
     */
    private boolean loaded(int tab, String tag) {
        Fragment fragment = fragment(tab, tag);
        ListView list = fragment == null || fragment.getView() == null ? null : list(tab, tag);
        // An empty adapter counts as loaded even with no children; a non-empty one counts only
        // once layout has created child views.
        return list != null && list.getAdapter() != null && (list.getAdapter().isEmpty() || list.getChildCount() > 0);
    }

    /**
     * The rows as the list draws them: a visible header as "-- header", then the row's text (up to
     * the title in an article's subtitle).
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows are built from the adapter, not from the list's children, so rows off screen count
        // too; a missing adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.separator);
            // Group rows have no separator and show a single text, such as "Cardiology (3)".
            if (header == null) {
                rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
                continue;
            }
            if (header.getVisibility() == View.VISIBLE) {
                rows.add("-- " + header.getText());
            }
            String subtitle = ((TextView) row.findViewById(R.id.subtitle)).getText().toString();
            // The text up to the first colon is the year, or the month under the Date grouping.
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                    + subtitle.substring(0, subtitle.indexOf(':')));
        }
        return rows;
    }

    private void selectTab(int tab) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the sort action, picks the titled item of its popup and returns the popup's titles.
     */
    private List<String> pickSort(String title) {
        activity.findViewById(R.id.menu_sort).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        int picked = 0;
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            // If no title matches, picked stays 0 and the popup is asked to perform an item with
            // id 0.
            picked = title.equals(titles.get(i)) ? menu.getItem(i).getItemId() : picked;
        }
        menu.performIdentifierAction(picked, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    private void type(String text) {
        ((TextView) activity.findViewById(R.id.search_src_text)).setText(text);
    }

    private static void tapRow(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static void star(ListView list, int position) {
        list.getChildAt(position).findViewById(R.id.favoriteIcon).performClick();
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private View upButton() {
        // The first ImageButton among the toolbar's touchables is taken as the up button; the
        // method returns null if there is none.
        for (View view : toolbar().getTouchables()) {
            if (view instanceof ImageButton) {
                return view;
            }
        }
        return null;
    }

    private void assertTopLevel(int tab) {
        // At top level the toolbar shows the app title with no navigation icon, and the sublist
        // fragment is gone.
        assertEquals("Caldeto", toolbar().getTitle().toString());
        assertNull(toolbar().getNavigationIcon());
        assertNull(fragment(tab, SUBLIST));
        assertTrue(loaded(tab));
    }

    private static float drawnAlpha(View view) {
        // A new Transformation has alpha 1, which is returned when no animation is set; otherwise
        // the animation is sampled at the current animation time.
        Transformation transformation = new Transformation();
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        }
        return transformation.getAlpha();
    }
}
