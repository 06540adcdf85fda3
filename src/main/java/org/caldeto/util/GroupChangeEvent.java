package org.caldeto.util;

import java.util.Comparator;

import org.caldeto.model.ArticleListItem;
import org.caldeto.model.SortOrder;

/**
 * A change of an article list's grouping. It orders the rows as ArticleDao's list query does
 * for that grouping, so that each group's rows stand together.
 */
public class GroupChangeEvent implements Comparator<ArticleListItem> {

    private final SortOrder groupBy;

    public GroupChangeEvent(SortOrder groupBy) {
        this.groupBy = groupBy;
    }

    @Override
    public int compare(ArticleListItem a, ArticleListItem b) {
        int result = 0;
        switch (groupBy) {
            case Date:
                result = b.getPublishedDate().compareTo(a.getPublishedDate());
                break;
            case Subspecialty:
                result = compareNullsFirst(a.getTopSubspecialty(), b.getTopSubspecialty());
                break;
            case Disease:
                result = compareNullsFirst(a.getTopDisease(), b.getTopDisease());
                break;
            default:
                break;
        }
        return result != 0 ? result : a.getPageName().compareToIgnoreCase(b.getPageName());
    }

    private static int compareNullsFirst(String a, String b) {
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
    }
}
