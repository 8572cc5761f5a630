package com.pelrozo.masters.Entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A media filter (anatomy, topic, video type or event type). Stored with Gson.
 */
public class MediaFilterObject {

    /**
     * -1 marks an entry not read from JSON: list headers and placeholders.
     */
    private int id = -1;
    private String name;
    private String taxonomy;
    private boolean selected;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxonomy() {
        return taxonomy;
    }

    public void setTaxonomy(String taxonomy) {
        this.taxonomy = taxonomy;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Reads entries of the form {"id": 5, "name": "Heart"}, each tagged with taxonomy. Entries
     * that are not objects or have no integer id are skipped; null input gives null.
     */
    public static ArrayList<MediaFilterObject> parseMediaFilterForResponse(JSONArray jsonArray, String taxonomy) {
        if (jsonArray == null) {
            return null;
        }
        ArrayList<MediaFilterObject> filters = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject jsonObject = jsonArray.optJSONObject(index);
            if (jsonObject == null || jsonObject.optInt("id", -1) == -1) {
                continue;
            }
            MediaFilterObject filter = new MediaFilterObject();
            filter.setId(jsonObject.optInt("id", -1));
            filter.setName(jsonObject.isNull("name") ? "" : jsonObject.optString("name"));
            filter.setTaxonomy(taxonomy);
            filters.add(filter);
        }
        return filters;
    }
}
