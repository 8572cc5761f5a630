/*
 * Orders events by start date, earliest first, and parses each start-date string with
 * StringUtil.getDateFromString on every comparison.
 */
package com.pelrozo.masters.Entities;

import com.pelrozo.masters.Utils.StringUtil;

import java.util.Comparator;
import java.util.Date;

class SortByEvent implements Comparator<EventObject> {
    @Override
    public int compare(EventObject eventObject, EventObject t1) {
        Date d1 = StringUtil.getDateFromString(eventObject.getStart_date());
        Date d2 = StringUtil.getDateFromString(t1.getStart_date());
        return d1.compareTo(d2);
    }
}
