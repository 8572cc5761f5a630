/*
 * Holds fixed display titles for the app's screens, menu entries and media content types as public
 * string constants grouped by area. Constants with equal text cannot be told apart:
 * ImageLibraryScreen and CONTENT_TYPE_IMAGE_LIBRARY are both "Image Library", and PDFScreen and
 * CONTENT_TYPE_SCIENFITIC_DIGESTS are both "Scientific Digests".
 */
package com.pelrozo.masters.Utils;

public class ScreenName {

    //screen names
    public static final String HomeScreen="Home";
    public static final String MenuScreen="Menu";
    public static final String NotificationsScreen="Notifications";
    public static final String SearchScreen="Search";
    public static final String LoginScreen="Login";
    public static final String MemoryFullScreen="Memory Full";

    //media library
    public static final String MediaLibraryScreen="Media Library";

    //events
    public static final String EventsAndCoursesScreen = "Events & Courses";

    //menu
    public static final String AboutUsScreen="About Us";
    public static final String EmailUsScreen="Email Us";
    public static final String MyMediaScreen="My Media";
    /**
     * Differs from CONTENT_TYPE_PUBLICATIONS_SUMMARIES by one letter ("Publication" and
     * "Publications"), so the two never compare equal.
     */
    public static final String NewsScreen="Publication Summaries";
    public static final String PDFScreen="Scientific Digests";
    public static final String VideoPlayerScreen="Video Player";
    public static final String ImageLibraryScreen="Image Library";
    public static final String LegalTermsScreen="Legal Terms";
    public static final String PrivacyPolicyScreen="Privacy Policy";
    public static final String WebTVScreen="WEBTV";

    /**
     * Content-type labels are a separate group from the screen titles above; only some of them
     * share text with a screen constant.
     */
    public static final String CONTENT_TYPE_VIDEO="Lectures & Recorded Cases";
    public static final String CONTENT_TYPE_IMAGE_LIBRARY="Image Library";
    public static final String CONTENT_TYPE_PUBLICATIONS_SUMMARIES="Publications Summaries";
    public static final String CONTENT_TYPE_SCIENFITIC_DIGESTS="Scientific Digests";

    public static final String MyMediaOfflineScreen="Edwards Masters Offline";
}
