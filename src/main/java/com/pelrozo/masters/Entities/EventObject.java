package com.pelrozo.masters.Entities;

import android.content.Context;

import com.pelrozo.masters.Utils.Constants;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.StringUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event or course parsed from server JSON. Its keys are id, title, location, type, start_date,
 * event_end, logo and event_contact_website ({"title", "url"}). Dates are "yyyy-MM-dd HH:mm:ss";
 * the day, month and year texts are derived from them.
 */
public class EventObject implements Serializable {

    /**
     * Format of start_date and event_end in the JSON.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Type code used when no virtual_symposium setting has been saved yet.
     */
    private static final String DEFAULT_VIRTUAL_SYMPOSIUM = "400";

    /**
     * -1 marks an item whose id was not read from JSON.
     */
    private int id = -1;
    /**
     * A default object keeps title and type null; the adapters show it as an empty placeholder.
     */
    private String title;
    private String location;
    /**
     * Event type code, one of Constants.lEventsType's keys, e.g. "14".
     */
    private String type;
    private String start_date = "";
    private String event_end = "";
    private String logo;
    /**
     * Kept as JSON text so the object can be stored with Gson; getEvent_contact_website parses it.
     */
    private String event_contact_website;


    public int getId() {
        return id;
    }


    public String getTitle() {
        return title;
    }


    public String getLocation() {
        return location;
    }


    public String getType() {
        return type;
    }


    public String getStart_date() {
        return start_date;
    }


    /**
     * The end date, or the start date when no end was sent. An event with neither counts as long
     * past (the epoch), so it never compares as upcoming.
     */
    public Date getEvent_end() {
        Date end = parseDate(event_end);
        if (end == null) {
            end = parseDate(start_date);
        }
        return end != null ? end : new Date(0);
    }


    public String getLogo() {
        return logo;
    }


    /**
     * Returns null when no website object was sent or its text is not a JSON object.
     */
    public JSONObject getEvent_contact_website() {
        if (!StringUtil.stringIsNotEmpty(event_contact_website)) {
            return null;
        }
        try {
            return new JSONObject(event_contact_website);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Day part of the start date, or "start - end" when the event ends on another day, e.g. "12"
     * or "12 - 14". Empty when the start date is missing.
     */
    public String getDays() {
        Date start = parseDate(start_date);
        if (start == null) {
            return "";
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.ENGLISH);
        Date end = parseDate(event_end);
        if (end != null && !isSame("yyyyMMdd", start, end)) {
            return dayFormat.format(start) + " - " + dayFormat.format(end);
        }
        return dayFormat.format(start);
    }

    /**
     * Month name of the start date, e.g. "March".
     */
    public String getMonth() {
        return formatStartDate("MMMM");
    }

    /**
     * Year of the start date, e.g. "2024".
     */
    public String getYear() {
        return formatStartDate("yyyy");
    }

    /**
     * "Month Year" of the start date, e.g. "March 2024"; the same text as getMonth + " " +
     * getYear and as the labels returned by parseEventsData.
     */
    public String getMonth_year() {
        if (parseDate(start_date) == null) {
            return "";
        }
        return getMonth() + " " + getYear();
    }

    /**
     * Full date text, e.g. "12 March 2024", "12 - 14 March 2024" or "30 March - 2 April 2024".
     */
    public String getDate() {
        Date start = parseDate(start_date);
        if (start == null) {
            return "";
        }
        Date end = parseDate(event_end);
        if (end == null || isSame("yyyyMM", start, end)) {
            return getDays() + " " + getMonth() + " " + getYear();
        }
        SimpleDateFormat startFormat = new SimpleDateFormat(isSame("yyyy", start, end) ? "d MMMM" : "d MMMM yyyy", Locale.ENGLISH);
        SimpleDateFormat endFormat = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
        return startFormat.format(start) + " - " + endFormat.format(end);
    }


    /* Parsing ***************************************************************************************/

    /**
     * Parses the home call's events, ordered by start date.
     */
    public static ArrayList<EventObject> parseEvents(JSONArray jsonArray) {
        ArrayList<EventObject> events = new ArrayList<>();
        if (jsonArray == null) {
            return events;
        }
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject jsonObject = jsonArray.optJSONObject(index);
            if (jsonObject != null) {
                events.add(getEventFromJson(jsonObject));
            }
        }
        Collections.sort(events, new SortByEvent());
        return events;
    }

    /**
     * Returns three lists: index 0 all events ordered by start date, index 1 one filter per event
     * type found (id = the type code as a number, taxonomy = the type code, name = its
     * Constants.lEventsType label), index 2 the distinct "Month Year" labels in date order.
     */
    public static ArrayList parseEventsData(JSONArray jsonArray) {
        ArrayList<EventObject> events = parseEvents(jsonArray);

        ArrayList<String> types = new ArrayList<>();
        ArrayList<String> months = new ArrayList<>();
        for (EventObject event : events) {
            if (StringUtil.stringIsNotEmpty(event.getType()) && !types.contains(event.getType())) {
                types.add(event.getType());
            }
            String monthYear = event.getMonth_year();
            if (StringUtil.stringIsNotEmpty(monthYear) && !months.contains(monthYear)) {
                months.add(monthYear);
            }
        }

        // Filters follow the order of the type codes; types without a label are left out.
        Collections.sort(types, (t1, t2) -> StringUtil.parseToInt(t1, Integer.MAX_VALUE) - StringUtil.parseToInt(t2, Integer.MAX_VALUE));
        ArrayList<MediaFilterObject> filters = new ArrayList<>();
        for (String eventType : types) {
            String label = Constants.lEventsType.get(eventType);
            if (label != null) {
                MediaFilterObject filter = new MediaFilterObject();
                filter.setId(StringUtil.parseToInt(eventType, 0));
                filter.setName(label);
                filter.setTaxonomy(eventType);
                filters.add(filter);
            }
        }

        ArrayList<Object> ret = new ArrayList<>();
        ret.add(events);
        ret.add(filters);
        ret.add(months);
        return ret;
    }

    /**
     * Keeps the virtual symposia that have not ended yet, ordered by start date. The symposium type
     * code is the saved virtual_symposium setting ("400" when none is saved).
     */
    public static ArrayList<EventObject> parseUpcomingSymposium(WeakReference<Context> context, JSONArray jsonArray) {
        String symposiumType = SharedPreferencesUtil.getValueFromSharedPref(context != null ? context.get() : null, Constants.virtual_symposium);
        if (!StringUtil.stringIsNotEmpty(symposiumType)) {
            symposiumType = DEFAULT_VIRTUAL_SYMPOSIUM;
        }

        Date now = new Date();
        ArrayList<EventObject> symposia = new ArrayList<>();
        for (EventObject event : parseEvents(jsonArray)) {
            if (symposiumType.equals(event.getType()) && event.getEvent_end().compareTo(now) > 0) {
                symposia.add(event);
            }
        }
        return symposia;
    }

    private static EventObject getEventFromJson(JSONObject jsonObject) {
        EventObject event = new EventObject();
        event.id = jsonObject.optInt("id", -1);
        event.title = optString(jsonObject, "title");
        event.location = optString(jsonObject, "location");
        event.type = optString(jsonObject, "type");
        String startDate = optString(jsonObject, "start_date");
        event.start_date = startDate != null ? startDate : "";
        String endDate = optString(jsonObject, "event_end");
        event.event_end = endDate != null ? endDate : "";
        event.logo = optString(jsonObject, "logo");
        JSONObject website = jsonObject.optJSONObject("event_contact_website");
        event.event_contact_website = website != null ? website.toString() : null;
        return event;
    }

    /**
     * The value as text (numbers too), or null when missing or JSON null.
     */
    private static String optString(JSONObject jsonObject, String key) {
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.optString(key);
    }


    /* Dates *****************************************************************************************/

    /**
     * Returns null for empty or unparseable text.
     */
    private static Date parseDate(String date) {
        if (!StringUtil.stringIsNotEmpty(date)) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private String formatStartDate(String pattern) {
        Date start = parseDate(start_date);
        return start != null ? new SimpleDateFormat(pattern, Locale.ENGLISH).format(start) : "";
    }

    /**
     * True when both dates read the same in the pattern: "yyyy" for the year, "yyyyMM" for the
     * month, "yyyyMMdd" for the day.
     */
    private static boolean isSame(String pattern, Date d1, Date d2) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return format.format(d1).equals(format.format(d2));
    }
}
