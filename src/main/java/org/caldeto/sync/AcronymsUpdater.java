/*
 * Downloads the trial acronyms feed as JSON and maps each key/value pair of its "trial_acronyms"
 * object to a titled plain-text item. The list is stored through the acronym DAO, and the result
 * is true only when that store was reached.
 */
package org.caldeto.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.caldeto.dao.AcronymDao;
import org.caldeto.util.HtmlUtils;
import org.caldeto.model.TitledTextItem;

public class AcronymsUpdater {
    private final Context context;

    public AcronymsUpdater(Context context) {
        this.context = context;
    }

    public boolean update() {
        boolean success = false;
        try {
            String response = HtmlUtils.fetch("https://www.trialfeed.example/w/index.php?action=raw&title=Feed:Trial_Acronyms");
            JSONObject joAcronyms = new JSONObject(response).getJSONObject("trial_acronyms");
            // An object with no keys gives null here, so nothing is stored and false is returned.
            JSONArray acronymNames = joAcronyms.names();
            if (acronymNames != null) {
                List<TitledTextItem> acronyms = new ArrayList<>();
                for (int i = 0; i < acronymNames.length(); i++) {
                    TitledTextItem item = new TitledTextItem();
                    item.setTitle(acronymNames.getString(i));
                    // The body is read back under the title just set, keeping each acronym paired
                    // with its own expansion.
                    item.setBody(joAcronyms.getString(item.getTitle()));
                    acronyms.add(item);
                }
                AcronymDao.create(context).insertAll(acronyms);
                success = true;
            }
        }
        catch (JSONException e) {
            // ignore
        }
        return success;
    }
}
