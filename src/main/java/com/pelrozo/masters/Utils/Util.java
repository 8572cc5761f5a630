/*
 * Static helpers for removing downloaded media files, converting dp to pixels, a capped popup
 * counter, download expiry, logout and the notification badge number. State lives in
 * SharedPreferences, reached through SharedPreferencesUtil, and in local files whose paths come
 * from MediaObject fields. deleteExpiredDownloads walks the list from
 * MediaObjectManage.getDownloadedMedia and passes expired items to
 * MediaObjectManage.removeFromDownload. performLogout clears stored preferences while keeping the
 * push token, then starts LoginActivity and finishes the given activity.
 */
package com.pelrozo.masters.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.LoginActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

public class Util {


    /**
     * Treats each path field of the object as a local file path and deletes each file only if it
     * exists; the boolean result of delete is not used. Objects with id -1 are skipped entirely.
     */
    public static void deleteFromDiskWith(MediaObject mediaObject) {

        if ( mediaObject != null && mediaObject.getId() != -1) {

            if (StringUtil.stringIsNotEmpty(mediaObject.getMediaUrl())) {

                File mediaFile = new File(mediaObject.getMediaUrl());
                if (mediaFile.exists()) {
                    mediaFile.delete();
                }
            }

            if (StringUtil.stringIsNotEmpty(mediaObject.getMediaImageUrl())) {

                File mediaFile = new File(mediaObject.getMediaImageUrl());
                if (mediaFile.exists()) {
                    mediaFile.delete();
                }
            }

            if (StringUtil.stringIsNotEmpty(mediaObject.getMedia_saved_image_url())) {

                File mediaFile = new File(mediaObject.getMedia_saved_image_url());
                if (mediaFile.exists()) {
                    mediaFile.delete();
                }
            }


            // A null gallery list, and empty or "null" entries inside it, are skipped.
            if ( mediaObject.getMedia_saved_image_gallery_urls() != null && mediaObject.getMedia_saved_image_gallery_urls().size() > 0 ) {

                for (int k = 0; k < mediaObject.getMedia_saved_image_gallery_urls().size(); k ++) {

                    if (StringUtil.stringIsNotEmpty(mediaObject.getMedia_saved_image_gallery_urls().get(k))) {

                        File mediaFile = new File(mediaObject.getMedia_saved_image_gallery_urls().get(k));
                        if (mediaFile.exists()) {
                            mediaFile.delete();
                        }
                    }
                }
            }

        }
    }


    public static int convertDpToPixel(float dp) {

        Resources resources = Resources.getSystem();
        // Multiplies dp by the density in dpi over 160: 16 dp at 480 dpi gives 48 px. It uses the
        // system resources, so the device's display density applies.
        float px = dp * (resources.getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }


    public static boolean showAddPopup(Context context) {

        String storedCount = SharedPreferencesUtil.getValueFromSharedPref(context, Constants.SHOW_DWN_POPUP_NO);
        int tries = StringUtil.parseToInt(storedCount, 0);

        boolean show = tries < Constants.SHOW_ADD_POPUP_NO;

        // The counter goes up on every call, including calls that return false. A first call reads
        // "" as 0, shows if the limit is above 0, and stores "1".
        SharedPreferencesUtil.saveValueToSharedPref(context, Constants.SHOW_DWN_POPUP_NO, (tries + 1) + "");

        return show;
    }



    public static void deleteExpiredDownloads(WeakReference<Context> context) {

        for (MediaObject mediaObject: MediaObjectManage.getDownloadedMedia(context)) {

            boolean shouldDel = false;

            // A null expiry never deletes, an empty one skips the check, and any other value is
            // removed when less than one whole day remains. An expiry 30 hours ahead gives 1 and
            // is kept; one 10 hours ahead or in the past gives 0 or less and is removed. An
            // unparsable expiry becomes "now", gives 0, and is removed.
            if ( mediaObject.getExpire_date() == null || (mediaObject.getExpire_date() != null && !mediaObject.getExpire_date().equals("")) )
                shouldDel = mediaObject.getExpire_date() != null && StringUtil.daysBetween(new Date(), StringUtil.getDateFromString(mediaObject.getExpire_date())) < 1;


            if ( shouldDel )

                MediaObjectManage.removeFromDownload(context, mediaObject,mediaObject);

        }

    }


    public static void performLogout(Context cntx, WeakReference<Activity> activity) {

        if (cntx != null ) {
            // The folder sits under the app's internal files directory.
            File offlineFolderFile = new File(cntx.getFilesDir().getAbsolutePath(), "EdwardsMasters");
            if (offlineFolderFile.exists()) {
                offlineFolderFile.delete();
            }

            // the push token survives logout
            String send_token = SharedPreferencesUtil.getValueFromSharedPref(cntx, "App user device token for push notifications");

            // Clears the file named "MyPrefs"; the token is then written back through
            // SharedPreferencesUtil, which uses the file named by the MY_PREFERENCES resource.
            SharedPreferences prefs = cntx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            prefs.edit().clear().apply();


            SharedPreferencesUtil.saveValueToSharedPref(cntx, "App user device token for push notifications", send_token);



            Intent refresh = new Intent(cntx, LoginActivity.class);

            cntx.startActivity(refresh);

            // Finishing after starting LoginActivity removes the current screen, so back does not
            // return to it; the weak reference must still hold its activity here.
            activity.get().finish();

        }

    }



    public static int getBadgeNo(Context context) {

        String nbr = SharedPreferencesUtil.getValueFromSharedPref(context, "NEW_NOTIFICATIONS_COUNT");

        // A missing count reads as "" and gives 0; any other text goes to parseInt, which throws
        // NumberFormatException on non-digits.
        if ( nbr.equals("") )
            return 0;
        else
            return Integer.parseInt(nbr);

    }

}
