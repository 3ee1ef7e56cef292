/*
 * Keeps one action list in memory. initialize fills it from the preferences file named after the
 * package, and saveActionList writes a list back as JSON. loadActionList falls back to a fixed
 * default list when nothing is saved or the stored JSON fails to parse. getActionItems returns
 * null until initialize has run.
 */
package com.mellevex.controlcenter;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppItem;
import lib.app.constants.AppConstants;

import java.util.ArrayList;

/**
 * Holds the torch state shared by the panel and the service, and the panel's action list, which
 * is kept as JSON (type, label, icon path of each item) in the app's preferences.
 */
public class EasyTouchApplication extends Application {
    public boolean flashlightOn = false;
    private ArrayList<AppItem> actionItems;

    /**
     * Reads the list saved under "list_main"; the default list when none is saved.
     */
    public void initialize() {
        actionItems = loadActionList("list_main");
    }

    public ArrayList<AppItem> getActionItems() {
        return actionItems;
    }

    /**
     * Replaces the whole stored list under the key; it does not change the list held in
     * actionItems. A JSON error stops the loop, but the items added so far are still saved.
     */
    public void saveActionList(String key, ArrayList<AppItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (AppItem item : items) {
                array.put(new JSONObject().put("type", item.getType())
                        .put("label", item.getLabel()).put("iconPath", item.getIconPath()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getPreferences().edit().putString(key, array.toString()).apply();
    }

    private ArrayList<AppItem> loadActionList(String key) {
        String json = getPreferences().getString(key, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                ArrayList<AppItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // The type is required, while a missing label or icon path comes back as null
                    // because optString is given null as its fallback.
                    items.add(new AppItem(object.getInt("type"), object.optString("label", null),
                            object.optString("iconPath", null)));
                }
                return items;
            } catch (JSONException e) {
                // On a parse error the partial list is dropped and the default list below is
                // returned instead.
                e.printStackTrace();
            }
        }
        ArrayList<AppItem> items = new ArrayList<>();
        // Default order of the panel's actions; the numbered items carry their type code and label
        // and have no icon path.
        items.add(AppConstants.ACTION_TORCH);
        items.add(new AppItem(1050, "Clock", null));
        items.add(new AppItem(1051, "Calculator", null));
        items.add(new AppItem(1035, "Camera", null));
        items.add(AppConstants.ACTION_SCREENSHOT);
        items.add(AppConstants.ACTION_SCREEN_RECORD);
        items.add(new AppItem(1053, "Settings", null));
        return items;
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }
}
