/*
 * Downloads the abbreviations feed as JSON and turns each key/value pair of its "abbreviations"
 * object into a titled HTML item. The whole list is stored in one insertAll call, and the result
 * reports whether that store was reached.
 */
package org.caldeto.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.caldeto.dao.AbbreviationDao;
import org.caldeto.util.HtmlUtils;
import org.caldeto.model.TitledHtmlItem;

public class AbbreviationsUpdater {
    private final Context context;

    public AbbreviationsUpdater(Context context) {
        this.context = context;
    }

    public boolean update() {
        boolean success = false;
        try {
            String response = HtmlUtils.fetch("https://www.trialfeed.example/w/index.php?action=raw&title=Feed:Abbreviations");
            JSONObject joAbbreviations = new JSONObject(response).getJSONObject("abbreviations");
            // names() returns null for an object with no keys, so an empty abbreviations object
            // stores nothing and update() returns false.
            JSONArray abbrevNames = joAbbreviations.names();
            if (abbrevNames != null) {
                List<TitledHtmlItem> abbreviations = new ArrayList<>();
                for (int i = 0; i < abbrevNames.length(); i++) {
                    TitledHtmlItem item = new TitledHtmlItem();
                    item.setTitle(abbrevNames.getString(i));
                    // The value is looked up by the title just set, so each item pairs a key with
                    // its own value.
                    item.setHtml(joAbbreviations.getString(item.getTitle()));
                    abbreviations.add(item);
                }
                AbbreviationDao.create(context).insertAll(abbreviations);
                success = true;
            }
        }
        catch (JSONException e) {
            // ignore
        }
        // False covers both a swallowed JSON error and an empty object, and callers cannot tell
        // the two apart.
        return success;
    }
}
