/*
 * Holds one media item and builds it from JSON. parseMediaObjectFromArrayResponse walks a JSON
 * array and hands each element to getPopularVideoFromJson. It then labels any item that came back
 * without a media type as a publication summary. getPopularVideoFromJson reads the type first,
 * because both the download list and the link fallback branch on it, and later steps can overwrite
 * the URLs and the duration set by earlier ones. getArrayMediaType pairs the four type id strings
 * with display names, and clone gives a shallow copy.
 */
package com.pelrozo.masters.Entities;

import com.pelrozo.masters.Utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaObject implements Serializable, Cloneable {
    /**
     * Type ids are kept as strings and matched with equals against the "media-item__type" value.
     * Parsing stores whatever non-empty string arrives, so a value outside these four is kept as
     * it is and simply matches none of the branches.
     */
    public static final String MEDIA_TYPE_VIDEO = "19";
    public static final String MEDIA_TYPE_PUBLICATION_SUMMARIES = "22";
    public static final String MEDIA_TYPE_PDF = "20";
    public static final String MEDIA_TYPE_IMAGE = "21";


    /**
     * The -1 stays when the JSON has no integer "id", so it marks an item parsed without one.
     */
    private int id=-1;
    private String title;
    private String date;
    private boolean isDownloaded;
    private boolean isFavorite;
    private String description;
    private String mediaType;
    private String mediaUrl;
    private String mediaImageUrl;
    /**
     * Both stay null unless the JSON supplies them. The duration can come from an "a:b" string or
     * from "total_time", and "total_time" wins when both are present.
     */
    private Double mediaVideoCurrentTime;
    private Double mediaVideoDuration;
    private String link;
    private String expire_date;
    private String status;
    /**
     * Not filled by getPopularVideoFromJson; only setNews_tags assigns it.
     */
    private JSONArray news_tags;

    /**
     * Null until the first non-zip download of an image-type item. After that, each such file URL
     * is appended in the order of the downloads array.
     */
    private ArrayList<String> listImageGalleryUrls;

    public boolean media_is_downloadable() {
        return media_is_downloadable;
    }

    public void setMedia_is_downloadable(boolean media_is_downloadable) {
        this.media_is_downloadable = media_is_downloadable;
    }

    /**
     * Declared after its accessors. Parsing sets it only from an integer "downloadable" that sits
     * alongside a non-empty video URL, and the clone fallback carries it over.
     */
    private boolean media_is_downloadable;

    public String getMedia_saved_image_url() {
        return media_saved_image_url;
    }

    public void setMedia_saved_image_url(String media_saved_image_url) {
        this.media_saved_image_url = media_saved_image_url;
    }

    private String media_saved_image_url;

    public ArrayList<String> getMedia_saved_image_gallery_urls() {
        return media_saved_image_gallery_urls;
    }

    public void setMedia_saved_image_gallery_urls(ArrayList<String> media_saved_image_gallery_urls) {
        this.media_saved_image_gallery_urls = media_saved_image_gallery_urls;
    }

    private ArrayList<String> media_saved_image_gallery_urls;

    /**
     * This list and listTopics stay null when their JSON array is missing or empty; otherwise they
     * hold only the entries that are JSON integers.
     */
    private ArrayList<Integer> listAnatomy;

    private ArrayList<Integer> listTopics;

    public String getMedia_video_type() {
        return media_video_type;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    public void setMedia_video_type(String media_video_type) {
        this.media_video_type = media_video_type;
    }

    private String media_video_type;

    public Double getMediaVideoDuration() {
        return mediaVideoDuration;
    }

    public void setMediaVideoDuration(Double mediaVideoDuration) {
        this.mediaVideoDuration = mediaVideoDuration;
    }

    public void setNews_tags(JSONArray news_tags){
        this.news_tags=news_tags;
    }

    public JSONArray getNews_tags() {
        return news_tags;
    }


    /**
     * Public and not set by any code here. It starts false, and a successful clone copies its
     * current value.
     */
    public boolean is_downloading=false;
    public MediaObject(){

    }

    /**
     * Package-private. It fills only the id, the media URL and the two download flags, and leaves
     * every other field at its default.
     */
    MediaObject(int id,String url,boolean isDownloadable,boolean downloaded){
        this.id=id;
        this.mediaUrl=url;
        this.isDownloaded=downloaded;
        this.media_is_downloadable=isDownloadable;

    }

    /**
     * A shallow copy of every field; the fallback copy carries only id, media URL and the two
     * download flags.
     */
    @Override
    public Object clone() {
        MediaObject copy=null;
        try {
            // The gallery, anatomy and topic lists and the news_tags array end up shared by the
            // original and the copy, so a change made through one shows in the other.
            copy= (MediaObject) super.clone();
        } catch (CloneNotSupportedException e) {
            copy= new MediaObject(this.getId(),this.getMediaUrl(),this.media_is_downloadable,this.isDownloaded);
        }
        return copy;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaImageUrl() {
        return mediaImageUrl;
    }

    public void setMediaImageUrl(String mediaImageUrl) {
        this.mediaImageUrl = mediaImageUrl;
    }

    public Double getMediaVideoCurrentTime() {
        return mediaVideoCurrentTime;
    }

    public void setMediaVideoCurrentTime(Double mediaVideoCurrentTime) {
        this.mediaVideoCurrentTime = mediaVideoCurrentTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }


    public ArrayList<String> getListImageGalleryUrls() {
        return listImageGalleryUrls;
    }

    public void setListImageGalleryUrls(ArrayList<String> listImageGalleryUrls) {
        this.listImageGalleryUrls = listImageGalleryUrls;
    }

    public ArrayList<Integer> getListAnatomy() {
        return listAnatomy;
    }

    public void setListAnatomy(ArrayList<Integer> listAnatomy) {
        this.listAnatomy = listAnatomy;
    }

    public ArrayList<Integer> getListTopics() {
        return listTopics;
    }

    public void setListTopics(ArrayList<Integer> listTopics) {
        this.listTopics = listTopics;
    }

    /**
     * Returns null for a null array. It also returns null when any element fails to read as a JSON
     * object, which throws away the items already parsed. An empty array gives an empty list.
     */
    public static ArrayList<MediaObject> parseMediaObjectFromArrayResponse(JSONArray jsonArrayMedia){
        if(jsonArrayMedia!=null) {
            ArrayList<MediaObject> listMedia = new ArrayList<>(jsonArrayMedia.length());
            try {
                for (int index = 0; index < jsonArrayMedia.length(); index++) {
                    // Never null here, since getJSONObject either returns an object or throws.
                    MediaObject mediaObject = MediaObject.getPopularVideoFromJson(jsonArrayMedia.getJSONObject(index));
                    // Items without a media type count as publication summaries
                    mediaObject.setMediaType(mediaObject.getMediaType()!=null&&!mediaObject.getMediaType().equals("")?mediaObject.getMediaType():MEDIA_TYPE_PUBLICATION_SUMMARIES);
                    listMedia.add(mediaObject);
                }
                return listMedia;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Each field is set only when its key exists with the expected JSON type, otherwise it keeps
     * its default. A JSONException or a non-numeric time stops parsing where it happens and the
     * object filled so far is still returned.
     */
    public static MediaObject getPopularVideoFromJson(JSONObject jsonObject){

        if(jsonObject!=null){
            MediaObject mediaObject =new MediaObject();
            try {
            // Only a value the JSON library holds as Integer is taken; a string or long id leaves
            // the default -1.
            if(jsonObject.has("id")&& (jsonObject.get("id") instanceof Integer)){
                mediaObject.setId(jsonObject.getInt("id"));
            }

            // Read before anything else because the downloads block and the link fallback below
            // both depend on whether a type was found.
            if(jsonObject.has("media-item__type")&& (jsonObject.get("media-item__type") instanceof String) && StringUtil.stringIsNotEmpty(jsonObject.getString("media-item__type"))){
                mediaObject.setMediaType(jsonObject.getString("media-item__type"));
            }

            if(jsonObject.has("date")&& (jsonObject.get("date") instanceof String)){
                // The stored date is the output of StringUtil.parseDateString, not the raw JSON
                // string.
                mediaObject.setDate(StringUtil.parseDateString(jsonObject.getString("date"),true));
            }
            if (jsonObject.has("title") && (jsonObject.get("title") instanceof JSONObject)) {
                JSONObject title = jsonObject.getJSONObject("title");
                if (title.has("rendered") && (title.get("rendered") instanceof String) && StringUtil.stringIsNotEmpty(title.getString("rendered"))) {
                    mediaObject.setTitle(title.getString("rendered"));
                }
            }
            if (jsonObject.has("content") && (jsonObject.get("content") instanceof JSONObject)) {
                JSONObject content = jsonObject.getJSONObject("content");
                // When "content" exists but has no usable "rendered" text, the description becomes
                // "" rather than staying null.
                mediaObject.setDescription((content.has("rendered")&&(content.get("rendered") instanceof String)&&StringUtil.stringIsNotEmpty(content.getString("rendered")))?content.getString("rendered"):"");
            }
            // The downloadable flag is read only inside this branch, so an item without a video
            // URL keeps it false. A value of 1 gives true and any other integer gives false.
            if(jsonObject.has("media-item__video")&&(jsonObject.get("media-item__video") instanceof String)&&StringUtil.stringIsNotEmpty(jsonObject.getString("media-item__video"))) {
                mediaObject.setMediaUrl(jsonObject.getString("media-item__video"));
                if(jsonObject.has("downloadable")&&(jsonObject.get("downloadable")instanceof Integer)){
                    mediaObject.setMedia_is_downloadable(jsonObject.getInt("downloadable")==1);
                }
            }

            // Download files are examined only for PDF and image types. For these types they may
            // replace a video URL set just above.
            if(mediaObject.getMediaType()!=null&& StringUtil.stringIsNotEmpty(mediaObject.getMediaType()) &&(mediaObject.getMediaType().equals(MEDIA_TYPE_PDF)||mediaObject.getMediaType().equals(MEDIA_TYPE_IMAGE))&&(jsonObject.has("media-item__downloads")&&jsonObject.get("media-item__downloads") instanceof JSONArray)){
                JSONArray jsonDownloads=jsonObject.getJSONArray("media-item__downloads");
                if(jsonDownloads.length()>0){
                    for(int i=0;i<jsonDownloads.length();i++){
                        // A download entry that is not a JSON object throws here, ending the whole
                        // parse with the fields set so far.
                        JSONObject jsonDownload=jsonDownloads.getJSONObject(i);
                        if(jsonDownload.has("file")&&jsonDownload.get("file") instanceof JSONObject) {
                            JSONObject jsonObjectFile = jsonDownload.getJSONObject("file");
                            String mediaUrlTemp = (jsonObjectFile.has("url")&&(jsonObjectFile.get("url") instanceof String))?jsonObjectFile.getString("url"):"";
                            if(mediaObject.getMediaType().equals(MEDIA_TYPE_IMAGE)&&(!mediaUrlTemp.contains(".zip"))){
                                // The first non-zip file with a URL sets the media and image URLs;
                                // later files leave them.
                                if(mediaObject.getMediaImageUrl()==null || !StringUtil.stringIsNotEmpty(mediaObject.getMediaImageUrl())){
                                    mediaObject.setMediaUrl(mediaUrlTemp);
                                    mediaObject.setMediaImageUrl(mediaUrlTemp);
                                }
                                // Every non-zip file goes into the gallery, including the first
                                // one. A file whose url is missing or not a string adds an empty
                                // string.
                                if(mediaObject.getListImageGalleryUrls()==null){
                                    mediaObject.setListImageGalleryUrls(new ArrayList<String>(Arrays.asList(new String[]{mediaUrlTemp})));
                                }else {
                                    mediaObject.getListImageGalleryUrls().add(mediaUrlTemp);
                                }

                            }else if(mediaUrlTemp.contains(".pdf")){
                                // Reached for PDF items, and for image items whose URL contains
                                // ".zip". Each matching URL replaces the previous one, so the last
                                // ".pdf" file wins.
                                mediaObject.setMediaUrl(mediaUrlTemp);
                            }
                        }

                    }
                }
            }
            // Without a type, the media URL is replaced by the page link, or by "" when there is
            // none, even if a video URL was set earlier. For example, an item with no type and a
            // link gets that link as its media URL, and the array parser later labels it a
            // publication summary.
            if(!StringUtil.stringIsNotEmpty(mediaObject.getMediaType())) {
                mediaObject.setMediaUrl((jsonObject.has("link") && (jsonObject.get("link") instanceof String) && StringUtil.stringIsNotEmpty(jsonObject.getString("link"))) ? jsonObject.getString("link") : "");
            }
            if (jsonObject.has("featured_media_data") && (jsonObject.get("featured_media_data") instanceof JSONObject)) {
                JSONObject featuredMedia = jsonObject.getJSONObject("featured_media_data");
                if (featuredMedia.has("media_details") && (featuredMedia.get("media_details") instanceof JSONObject)) {
                    JSONObject mediaDetails = featuredMedia.getJSONObject("media_details");
                    if (mediaDetails.has("sizes") && (mediaDetails.get("sizes") instanceof JSONObject)) {
                        JSONObject sizes = mediaDetails.getJSONObject("sizes");
                        if (sizes.has("medium") && (sizes.get("medium") instanceof JSONObject)) {
                            JSONObject medium = sizes.getJSONObject("medium");
                            // When a "medium" entry exists, it overrides any image URL taken from
                            // the downloads, and sets "" if its source_url is missing.
                            mediaObject.setMediaImageUrl((medium.has("source_url") && (medium.get("source_url") instanceof String) && StringUtil.stringIsNotEmpty(medium.getString("source_url"))) ? medium.getString("source_url") : "");
                        }
                    }
                }
            }

            // Kept in its own field; it is not affected by the mediaUrl fallback above.
            if (jsonObject.has("link") && (jsonObject.get("link") instanceof String) && StringUtil.stringIsNotEmpty(jsonObject.getString("link"))) {
                mediaObject.setLink(jsonObject.getString("link"));
            }

            // Non-integer entries are skipped, so the list can end up shorter than the JSON array
            // or even empty.
            if (jsonObject.has("anatomy") && (jsonObject.get("anatomy") instanceof JSONArray)&& jsonObject.getJSONArray("anatomy").length() > 0) {
                JSONArray jsonArray=jsonObject.getJSONArray("anatomy");
                ArrayList<Integer> listAnatomy=new ArrayList<Integer>(jsonArray.length());
                for(int index=0;index<jsonArray.length();index++){
                    if(jsonArray.get(index)instanceof Integer) {
                        listAnatomy.add(jsonArray.getInt(index));
                    }
                }
                mediaObject.setListAnatomy(listAnatomy);
            }

            // Follows the same rule as anatomy.
            if (jsonObject.has("topics") && (jsonObject.get("topics") instanceof JSONArray) && jsonObject.getJSONArray("topics").length() > 0) {
                JSONArray jsonArray=jsonObject.getJSONArray("topics");
                ArrayList<Integer> listTopics=new ArrayList<Integer>(jsonArray.length());
                for(int index=0;index<jsonArray.length();index++){
                    if(jsonArray.get(index)instanceof Integer) {
                        listTopics.add(jsonArray.getInt(index));
                    }
                }
                mediaObject.setListTopics(listTopics);
            }

            if (jsonObject.has("media-item__video-type") && (jsonObject.get("media-item__video-type") instanceof String) && StringUtil.stringIsNotEmpty(jsonObject.getString("media-item__video-type"))) {
                mediaObject.setMedia_video_type(jsonObject.getString("media-item__video-type"));
            }
            // The key uses an underscore after "media", unlike the other "media-item__" keys.
            if(jsonObject.has("media_item__video-duration")&& (jsonObject.get("media_item__video-duration") instanceof String)&&StringUtil.stringIsNotEmpty(jsonObject.getString("media_item__video-duration"))){
                String duration=jsonObject.getString("media_item__video-duration");
                if(duration.contains(":")){
                    String[] durations= duration.split(":");
                    // Only a single colon counts: "1:2:3" splits into three parts and leaves the
                    // duration unset. With plain integer parts, "5:30" gives 5*60+30 = 330. A
                    // first part marked with "h" is multiplied by 3600 instead, and the second
                    // part is still added as it is.
                    if(durations.length==2){
                        // An "h" in the first part makes it count as hours, otherwise as minutes
                        mediaObject.setMediaVideoDuration(durations[0].toLowerCase().contains("h")?(double) (StringUtil.parseToInt(durations[0],0) * 60 * 60) +(StringUtil.parseToInt(durations[1],0)):(double) (StringUtil.parseToInt(durations[0],0) * 60)+(StringUtil.parseToInt(durations[1],0)));
                    }
                }
            }

            if(jsonObject.has("current_time")&& (jsonObject.get("current_time") instanceof String)&&StringUtil.stringIsNotEmpty(jsonObject.getString("current_time"))){
                // A non-numeric value throws NumberFormatException, which ends parsing here like a
                // JSONException.
                mediaObject.setMediaVideoCurrentTime(Double.parseDouble(jsonObject.getString("current_time")));
            }
            // Read after the colon-separated duration, so a "total_time" string replaces it. A
            // non-numeric value stops parsing in the same way as current_time.
            if(jsonObject.has("total_time")&& (jsonObject.get("total_time") instanceof String)&&StringUtil.stringIsNotEmpty(jsonObject.getString("total_time"))){
                mediaObject.setMediaVideoDuration(Double.parseDouble(jsonObject.getString("total_time")));
            }
            if(jsonObject.has("status")&& (jsonObject.get("status") instanceof String)&&StringUtil.stringIsNotEmpty(jsonObject.getString("status"))){
                mediaObject.setStatus(jsonObject.getString("status"));
            }
            }catch (JSONException | NumberFormatException e){
                e.printStackTrace();
            }
            return mediaObject;
        }
        // Null input gives null, unlike empty or malformed input, which still yields an object.
        return null;
    }

    /**
     * Builds a new list on each call, in the order video, publication summaries, image, PDF. Each
     * entry is an anonymous HashMap subclass filled in its initializer, with "id" set to one of
     * the type constants and "name" set to its display label.
     */
    public static ArrayList<HashMap<String,String>> getArrayMediaType(){
        ArrayList<HashMap<String,String>> listMedia=new ArrayList<>();

        listMedia.add(new HashMap<String,String>(){
            {
                put("id",MEDIA_TYPE_VIDEO);
                put("name","Lectures & Recorded Cases");
            }
        });
        listMedia.add(new HashMap<String,String>(){
            {
                put("id", MEDIA_TYPE_PUBLICATION_SUMMARIES);
                put("name","Publication Summaries");
            }
        });
        listMedia.add(new HashMap<String,String>(){
            {
                put("id",MEDIA_TYPE_IMAGE);
                put("name","Image Library");
            }
        });
        listMedia.add(new HashMap<String,String>(){
            {
                put("id",MEDIA_TYPE_PDF);
                put("name","Scientific Digests");
            }
        });

        return listMedia;
    }
}
