/*
 * Runs a full feed synchronization in the background when the configured interval has passed since
 * the last complete one. It fetches the miscellany JSON, stores its update interval and search
 * fields, then runs six steps: articles, three settings pages, acronyms and abbreviations. Each
 * step is gated by comparing a timestamp in the miscellany with the one stored after its last
 * success. Progress goes out as local broadcasts. A static lock keeps runs from overlapping across
 * task instances, and the activity field, set at the start of runUpdate, is what every helper uses
 * as its context.
 */
package org.caldeto.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.caldeto.R;
import org.caldeto.activity.MainActivity;
import org.caldeto.dao.ArticleDao;
import org.caldeto.dao.DiseaseDao;
import org.caldeto.dao.MiscellanyStore;
import org.caldeto.dao.SubspecialtyDao;
import org.caldeto.util.HtmlUtils;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.ArticleRecord;

public class FeedUpdateTask extends AsyncTask<MainActivity,Void,Boolean> {
    /**
     * Static so that separate task instances share one lock and only one update runs at a time.
     */
    private static final Lock updateLock = new ReentrantLock();

    private MainActivity activity;

    /**
     * Returns null when any required field is missing or either date fails to parse. Subspecialty
     * and disease names are split on ";" and each is found or inserted to get an id; an empty
     * string yields one empty entry.
     */
    private ArticleRecord parseArticle(JSONObject jo, List<String> keys) {
        ArticleRecord record = new ArticleRecord();
        try {
            record.setArticleId(jo.getLong("pageid"));
            record.setAbbreviation(jo.getString("abbreviation"));
            record.setBriefDesignDescription(jo.getString("briefDesignDescription"));
            record.setBriefResultsDescription(jo.getString("briefResultsDescription"));
            record.setCitation(jo.getString("citation"));
            record.setExpansion(jo.getString("expansion"));
            record.setFullTextUrl(jo.getString("fulltexturl"));
            record.setPageName(jo.getString("pageName"));
            record.setPdfUrl(jo.getString("pdfurl"));
            record.setPmid(jo.getLong("pmid"));
            record.setPublishedDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(jo.getString("published")));
            record.setUpdatedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(jo.getString("timestamp")));
            record.setTitle(jo.getString("title"));
            record.setTrainingLevel(jo.getString("trainingLevel"));
            String subspecialties = jo.getString("subspecialties");
            // The first subspecialty and disease are the ones a list row is grouped under.
            record.setTopSubspecialty(subspecialties.split(";")[0]);
            for (String subspecialty : subspecialties.split(";")) {
                long id = SubspecialtyDao.getInstance(activity).findOrInsertId(subspecialty);
                record.addSubspecialtyId(id);
            }
            String diseases = jo.getString("diseases");
            record.setTopDisease(diseases.split(";")[0]);
            for (String disease : diseases.split(";")) {
                long id = DiseaseDao.getInstance(activity).findOrInsertId(disease);
                record.addDiseaseId(id);
            }
        }
        catch (JSONException | ParseException e) {
            return null;
        }
        // The display name is the values of the configured search fields, each followed by a
        // space. For keys [abbreviation, expansion] it reads "ABC Some Expansion ", and a missing
        // key keeps only the fields before it.
        String displayName = "";
        try {
            for (String key : keys) {
                displayName += jo.getString(key) + " ";
            }
        }
        catch (Exception e) {
            // keep the fields read so far
        }
        record.setDisplayName(displayName);

        return record;
    }

    private void sendProgress(String progress, boolean completed) {
        Intent intent = new Intent("jc-update-progress")
                .putExtra("progressMessage", progress)
                .putExtra("showRecentUpdates", completed);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Only a strictly later feed time counts as newer, so equal timestamps skip the step. No
     * stored value means the data was never fetched, so it is always newer. A missing or
     * unparseable feed time never is.
     */
    private static boolean isNewer(String feedDate, String storedDate) {
        if (storedDate == null) {
            return true;
        }

        if (feedDate == null) {
            return false;
        }

        try {
            Date feed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(feedDate);
            Date stored = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(storedDate);
            return feed.after(stored);
        }
        catch (ParseException e) {
        }

        return false;
    }

    /**
     * Returns false when the articles page or its expected objects are absent, or on any
     * exception, and true otherwise, including when nothing was newer.
     */
    private boolean updateArticles(JSONObject joMisc) {
        boolean success = true;
        try {
            // If there was an update, check for new data
            String latestTimestamp = joMisc.getString("latestTimestamp");
            if (isNewer(latestTimestamp, MiscellanyStore.getInstance(activity).getValue(13))) {
                String articlesResponse = HtmlUtils.fetch("https://www.trialfeed.example/w/index.php?action=raw&title=Feed:All_articles");
                if (articlesResponse == null) {
                    return false;
                }
                JSONObject joArticles = new JSONObject(articlesResponse).optJSONObject("articlesQuery");
                if (joArticles == null) {
                    return false;
                }
                JSONArray articles = joArticles.optJSONArray("articles");
                if (articles == null) {
                    return false;
                }
                // The stored search fields are split on commas with surrounding whitespace, so
                // "abbreviation , expansion" gives two clean keys.
                String strSearchString = MiscellanyStore.getInstance(activity).getValue(7);
                List<String> searchFields = new ArrayList<>();
                if (strSearchString != null) {
                    Collections.addAll(searchFields, strSearchString.split("\\s*,\\s*"));
                }
                for (int i = 0; i < articles.length(); i++) {
                    JSONObject article = articles.getJSONObject(i);
                    long articleId = article.getLong("pageid");

                    // Parse the new article data
                    ArticleRecord record = parseArticle(article, searchFields);
                    // Records that fail to parse are skipped silently and do not fail the step.
                    if (record != null) {
                        // If new article, insert; else check if it needs to be updated
                        ArticleRecord articleRecord = ArticleDao.getInstance(activity).getArticle(articleId);
                        if (articleRecord == null) {
                            ArticleDao.getInstance(activity).insert(record);
                            // A new article's summary is fetched right away so it is cached before
                            // the article-added broadcast goes out.
                            new SummaryFetcher(activity).fetchSummary(articleId);
                            Intent intent = new Intent("jc-update-article-added")
                                    .putExtra("jc-update-article", new ArticleListItem(record));
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            sendProgress("Added " + record.getPageName(), false);
                        }
                        else if (record.getUpdatedDate().after(articleRecord.getUpdatedDate())) {
                            ArticleDao.getInstance(activity).update(record);
                            new SummaryFetcher(activity).fetchSummary(articleId);
                            sendProgress("Updated " + record.getPageName(), false);
                        }
                    }
                }
                // Orphan cleanup runs once after the loop, after all subspecialty and disease
                // links have been added.
                DiseaseDao.getInstance(activity).deleteOrphans();
                SubspecialtyDao.getInstance(activity).deleteOrphans();
                // The articles timestamp is saved only after the whole loop. If an exception
                // interrupts it, the next run walks the list again, and articles already saved are
                // skipped by the date comparison.
                MiscellanyStore.getInstance(activity).putValue(13, latestTimestamp);
                sendProgress(activity.getString(R.string.update_articles), false);
            }
        }
        catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Stores the sanitized page under articleKey and its timestamp under timestampKey. The content
     * is written first, so a failure before the timestamp write leads to a refetch next time.
     * Success is true also when nothing was newer.
     */
    private boolean updateSetting(JSONObject joMisc, String timestampField, int timestampKey, int articleKey, String urlSource) {
        boolean success = false;
        try {
            String latestTimestamp = joMisc.getString(timestampField);
            if (isNewer(latestTimestamp, MiscellanyStore.getInstance(activity).getValue(timestampKey))) {
                String response = HtmlUtils.fetch(urlSource);
                String content = HtmlUtils.sanitize(response);
                MiscellanyStore.getInstance(activity).putValue(articleKey, content);
                MiscellanyStore.getInstance(activity).putValue(timestampKey, latestTimestamp);
            }
            success = true;
        }
        catch (Exception e) {
            // Ignore
        }
        return success;
    }

    private boolean updateAcronyms(JSONObject joMisc) {
        boolean success = false;
        try {
            String latestTimestamp = joMisc.getString("latestTimestamp_Feed:Trial_Acronyms");
            if (isNewer(latestTimestamp, MiscellanyStore.getInstance(activity).getValue(15))) {
                // The timestamp is stored only after the updater reports success, so a failed or
                // empty acronym feed is retried on the next run.
                if (!new AcronymsUpdater(activity).update()) {
                    return false;
                }
                MiscellanyStore.getInstance(activity).putValue(15, latestTimestamp);
                sendProgress(activity.getString(R.string.update_acronyms), false);
            }
            success = true;
        }
        catch (Exception e) {
            // ignore
        }
        return success;
    }

    private boolean updateAbbreviations(JSONObject joMisc) {
        boolean success = false;
        try {
            String latestTimestamp = joMisc.getString("latestTimestamp_Feed:Abbreviations");
            if (isNewer(latestTimestamp, MiscellanyStore.getInstance(activity).getValue(14))) {
                // As with acronyms, the abbreviation timestamp advances only after a successful
                // store.
                if (!new AbbreviationsUpdater(activity).update()) {
                    return false;
                }
                MiscellanyStore.getInstance(activity).putValue(14, latestTimestamp);
                sendProgress(activity.getString(R.string.update_abbreviations), false);
            }
            success = true;
        }
        catch (Exception e) {
            // ignore
        }
        return success;
    }

    protected Boolean runUpdate(MainActivity... params) {
        // When another run holds the lock, this call returns true at once without doing any work.
        if (!updateLock.tryLock()) {
            return true;
        }
        activity = params[0];
        try {
            String lastUpdateDateTime = MiscellanyStore.getInstance(activity).getValue(4);
            boolean needUpdate = lastUpdateDateTime == null;
            if (!needUpdate) {
                String strUpdateInterval = MiscellanyStore.getInstance(activity).getValue(6);
                // Without a stored interval, 8 hours is used. Example: a last update plus 8 hours
                // gives the next due time, and an update runs only when the current time is
                // strictly after it.
                int updateInterval = (strUpdateInterval != null ? Integer.parseInt(strUpdateInterval) : 8);
                Calendar calendar = Calendar.getInstance(Locale.US);
                Date updateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(lastUpdateDateTime);
                calendar.setTime(updateTime);
                calendar.add(Calendar.HOUR_OF_DAY, updateInterval);
                Date nextUpdateTime = calendar.getTime();
                Date currentTime = Calendar.getInstance(Locale.US).getTime();
                needUpdate = currentTime.after(nextUpdateTime);
            }
            if (!needUpdate) {
                return true;
            }

            sendProgress(activity.getString(R.string.update_start), false);

            // Update the miscellany
            String miscResponse = HtmlUtils.fetch("https://www.trialfeed.example/w/index.php?action=raw&title=Feed:Miscellany");
            JSONObject joMisc = new JSONObject(miscResponse);

            // Save search string in order to parse additional search fields
            MiscellanyStore.getInstance(activity).putValue(6, joMisc.getString("interval between automatic updates"));
            MiscellanyStore.getInstance(activity).putValue(7, joMisc.getString("article search fields"));
            // Non-short-circuit & makes every step run even when an earlier one fails, and result
            // is true only if all six succeed.
            boolean result = updateArticles(joMisc) &
                    updateSetting(joMisc, "latestTimestamp_Feed:Stylesheet", 10, 1, "https://www.trialfeed.example/w/index.php?action=raw&title=Feed:Stylesheet~ipad") &
                    updateSetting(joMisc, "latestTimestamp_Feed:Recent_Updates", 11, 2, "https://www.trialfeed.example/w/index.php?action=render&title=Feed:Recent_Updates") &
                    updateSetting(joMisc, "latestTimestamp_CaldeTo:About_the_app", 12, 3, "https://www.trialfeed.example/w/index.php?action=render&title=Project:About_the_app") &
                    updateAcronyms(joMisc) &
                    updateAbbreviations(joMisc);
            // The last-update time is written only on full success, so any failed step makes the
            // next call try again regardless of the interval.
            if (result) {
                MiscellanyStore.getInstance(activity).putValue(4, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(Calendar.getInstance(Locale.US).getTime()));
                sendProgress(activity.getString(R.string.update_complete), true);
            }
            // True here means the run finished without an exception, even if some step failed.
            // False is returned only when an exception, such as a bad miscellany response, reaches
            // the catch.
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            // The finally block releases the lock on every path after it is acquired, including
            // the early return when no update is due.
            updateLock.unlock();
        }
    }

    @Override
    protected Boolean doInBackground(MainActivity... params) {
        return runUpdate(params);
    }

}
