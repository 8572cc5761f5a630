/*
 * Static helpers for the screens: Glide image loading, generic collection filtering, the texts of
 * the save and download confirmation dialog, opening a media item's page inside PdfFragment, a
 * contact e-mail chooser, and the screen-position arithmetic for the saved-media popup. The dialog
 * texts depend on the EXTEND_DAYS preference written when the home reply is parsed. The popup
 * positions depend on the device's display metrics and dimension resources. No method keeps state
 * between calls.
 */
package com.pelrozo.masters.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.Predicate;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Entities.VideoStatusManage;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsAdapter;
import com.pelrozo.masters.PDF.PdfFragment;
import com.pelrozo.masters.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class ViewUtil {
    /**
     * The placeholder drawable is shown while loading and again when loading fails, so the view is
     * not left empty.
     */
    public static void setImage(Context context, String url, ImageView imageView){
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.icon_placeholder)
                .error(R.drawable.icon_placeholder)
                .into(imageView);
    }

    /**
     * Returns a new list of the elements for which the predicate is true, in iteration order. A
     * null target gives an empty list without calling the predicate.
     */
    public static <T> Collection<T> filter(Collection<T> target, Predicate<T> predicate) {
        Collection<T> result = new ArrayList<T>();
        if(target != null){
            for (T element : target) {
                if (predicate.apply(element)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * isExtend takes precedence over isAdd, and when neither is set the dialog offers removal;
     * isDownload only picks the download or favorites wording within a branch. The day count is
     * the EXTEND_DAYS string from preferences, inserted as stored. Nothing is set when mContext is
     * null.
     */
    public static void initRemoveFromSavedMediaTexts(TextView tViewTitle,
                                                     TextView tViewDescription,
                                                     Button btn,
                                                     boolean isDownload,
                                                     boolean isAdd,
                                                     boolean isExtend,
                                                     Context mContext){
        if (mContext != null){
            if(isExtend){
                tViewTitle.setText(R.string.extend_download);
                tViewDescription.setText(String.format("Do you wish to extend this media item for %s more days?",SharedPreferencesUtil.getValueFromSharedPref(mContext,"EXTEND_DAYS")));
                btn.setText(R.string.Yes);
            }else  if(isAdd){
                tViewTitle.setText(isDownload ? R.string.add_to_downloads : R.string.add_to_favorites);

                String description = String.format("The item is added to your favorites. It will be available in your My Media tab");
                if(isDownload) description = String.format("The item will be downloaded to your device. It will be available in offline mode for %s days.",SharedPreferencesUtil.getValueFromSharedPref(mContext,"EXTEND_DAYS"));
                tViewDescription.setText(description);

                btn.setText("Ok");
            }else{
                tViewTitle.setText(isDownload? R.string.remove_from_downloads : R.string.remove_from_favorites);
                tViewDescription.setText(isDownload? R.string.remove_from_downloads_description : R.string.remove_from_favorites_description);
                btn.setText(R.string.remove);
            }
        }
    }

    /**
     * Does nothing unless account info is stored. The page opens at the saved playback position
     * from VideoStatusManage, or at 0 when none exists. Because the time is a double it is sent
     * as, for example, sec=0.0. Token and username are URI-encoded since they go into the query
     * string, while id and time are plain numbers.
     */
    public static void openMediaItemUrlInIframe(WeakReference<Context> context, WeakReference<FragmentActivity> activity, MediaObject item, String tag){
        UserObject user = SharedPreferencesUtil.getAccountInfo(context.get());

        if(user != null){
            MediaObject findMedia = VideoStatusManage.sharedInstance.
                        getVideoStatusObj(item.getId(), context.get());

            double currentTime = 0;
                if(findMedia != null){
                    currentTime = findMedia.getMediaVideoCurrentTime().doubleValue();
                }

            PdfFragment pdfFragment = new PdfFragment();
            Bundle bundle  = new Bundle();
            String urlToOpen = String.format("%s?mobileapp=true&t=%s&u=%s&media=%s&sec=%s", item.getLink(), Uri.encode(user.getToken()), Uri.encode(user.getUsername()), String.valueOf(item.getId()), String.valueOf(currentTime));
            bundle.putString("PDF_URL", urlToOpen);
            bundle.putBoolean("IS_VIDEO", true);
            pdfFragment.setArguments(bundle);

            ActivityUtil.addFragment(activity,pdfFragment,tag, "PdfFragment");
        }
    }

    /**
     * Opens a chooser for a plain-text send intent with a preset recipient and subject. The result
     * returns to the fragment's onActivityResult with request code 105. Any exception while
     * building or starting it is caught and ignored, so nothing is shown in that case.
     */
    public static void sendEmail(Fragment context){
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "contact@app.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Edwards Masters Contact");
            Intent chooserEmail = Intent.createChooser(emailIntent, "Send E-Mail");
            context.startActivityForResult(chooserEmail, 105);
        }catch (Exception e){

        }
    }

    /**
     * Places the popup list beside the item at position and shows its container. The casts below
     * require that the adapter uses the PDF holder for PDF and image items and the video holder
     * otherwise, and that the item is currently laid out. The horizontal margin equals what
     * getXPositionForSavedMediaPopup returns in its full-width case with emergency true.
     */
    public static void initMemoryFullLayout(WeakReference<Context> mContext, RelativeLayout mLayoutList, RelativeLayout mRelativeContainer, ArrayList<MediaObject> mMediaList, RecyclerView mRecyclerService, int position){
        if(mContext != null && mMediaList != null && mMediaList.size() > 0 && mMediaList.get(position).getMediaType()!= null){
            int iCurrentY = 0;
            int [] iLocation = new int[2];
            // media types "20" and "21" are shown with the PDF view holder
            if(mMediaList.get(position).getMediaType().equals(MediaObject.MEDIA_TYPE_PDF) || mMediaList.get(position).getMediaType().equals(MediaObject.MEDIA_TYPE_IMAGE)){
                // PDF and image items are raised by dimen_144dp from their top on screen.
                MediaItemsAdapter.PDFTypeViewHolder viewHolder = (MediaItemsAdapter.PDFTypeViewHolder) mRecyclerService.findViewHolderForAdapterPosition(position);
                viewHolder.itemView.getLocationOnScreen(iLocation);
                iCurrentY = iLocation[1] - (int)mContext.get().getResources().getDimension(R.dimen.dimen_144dp);
            }else{
                MediaItemsAdapter.VideoTypeViewHolder viewHolder= (MediaItemsAdapter.VideoTypeViewHolder) mRecyclerService.findViewHolderForAdapterPosition(position);
                viewHolder.itemView.getLocationOnScreen(iLocation);

                // A video item whose height equals dimen_291dp keeps its top; any other height is
                // raised by dimen_25dp.
                if(viewHolder.itemView.getHeight() == (int)mContext.get().getResources().getDimension(R.dimen.dimen_291dp)){
                    iCurrentY = iLocation[1];
                }else{
                    iCurrentY = iLocation[1] - (int)mContext.get().getResources().getDimension(R.dimen.dimen_25dp);
                }
            }
            if(mContext != null){
                RelativeLayout.LayoutParams layoutParams;
                int iCurrentX = (int) (mContext.get().getResources().getDisplayMetrics().widthPixels -
                        mContext.get().getResources().getDimension(R.dimen.dimen_16dp) -mContext.get(). getResources().getDimension(R.dimen.dimen_270dp) - mContext.get().getResources().getDimension(R.dimen.dimen_48dp));
                layoutParams = (RelativeLayout.LayoutParams) mLayoutList.getLayoutParams();
                layoutParams.setMargins(iCurrentX, iCurrentY, 0, 0);
                mLayoutList.setLayoutParams(layoutParams);
                mRelativeContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public static boolean isTablet(WeakReference<Context> mContext) {
        if(mContext != null) {
            DisplayMetrics dm = new DisplayMetrics();

            dm = mContext.get().getResources().getDisplayMetrics();

            // use the smaller of the two dimensions in dp
            float dens = dm.density;
            // A device counts as a tablet when its smaller side exceeds 600dp; using the smaller
            // side keeps the answer the same in both orientations. For example, 1080x1920px at
            // density 3 is 360x640dp, so false, while 1600x2560px at density 2 is 800x1280dp, so
            // true. Exactly 600dp is not a tablet.
            float dp_height = (dm.heightPixels/dens);
            float dp_width = (dm.widthPixels/dens);
            if (Math.min(dp_width, dp_height) > 600)
                return true;
        }
        return false;
    }


    /**
     * Computes the left position of the saved-media popup. On a tablet with the anchor x at or
     * left of dimen_16dp, it is measured from half the screen width, otherwise from the full
     * width; emergency shifts it a further dimen_48dp left. With a 1080px width and the three
     * dimensions at 48, 810 and 144px, the full-width case gives 1080 - 48 - 810 = 222, or 78 with
     * emergency.
     */
    public static int getXPositionForSavedMediaPopup(Context context, int xPosition, boolean emergency) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (isTablet(new WeakReference(context)) && xPosition <= context.getResources().getDimension(R.dimen.dimen_16dp)) {
            float popupX = ((displayMetrics.widthPixels / 2) - context.getResources().getDimension(R.dimen.dimen_16dp)) - context.getResources().getDimension(R.dimen.dimen_270dp);
            float emergencyShift;
            if (emergency) {
                emergencyShift = context.getResources().getDimension(R.dimen.dimen_48dp);
            } else {
                emergencyShift = 0.0f;
            }
            return (int) (popupX - emergencyShift);
        }
        return (int) (((displayMetrics.widthPixels - context.getResources().getDimension(R.dimen.dimen_16dp)) - context.getResources().getDimension(R.dimen.dimen_270dp)) - (emergency ? context.getResources().getDimension(R.dimen.dimen_48dp) : 0.0f));
    }

}
