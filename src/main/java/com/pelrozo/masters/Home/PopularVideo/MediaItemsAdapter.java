/*
 * Turns a list of MediaObject rows into RecyclerView rows of several kinds: videos, PDF or image
 * cells, publication summaries, see-more and saved-media header rows, placeholders and a loading
 * row. getItemViewType picks each row's kind from its id and its media type string, where -1 and
 * -2 mark rows that are not media. The isMyMedia and isMediaLibrary modes and the loader flag
 * change how that choice is made. onCreateViewHolder inflates the matching layout and routes
 * clicks to MediaItemsInterface by current position, and the inner holders then bind by reading
 * the adapter's dataSet, context and mode flags directly.
 */
package com.pelrozo.masters.Home.PopularVideo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.Predicate;
import com.pelrozo.masters.Entities.VideoStatusManage;
import com.pelrozo.masters.Pagination.BaseViewHolder;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.Constants;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.StringUtil;
import com.pelrozo.masters.Utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class MediaItemsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Taken from the first parent passed to onCreateViewHolder and then reused by every holder and
     * click listener; it stays null until a view holder has been created.
     */
    private Context context;
    /**
     * These are the view types of rows that are not media, while media rows use their media type
     * string parsed to an int. onCreateViewHolder tests the media types first, so a media type
     * equal to one of these numbers would get the media holder.
     */
    private static final int VIEW_TYPE_SEE_MORE = 1;
    private static final int VIEW_TYPE_SAVED_MEDIA_HEADER = 2;
    private static final int VIEW_TYPE_LOADING = -1;
    public static final int VIEW_TYPE_PLACEHOLDER = -2;
    /**
     * Set by addLoading and cleared by removeLoading; while it is true, getItemViewType shows the
     * last row as the loading row whatever that row holds.
     */
    private boolean isLoaderVisible = false;
    private MediaItemsInterface mInterface;
    /**
     * This is the caller's own list, not a copy, and every view-type choice and bind reads it by
     * position.
     */
    private ArrayList<MediaObject> dataSet;
    /**
     * Set through updateSettings. In My Media mode it picks between the favourites look, which
     * shows the star only, and the downloads look, which shows the download icons and the
     * availability text.
     */
    boolean isFavorite = false;
    private boolean isMyMedia;
    /**
     * When true, video rows get the library card size and rows with id -1 become see-more rows.
     */
    private boolean isMediaLibrary;

    public MediaItemsAdapter(ArrayList<MediaObject> data, MediaItemsInterface mInterface, boolean isMediaLibrary, Boolean... isMyMedia) {
        this.dataSet = data;
        this.mInterface = mInterface;
        this.isMediaLibrary = isMediaLibrary;
        // The varargs make the flag optional: with no extra argument it is false, and only the
        // first extra argument counts.
        this.isMyMedia = isMyMedia.length > 0 && isMyMedia[0];
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Each holder reads its own row from dataSet, so only the position is handed on.
        holder.onBind(position);
    }

    /**
     * Inflates a video row, wires its row and icon clicks, and in media-library mode resizes it
     * into a fixed-height card. It reads context, so onCreateViewHolder must set that field before
     * calling it.
     */
    private VideoTypeViewHolder createVideoViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_video_item, parent, false);

        VideoTypeViewHolder holder = new VideoTypeViewHolder(view);

        // getAdapterPosition is read at click time, so the listener reports the right row even
        // after rows above it are inserted or removed.
        holder.itemView.setOnClickListener(v -> mInterface.onMediaItemClicked(holder.getAdapterPosition()));

        holder.imageView_download.setOnClickListener(v -> {
        int[] location = new int[2];
        holder.itemView.getLocationOnScreen(location);
        // The y passed on is the row's top on screen moved up by 25dp and by
        // Constants.topSafeAreaheight. For example, a top of 600px, 25dp of 50px and a safe area
        // of 48px give 502.
        mInterface.onDownloadClicked(holder.getAdapterPosition(), location[0], location[1] - (int) context.getResources().getDimension(R.dimen.dimen_25dp) - Constants.topSafeAreaheight);
    });

        holder.imageView_favorites.setOnClickListener(v -> {
        int[] location = new int[2];
        holder.itemView.getLocationOnScreen(location);
        mInterface.onFavoriteClicked(holder.getAdapterPosition(), location[0], location[1] - (int) context.getResources().getDimension(R.dimen.dimen_25dp) - Constants.topSafeAreaheight);
    });
        holder.img_extent_download.setOnClickListener(v -> {
        int[] location = new int[2];
        holder.itemView.getLocationOnScreen(location);
        mInterface.onExtendDownloadClicked(holder.getAdapterPosition(), location[0], location[1] - (int) context.getResources().getDimension(R.dimen.dimen_25dp) - Constants.topSafeAreaheight);
    });

        // Library cards get 8dp of start and top margin around the info block and a 193dp image
        // area.
        if (isMediaLibrary) {
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) holder.rlVideoInfoContainer.getLayoutParams();
            rlParams.setMarginStart((int) context.getResources().getDimension(R.dimen.dimen_8dp));
            rlParams.topMargin = (int) context.getResources().getDimension(R.dimen.dimen_8dp);
            holder.rlVideoInfoContainer.setLayoutParams(rlParams);

            holder.rlMediaVideoImgContainer.getLayoutParams().height = (int) parent.getContext().getResources().getDimension(R.dimen.dimen_193dp);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // Row height is fixed at 291dp. Width is the screen width less 16dp on each side, or
            // half the screen width less the same on tablets. For example, 1080px wide at 3x
            // density gives 1080 - 96 = 984px, and a 1600px tablet at 2x gives 800 - 64 = 736px.
            lp.height = (int) parent.getContext().getResources().getDimension(R.dimen.dimen_291dp);
            DisplayMetrics displayMetrics = parent.getContext().getResources().getDisplayMetrics();
            if (ViewUtil.isTablet(new WeakReference<>(parent.getContext()))) {
                lp.width = displayMetrics.widthPixels/2 - (int) parent.getContext().getResources().getDimension(R.dimen.dimen_16dp)*2;
            } else {
                lp.width = displayMetrics.widthPixels - (int) parent.getContext().getResources().getDimension(R.dimen.dimen_16dp)*2;
            }
            holder.itemView.setLayoutParams(lp);
        }

        return holder;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // context must be set before any branch below, because the shared-preference lookup and
        // the click offsets both read it.
        if (this.context == null) {
            this.context = parent.getContext();
        }
        // A row is a video row when its type equals the video media type or the number stored
        // under webtv_type. StringUtil.parseToInt is given 399 as its fallback for that stored
        // value, and the preference is read again on every call.
        if (viewType == Integer.parseInt(MediaObject.MEDIA_TYPE_VIDEO) || viewType == StringUtil.parseToInt(SharedPreferencesUtil.getValueFromSharedPref(context, "webtv_type"), 399)) {
            return createVideoViewHolder(parent);
        } else if (viewType == Integer.parseInt(MediaObject.MEDIA_TYPE_PDF) || viewType == Integer.parseInt(MediaObject.MEDIA_TYPE_IMAGE)) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pdf_item_cell, parent, false);
            PDFTypeViewHolder holder = new PDFTypeViewHolder(view);
            holder.itemView.setOnClickListener(v -> mInterface.onMediaItemClicked(holder.getAdapterPosition()));
            holder.imageView_download.setOnClickListener(v -> {
                int[] location = new int[2];
                holder.itemView.getLocationOnScreen(location);
                // Here the y offset subtracts 170dp instead of the video row's 25dp.
                mInterface.onDownloadClicked(holder.getAdapterPosition(), location[0],
                        location[1] - (int) context.getResources().getDimension(R.dimen.dimen_170dp)
                                - Constants.topSafeAreaheight);
            });

            holder.imageView_favorites.setOnClickListener(v -> {
                int[] location = new int[2];
                holder.itemView.getLocationOnScreen(location);
                mInterface.onFavoriteClicked(holder.getAdapterPosition(), location[0],
                        location[1] - (int) context.getResources().getDimension(R.dimen.dimen_170dp)
                                - Constants.topSafeAreaheight);
            });
            holder.img_extent_download.setOnClickListener(v -> {
                int[] location = new int[2];
                holder.itemView.getLocationOnScreen(location);
                mInterface.onExtendDownloadClicked(holder.getAdapterPosition(), location[0],
                        location[1] - (int) context.getResources().getDimension(R.dimen.dimen_170dp)
                                - Constants.topSafeAreaheight);
            });
            return holder;
        } else if (viewType == Integer.parseInt(MediaObject.MEDIA_TYPE_PUBLICATION_SUMMARIES)) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_publication_summary_cell, parent, false);
            PublicationSummaryTypeViewHolder holder = new PublicationSummaryTypeViewHolder(view);
            holder.itemView.setOnClickListener(v -> mInterface.onMediaItemClicked(holder.getAdapterPosition()));

            // Unlike the other rows, x comes from the row but y comes from the star icon itself,
            // moved up by 243dp, by 24dp and by Constants.topSafeAreaheight.
            holder.imgFavorites.setOnClickListener(v -> {
                int[] imgFavoritesLocation = new int[2];
                holder.imgFavorites.getLocationOnScreen(imgFavoritesLocation);
                int[] itemViewLocation = new int[2];
                holder.itemView.getLocationOnScreen(itemViewLocation);
                mInterface.onFavoriteClicked(holder.getAdapterPosition(), itemViewLocation[0],
                        imgFavoritesLocation[1] - (int) context.getResources().getDimension(R.dimen.dimen_243dp)
                                - (int) context.getResources().getDimension(R.dimen.dimen_24dp)
                                - Constants.topSafeAreaheight
                );
            });
            return holder;
        } else if (viewType == VIEW_TYPE_SEE_MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_view_more, parent, false);
            ViewMoreTypeViewHolder holder = new ViewMoreTypeViewHolder(view);
            holder.itemView.setOnClickListener(v -> mInterface.onViewMoreClicked());
            return holder;
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_row, parent, false);
            return new ProgressHolder(view);
        } else if (viewType == VIEW_TYPE_SAVED_MEDIA_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_saved_media_header, parent, false);
            return new SavedMediaHeaderTypeViewHolder(view);
        } else if (viewType == VIEW_TYPE_PLACEHOLDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_placeholder_video_item, parent, false);
            return new PlaceholderTypeViewHolder(view);
        } else {
            return createVideoViewHolder(parent);
        }
    }

    /**
     * The loader check comes first, then the My Media, media-library and default modes, and each
     * mode treats id -1 in its own way.
     */
    @Override
    public int getItemViewType(int position) {
        if (isLoaderVisible) {
            // While loading, the last row is always the loader, and other rows keep their media
            // type unless their id is -1.
            if (position == dataSet.size() - 1) {
                return VIEW_TYPE_LOADING;
            } else if (dataSet.size() > 0 && dataSet.get(position).getId() != -1) {
                // Media type strings must parse as ints, or Integer.parseInt throws
                // NumberFormatException here.
                return Integer.parseInt(this.dataSet.get(position).getMediaType());
            } else {
                return VIEW_TYPE_LOADING;
            }
        }
        if (isMyMedia) {
            if (this.dataSet != null && this.dataSet.size() > 0) {
                // In My Media, rows with id -1 are section headers and all others keep their own
                // media type.
                if (this.dataSet.get(position).getId() != -1) {
                    return Integer.parseInt(this.dataSet.get(position).getMediaType());
                } else {
                    return VIEW_TYPE_SAVED_MEDIA_HEADER;
                }
            } else {
                return VIEW_TYPE_SAVED_MEDIA_HEADER;
            }
        }
        if (isMediaLibrary) {
            if (this.dataSet != null && this.dataSet.size() > 0 && this.dataSet.get(position).getId() != -1) {
                return Integer.parseInt(this.dataSet.get(position).getMediaType());
            } else {
                return VIEW_TYPE_SEE_MORE;
            }
        } else {
            // Outside both modes every real row shows as a video whatever its media type; id -2
            // marks a placeholder and id -1 a see-more row.
            if (this.dataSet != null && this.dataSet.size() > 0) {
                if (this.dataSet.get(position).getId() != -1) {
                    if (this.dataSet.get(position).getId() == -2) {
                        return VIEW_TYPE_PLACEHOLDER;
                    }
                    return Integer.parseInt(MediaObject.MEDIA_TYPE_VIDEO);
                } else {
                    return VIEW_TYPE_SEE_MORE;
                }
            } else {
                return VIEW_TYPE_PLACEHOLDER;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataSet != null ? dataSet.size() : 0;
    }

    /**
     * Empties the shared list, tells the view which rows went, and also drops the click interface;
     * clearData does the same but keeps the interface.
     */
    public void clear() {
        if (dataSet != null) {
            // The size is taken before clearing, because notifyItemRangeRemoved needs the count of
            // rows that were removed.
            int size = dataSet.size();
            dataSet.clear();
            notifyItemRangeRemoved(0, size);
            this.mInterface = null;
        }
    }

    public void clearData() {
        if (dataSet != null) {
            int size = dataSet.size();
            dataSet.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Swaps in the caller's list as the new data. No notify call is made, so the caller has to
     * refresh the view.
     */
    public void updateMediaItemsList(ArrayList<MediaObject> media) {
        dataSet = new ArrayList<>();
        dataSet = media;
    }

    /**
     * Only stores the flag, so rows already on screen change on their next bind.
     */
    public void updateSettings(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * Appends in place to the caller's list and redraws all rows.
     */
    public void addItems(ArrayList<MediaObject> mediaObjects) {
        dataSet.addAll(mediaObjects);
        notifyDataSetChanged();
    }

    public void addLastItem(MediaObject mediaObject) {

        dataSet.add(mediaObject);
        notifyItemInserted(dataSet.size() - 1);
    }

    /**
     * Appends a blank MediaObject as the loader row and sets isLoaderVisible so getItemViewType
     * shows it as the loader; removeLoading undoes both.
     */
    public void addLoading() {
        isLoaderVisible = true;
        dataSet.add(new MediaObject());
        notifyItemInserted(dataSet.size() - 1);
    }

    /**
     * Clears the loader flag and deletes every row with id -1, notifying each removal at its
     * index.
     */
    public void removeLoading() {
        isLoaderVisible = false;
        if (dataSet != null) {
            for (int i = 0; i < dataSet.size(); i++) {
                if (dataSet.get(i).getId() == -1) {
                    dataSet.remove(i);
                    notifyItemRemoved(i);
                    // The next row has moved into index i, so it is checked next.
                    i--;
                }
            }
        }
    }

    /**
     * Matching uses MediaObject.equals through ArrayList.contains, and a null list or null item
     * gives false.
     */
    public boolean isItemInList(MediaObject mediaObject) {
        if (dataSet != null && mediaObject != null) {
            return dataSet.contains(mediaObject);
        }
        return false;
    }


    /**
     * An inner class, so it reads dataSet, context, isMyMedia and isFavorite of the adapter at
     * bind time.
     */
    public class VideoTypeViewHolder extends BaseViewHolder {

        @BindView(R.id.text_view_title)
        TextView textView_title;
        @BindView(R.id.text_view_date)
        TextView textView_date;

        @BindView(R.id.image_video)
        ImageView imageView_cover;
        @BindView(R.id.img_download)
        ImageView imageView_download;
        @BindView(R.id.img_fav)
        ImageView imageView_favorites;

        @BindView(R.id.progress_horizontal)
        ProgressBar progressBar;

        @BindView(R.id.linear_time)
        LinearLayout linear_time;
        @BindView(R.id.txtVideoTime)
        TextView txtVideoTime;

        @BindView(R.id.rlMediaVideoImgContainer)
        RelativeLayout rlMediaVideoImgContainer;

        @BindView(R.id.img_extent_download)
        ImageView img_extent_download;
        @BindView(R.id.rlVideoInfoContainer)
        RelativeLayout rlVideoInfoContainer;
        @BindView(R.id.txtVideoAvailability)
        TextView txtVideoAvailability;

        VideoTypeViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            // The downloading flag is read from the raw list entry, while the shown data comes
            // from MediaObjectManage.getMediaObject for the same position.
            boolean is_downloading = dataSet.get(position).is_downloading;
            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(context), dataSet, position);

            // Missing or non-media rows are blanked and their icons hidden, so a recycled holder
            // shows nothing left over from an earlier row.
            if (mediaObject == null || mediaObject.getId() == -1) {
                textView_title.setText("");
                textView_date.setText("");
                ViewUtil.setImage(itemView.getContext(), "", imageView_cover);
                imageView_download.setVisibility(View.GONE);
                imageView_favorites.setVisibility(View.GONE);
                linear_time.setVisibility(View.GONE);
                return;
            }

            textView_title.setText(StringUtil.stringIsNotEmpty(mediaObject.getTitle()) ? mediaObject.getTitle() : "");
            textView_date.setText(StringUtil.stringIsNotEmpty(mediaObject.getDate()) ? mediaObject.getDate() : "");

            // The cover uses the saved image URL when it is non-empty, else the remote image URL
            // when it is non-empty, else the placeholder icon.
            if (mediaObject.getMedia_saved_image_url() != null && (mediaObject.getMedia_saved_image_url() == null || !mediaObject.getMedia_saved_image_url().equals(""))) {
                ViewUtil.setImage(itemView.getContext(), mediaObject.getMedia_saved_image_url(), imageView_cover);
            } else if (mediaObject.getMediaImageUrl() != null && !mediaObject.getMediaImageUrl().equals("")) {
                ViewUtil.setImage(itemView.getContext(), mediaObject.getMediaImageUrl(), imageView_cover);
            } else {
                imageView_cover.setImageResource(R.drawable.icon_placeholder);
            }

            // The download icon shows only for a non-null, non-empty media URL, and its icon and
            // tint then show whether the item is already downloaded.
            imageView_download.setVisibility(mediaObject.getMediaUrl() != null && (mediaObject.getMediaUrl() == null || !mediaObject.getMediaUrl().isEmpty()) ? View.VISIBLE : View.GONE);
            imageView_download.setImageResource(mediaObject.isDownloaded() ? R.drawable.xmark_icloud : R.drawable.icloud_and_arrow_down);

            ImageViewCompat.setImageTintList(imageView_download, ColorStateList.valueOf(ContextCompat.getColor(context, mediaObject.isDownloaded() ? R.color.colorDisabledGray : R.color.colorEnvy)));
            imageView_favorites.setImageResource(mediaObject.isFavorite() ? R.drawable.star_slash : R.drawable.star);
            // The star's tint is chosen by isDownloaded.
            ImageViewCompat.setImageTintList(imageView_favorites, ColorStateList.valueOf(ContextCompat.getColor(context, !mediaObject.isDownloaded() ? R.color.colorEnvy : R.color.colorDisabledGray)));

            // Only My Media rows change visibility further. A running download hides all three
            // icons and shows a crimson note; otherwise isFavorite picks the star alone, or the
            // two download icons with the availability label.
            if (isMyMedia) {
                if (is_downloading) {
                    imageView_download.setVisibility(View.GONE);
                    imageView_favorites.setVisibility(View.GONE);
                    img_extent_download.setVisibility(View.GONE);

                    txtVideoAvailability.setVisibility(View.VISIBLE);
                    txtVideoAvailability.setText("Download in progress...");
                    txtVideoAvailability.setTextColor(context.getResources().getColor(R.color.colorCrimson));

                } else {
                    imageView_download.setVisibility(isFavorite ? View.GONE : View.VISIBLE);
                    imageView_favorites.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                    img_extent_download.setVisibility(isFavorite ? View.GONE : View.VISIBLE);

                    txtVideoAvailability.setVisibility(isFavorite ? View.GONE : View.VISIBLE);
                    // The text and colour are reset first so a recycled row keeps no old
                    // availability note.
                    txtVideoAvailability.setText("");
                    txtVideoAvailability.setTextColor(context.getResources().getColor(R.color.colorEdward));
                    if (!isFavorite) {
                        if (mediaObject.getExpire_date() != null && !mediaObject.getExpire_date().equals("")) {
                            // Days left run from now to the expiry date. Zero or fewer shows the
                            // expired text, and for example 3 fills the available-for-days text
                            // with 3.
                            Date expireDate = StringUtil.getDateFromString(mediaObject.getExpire_date());
                            int days = StringUtil.daysBetween(new Date(), expireDate);
                            txtVideoAvailability.setText(days <= 0 ? context.getResources().getString(R.string.expired) : context.getResources().getString(R.string.available_for_x_days, days));
                        }
                    }
                }
            }

            // Progress is reset because the holder may be reused from a row that had progress.
            progressBar.setProgress(0);
            // Saved watch state is looked up by media id through the shared VideoStatusManage
            // instance.
            MediaObject videoStatusObject = VideoStatusManage.sharedInstance.getVideoStatusObj(mediaObject.getId(), context);

            if (videoStatusObject != null) {
                if (videoStatusObject.getMediaVideoCurrentTime().doubleValue() != 0.0 && videoStatusObject.getMediaVideoDuration().doubleValue() != 0.0) {
                    // Progress is the watched share times ten, rounded. For example, 30 of 120
                    // seconds gives 0.25 x 10 = 2.5, which rounds to 3.
                    progressBar.setProgress((int) Math.round(videoStatusObject.getMediaVideoCurrentTime().doubleValue() / videoStatusObject.getMediaVideoDuration().doubleValue() * 10.0));
                } else {
                    progressBar.setProgress(0);
                }


                // The duration row shows only for a non-null, non-zero duration taken from the
                // saved status.
                if (!(videoStatusObject.getMediaVideoDuration() == null) && (videoStatusObject.getMediaVideoDuration() == null || videoStatusObject.getMediaVideoDuration().doubleValue() != 0.0)) {
                    linear_time.setVisibility(View.VISIBLE);
                    txtVideoTime.setText(StringUtil.getVideoDuration(videoStatusObject.getMediaVideoDuration()));
                } else {
                    linear_time.setVisibility(View.GONE);
                }
            } else {
                // Without saved status the duration row shows the item's own duration.
                if (!(mediaObject.getMediaVideoDuration() == null) && (mediaObject.getMediaVideoDuration() == null || mediaObject.getMediaVideoDuration().doubleValue() != 0.0)) {
                    linear_time.setVisibility(View.VISIBLE);
                    txtVideoTime.setText(StringUtil.getVideoDuration(mediaObject.getMediaVideoDuration()));
                } else {
                    linear_time.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void clear() {

        }
    }

    /**
     * Binds PDF and image rows much like video rows, but without cover fallbacks, progress or
     * duration.
     */
    public class PDFTypeViewHolder extends BaseViewHolder {

        @BindView(R.id.txtPdfTitle)
        TextView txtPdfTitle;
        @BindView(R.id.txtPDFDate)
        TextView txtPDFDate;

        @BindView(R.id.imgThumb)
        ImageView imgThumb;
        @BindView(R.id.img_download)
        ImageView imageView_download;
        @BindView(R.id.img_fav)
        ImageView imageView_favorites;
        @BindView(R.id.img_extent_download)
        ImageView img_extent_download;
        @BindView(R.id.txtPDFAvailability)
        TextView txtPDFAvailability;

        public PDFTypeViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            boolean is_downloading = dataSet.get(position).is_downloading;

            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(context), dataSet, position);

            // Missing or non-media rows return without touching any view.
            if (mediaObject == null || mediaObject.getId() == -1) {
                return;
            }

            txtPdfTitle.setText(StringUtil.stringIsNotEmpty(mediaObject.getTitle()) ? mediaObject.getTitle() : "");
            txtPDFDate.setText(StringUtil.stringIsNotEmpty(mediaObject.getDate()) ? mediaObject.getDate() : "");

            // Any non-null image URL, even an empty one, goes to ViewUtil.setImage; only null
            // falls back to the placeholder.
            if (mediaObject.getMediaImageUrl() != null) {
                ViewUtil.setImage(itemView.getContext(), mediaObject.getMediaImageUrl(), imgThumb);
            } else {
                imgThumb.setImageResource(R.drawable.icon_placeholder);
            }

            imageView_download.setVisibility(mediaObject.getMediaUrl() != null && (mediaObject.getMediaUrl() == null || !mediaObject.getMediaUrl().isEmpty()) ? View.VISIBLE : View.GONE);
            imageView_download.setImageResource(mediaObject.isDownloaded() ? R.drawable.xmark_icloud : R.drawable.icloud_and_arrow_down);
            ImageViewCompat.setImageTintList(imageView_download, ColorStateList.valueOf(ContextCompat.getColor(context, mediaObject.isDownloaded() ? R.color.colorDisabledGray : R.color.colorEnvy)));

            imageView_favorites.setImageResource(mediaObject.isFavorite() ? R.drawable.star_slash : R.drawable.star);
            ImageViewCompat.setImageTintList(imageView_favorites, ColorStateList.valueOf(ContextCompat.getColor(context, !mediaObject.isDownloaded() ? R.color.colorEnvy : R.color.colorDisabledGray)));

            // My Media handling matches the video row: the same downloading note, favourites and
            // downloads looks, and expiry text.
            if (isMyMedia) {
                if (is_downloading) {
                    imageView_download.setVisibility(View.GONE);
                    imageView_favorites.setVisibility(View.GONE);
                    img_extent_download.setVisibility(View.GONE);

                    txtPDFAvailability.setVisibility(View.VISIBLE);
                    txtPDFAvailability.setText("Download in progress...");
                    txtPDFAvailability.setTextColor(context.getResources().getColor(R.color.colorCrimson));

                } else {
                    imageView_download.setVisibility(isFavorite ? View.GONE : View.VISIBLE);
                    imageView_favorites.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                    img_extent_download.setVisibility(isFavorite ? View.GONE : View.VISIBLE);

                    txtPDFAvailability.setVisibility(isFavorite ? View.GONE : View.VISIBLE);
                    txtPDFAvailability.setText("");
                    txtPDFAvailability.setTextColor(context.getResources().getColor(R.color.colorEdward));
                    if (!isFavorite) {
                        if (mediaObject.getExpire_date() != null && !mediaObject.getExpire_date().equals("")) {
                            Date expireDate = StringUtil.getDateFromString(mediaObject.getExpire_date());
                            int days = StringUtil.daysBetween(new Date(), expireDate);
                            txtPDFAvailability.setText(days <= 0 ? context.getResources().getString(R.string.expired) : context.getResources().getString(R.string.available_for_x_days, days));
                        }
                    }
                }
            }
        }

        @Override
        protected void clear() {

        }

    }

    /**
     * Static, as it needs no adapter state; its click is wired in onCreateViewHolder.
     */
    public static class ViewMoreTypeViewHolder extends BaseViewHolder {

        @BindView(R.id.text_view_view_more)
        TextView textView;

        ViewMoreTypeViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            textView.setText(R.string.view_more_videos);
        }

        @Override
        protected void clear() {

        }
    }

    /**
     * Heads each My Media section with its title and item count.
     */
    public class SavedMediaHeaderTypeViewHolder extends BaseViewHolder {

        @BindView(R.id.rlSavedMediaHeader)
        RelativeLayout rlSavedMediaHeader;

        @BindView(R.id.txtSavedMediaHeaderTitle)
        TextView txtSavedMediaHeaderTitle;

        @BindView(R.id.viewSavedMediaHeaderTopLine)
        View viewSavedMediaHeaderTopLine;

        SavedMediaHeaderTypeViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            // The first header has no divider above it and a 57dp height, while later headers show
            // the divider and take 77dp.
            viewSavedMediaHeaderTopLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            rlSavedMediaHeader.getLayoutParams().height = (int) context.getResources().getDimension(position == 0 ? R.dimen.dimen_57dp : R.dimen.dimen_77dp);

            MediaObject mediaObject = dataSet.get(position);

            // the header itself shares the media type, hence the count minus one
            Predicate<MediaObject> p = media -> media.getMediaType().equals(mediaObject.getMediaType());
            // For example, a header plus four rows of its media type gives five matches, and the
            // title then ends in (4).
            Collection filterItems = ViewUtil.filter(dataSet, p);

            txtSavedMediaHeaderTitle.setText(String.format("%s (%s)", mediaObject.getTitle(), filterItems.size() - 1));
        }

        @Override
        protected void clear() {

        }
    }

    /**
     * Shows only its static layout, and its onBind adds nothing to BaseViewHolder's.
     */
    public static class PlaceholderTypeViewHolder extends BaseViewHolder {

        PlaceholderTypeViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

        }

        @Override
        protected void clear() {

        }
    }

    /**
     * Shows a publication's title, date, favourite star and up to two tags.
     */
    public class PublicationSummaryTypeViewHolder extends BaseViewHolder {
        @BindView(R.id.txtNewsTitle)
        TextView txtNewsTitle;
        @BindView(R.id.txtNewsDate)
        TextView txtNewsDate;

        @BindView(R.id.txtNewsTag1)
        TextView txtNewsTag1;
        @BindView(R.id.txtNewsTag2)
        TextView txtNewsTag2;
        @BindView(R.id.llNewsTags)
        LinearLayout llNewsTags;

        @BindView(R.id.img_fav)
        ImageView imgFavorites;

        PublicationSummaryTypeViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            // The data comes through MediaObjectManage.getMediaObject, and missing or non-media
            // rows return untouched.
            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(context), dataSet, position);

            if (mediaObject == null || mediaObject.getId() == -1) {
                return;
            }

            txtNewsTitle.setText(StringUtil.stringIsNotEmpty(mediaObject.getTitle()) ? mediaObject.getTitle() : "");
            txtNewsDate.setText(StringUtil.stringIsNotEmpty(mediaObject.getDate()) ? mediaObject.getDate() : "");

            imgFavorites.setImageResource(mediaObject.isFavorite() ? R.drawable.star_slash : R.drawable.star);
            ImageViewCompat.setImageTintList(imgFavorites, ColorStateList.valueOf(ContextCompat.getColor(context, mediaObject.isDownloaded() ? R.color.colorDisabledGray : R.color.colorEnvy)));

            // Tags show only when the list is non-null and non-empty. One tag hides the second
            // label, while two or more show the first two and ignore the rest.
            if (mediaObject.getNews_tags() != null && (mediaObject.getNews_tags() == null || mediaObject.getNews_tags().length() != 0)) {
                try {
                    llNewsTags.setVisibility(View.VISIBLE);

                    if (mediaObject.getNews_tags().length() == 1) {
                        txtNewsTag1.setVisibility(View.VISIBLE);
                        txtNewsTag1.setText(mediaObject.getNews_tags().getString(0));
                        txtNewsTag2.setVisibility(View.GONE);

                    } else {
                        txtNewsTag1.setVisibility(View.VISIBLE);
                        txtNewsTag1.setText(mediaObject.getNews_tags().getString(0));
                        txtNewsTag2.setVisibility(View.VISIBLE);
                        txtNewsTag2.setText(mediaObject.getNews_tags().getString(1));
                    }
                } catch (Exception e) {
                    // Any failure while reading the tags hides the whole tag row, even if the
                    // first label was already filled.
                    llNewsTags.setVisibility(View.GONE);
                }
            } else {
                llNewsTags.setVisibility(View.GONE);
            }
        }

        @Override
        protected void clear() {

        }
    }

    /**
     * The loading row keeps BaseViewHolder's onBind, as there is nothing to fill in.
     */
    public static class ProgressHolder extends BaseViewHolder {

        ProgressHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        protected void clear() {

        }
    }
}
