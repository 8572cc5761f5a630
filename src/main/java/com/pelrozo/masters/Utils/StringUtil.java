/*
 * Static helpers for text checks, integer parsing with a fallback, and turning server date strings
 * into display text. Input dates use "yyyy-MM-dd HH:mm:ss" or the ISO form with a 'T' separator.
 * Output uses "MMM d, yyyy", "MMMM dd" or a pattern the caller passes. All formats use
 * SimpleDateFormat's default locale and time zone. getDateFromString feeds getPartOfDate and
 * getDateForNotification, and daysBetween turns two dates into the whole-day count the
 * notification label switches on. setDateToKeepDownloadedData reads its day count through
 * SharedPreferencesUtil.
 */
package com.pelrozo.masters.Utils;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StringUtil {

    /**
     * Treats the four-letter text "null" as empty, in addition to null and "".
     */
    public static boolean stringIsNotEmpty(String string) {
        return string != null && string.length() > 0 && !string.equals("null");
    }

    public static int parseToInt(String str, int def) {

        try {
            // Integer.parseInt also throws NumberFormatException for null and for padded text such
            // as " 7", so both return def.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int daysBetween(Date d1, Date d2) {
        // Divides the millisecond difference by 86,400,000 and truncates toward zero: 36 hours
        // gives 1, −12 hours gives 0 and −30 hours gives −1. The result is negative when d2 is
        // earlier than d1.
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    public static String getDateTransformed( String data ) {


        String ret = null;

        // Expects the ISO form with a 'T' separator; any parse failure returns null, not "".
        SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat toFormat = new SimpleDateFormat("MMM d, yyyy");

        try {
            Date utcDate = format.parse(data);

            if ( utcDate != null ) ret = toFormat.format(utcDate);

        } catch (ParseException e) {
            e.printStackTrace();
            return ret;
        }

        return ret;
    }

    public static String getPartOfDate(String date, String dir) {

        if (!stringIsNotEmpty(date) || !stringIsNotEmpty(dir))
            return "";

        // An unparsable date falls back to the current time inside getDateFromString, so the
        // result shows the part for now instead of "".
        Date onDate = getDateFromString(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dir);
        return simpleDateFormat.format(onDate);
    }


    public static Date getDateFromString(String date) {
        String PATTERN = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(PATTERN);

        try {

            return simpleDateFormat.parse(date);


        } catch (Exception e) {

            // Any failure, including null input, returns the current time, so callers cannot tell
            // a bad string from "now".
            return new Date();
        }

    }


    public static String parseDateString (String source,  boolean ...iso) {

        // Only the first flag counts; with no flag, the space-separated pattern is used.
        boolean isIso = iso.length > 0 ? iso[0] : false;

        SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if ( isIso )
            inSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


        SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy");

        Date utcDate;

        try {

            utcDate = inSdf.parse(source);

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        return ( utcDate != null ) ? out.format(utcDate) : "";

    }

    public static String getVideoDuration (Double duration) {

        String videoDuration = "";

        try {

            // Math.round gives a long, cut here to int; a null duration throws on unboxing, the
            // catch handles it, and "" is returned.
            int secs = (int) Math.round(duration);


            // Splits whole seconds into units: 3725.4 rounds to 3725, which is 0 days, 1 hour, 2
            // minutes and 5 seconds, printed as " 1h  2m  5s" because %2d pads single digits with
            // a space.
            int days = secs / 86400;
            secs = secs - days * 60 * 60 * 24;
            int hours = secs / 3600;
            secs = secs - hours * 60 * 60;
            int mins = secs / 60;
            secs = secs - mins * 60;


            // Under one hour the hour part is left out: 125 seconds prints " 2m  5s".
            if(hours>0)
                videoDuration = String.format("%sh %sm %ss", String.format("%2d",hours), String.format("%2d",mins), String.format("%2d",secs));
            else
                videoDuration = String.format("%sm %ss", String.format("%2d",mins), String.format("%2d",secs));

        }
        catch (Exception  e) {
            e.printStackTrace();
        }

        return videoDuration;
    }

    public static String setDateToKeepDownloadedData(WeakReference<Context> contextWeakReference, String savedDate) {


        String format_ = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format_);

        // An empty saved date means the keep period is counted from now.
        if (savedDate.equals("")) savedDate = simpleDateFormat.format(new Date());


        String noOfDaysStr = SharedPreferencesUtil.getValueFromSharedPref(contextWeakReference.get(), "EXTEND_DAYS");

        // A missing or non-numeric EXTEND_DAYS value falls back to 7 days.
        int extend_days = StringUtil.parseToInt(noOfDaysStr, 7);

        SimpleDateFormat inSdf = new SimpleDateFormat(format_);

        Calendar calendar = Calendar.getInstance();
        try {
            // If parsing fails, the calendar keeps the current time, so the extension is counted
            // from now.
            calendar.setTime(inSdf.parse(savedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Adding to DAY_OF_MONTH rolls over into the next month or year as needed.
        calendar.add(Calendar.DAY_OF_MONTH, extend_days);

        return inSdf.format(calendar.getTime());
    }



    public static String getDateForNotification(String createdAt) {

        String DateText="";

        // An empty input returns "" without any date work.
        if(!createdAt.isEmpty()){

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd");

            Date currentDate=new Date();

            Date dateFromString=getDateFromString(createdAt);
            // Counts elapsed 24-hour blocks, not calendar days. A time 23 hours ago is "Today"
            // even across midnight, and one 47 hours ago is "Yesterday". Future times and anything
            // 2 or more blocks old get the "MMMM dd" text.
            int daysBetween = daysBetween(dateFromString,currentDate);


            switch (daysBetween) {
                case 0:
                    DateText="Today";
                    break;
                case 1:
                    DateText="Yesterday";
                    break;

                default:
                    DateText=simpleDateFormat.format(dateFromString);
            }
        }

        return DateText;
    }




}
