/*
 * Ranks search results by where the lowercased query first occurs in each lowercased label, using
 * the default locale for both, and breaks ties with a case-insensitive label comparison; e.g. for
 * "cal", "Calculator" (index 0) comes before "Local" (index 2).
 */
package app.util;

import app.model.AppItem;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders the apps matching a search: the earlier the query stands in the label, the higher the app
 * (labels that start with it first); equal positions go by label, ignoring case.
 */
public class AppNameComparator implements Comparator<AppItem> {
    private final String query;

    public AppNameComparator(String query) {
        this.query = query.toLowerCase(Locale.getDefault());
    }

    @Override
    public int compare(AppItem a, AppItem b) {
        int indexA = a.getLabel().toLowerCase(Locale.getDefault()).indexOf(query);
        int indexB = b.getLabel().toLowerCase(Locale.getDefault()).indexOf(query);
        if (indexA != indexB) {
            return indexA < indexB ? -1 : 1;
        }
        return a.getLabel().compareToIgnoreCase(b.getLabel());
    }
}
