/*
 * Checks the About us, Legal terms and Privacy policy pages reached from the menu: headers, texts,
 * back behaviour and the links of the privacy page. Navigation and lookups go through MenuTest's
 * openMenu, click, find, back, top and text helpers. Native graphics give real text layouts, which
 * tap uses to place a touch on a link and top uses to compute where the scroll view should stop.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.pelrozo.masters.Menu.MenuFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/** About us, Legal terms and Privacy policy: texts under their headers, back, the privacy links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuPagesTest {

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void pagesShowTheirTextsAndGoBack() throws Exception {
        MainActivity main = MenuTest.openMenu();
        // open checks the header and that each given string is shown, in full, by a visible
        // TextView of the page.
        open(main, R.id.text_view_about_us, R.string.about_us_title, R.string.layout_about_heading, R.string.layout_about_body_3);
        // Its Email us panel is closed by back before the page is.
        View panel = MenuTest.find(main, R.id.rlEmailUs);
        MenuTest.click(main, R.id.btnAboutEmailUs);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first back closes the Email us panel, and the second leaves the page for the menu.
        MenuTest.back(main);
        assertEquals(View.GONE, panel.getVisibility());
        MenuTest.back(main);
        assertTrue(MenuTest.top(main) instanceof MenuFragment);

        open(main, R.id.text_view_legal_terms, R.string.legal_terms, R.string.layout_legal_heading_1, R.string.layout_legal_body_4);
        MenuTest.click(main, R.id.img_back);
        open(main, R.id.text_view_privacy_policy, R.string.privacy_policy, R.string.layout_privacy_intro, R.string.layout_privacy_body_contact);
        MenuTest.click(main, R.id.img_back);
        assertTrue(MenuTest.top(main) instanceof MenuFragment);
    }

    @Test
    public void privacyAnchorsScrollToTheirSectionsAndPlainLinksOpen() throws Exception {
        MainActivity main = MenuTest.openMenu();
        MenuTest.click(main, R.id.text_view_privacy_policy);
        NestedScrollView scroll = MenuTest.find(main, R.id.scrollViewPrivacyPolicy);
        // getNextStartedActivity removes each intent it returns, so this drains older starts and
        // later checks see only this screen's.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // starts from before this screen
        }

        // Each entry of the index scrolls to the heading of its name.
        TextView index = MenuTest.find(main, R.id.txtCollectInfo);
        URLSpan[] anchors = links(index);
        // The privacy index holds 10 anchor links.
        assertEquals(10, anchors.length);
        for (URLSpan anchor : anchors) {
            Spanned text = (Spanned) index.getText();
            String name = text.subSequence(text.getSpanStart(anchor), text.getSpanEnd(anchor)).toString();
            tap(index, anchor);
            // Each tap must scroll to that heading's top, capped at the page's maximum scroll.
            assertEquals(name, top(scroll, name), scroll.getScrollY());
        }
        // The rights link of the unsubscribe text scrolls to "Your rights" and opens nothing.
        scroll.scrollTo(0, 0);
        TextView rights = MenuTest.find(main, R.id.txtUnsubscribe2);
        tap(rights, links(rights)[0]);
        assertEquals(top(scroll, "Your rights"), scroll.getScrollY());
        // An in-page link moves the scroll and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A plain link opens.
        TextView unsubscribe = MenuTest.find(main, R.id.txtUnsubscribe);
        // The first link of txtUnsubscribe is a mail link and opens through a view intent.
        tap(unsubscribe, links(unsubscribe)[0]);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:contact@app.example", mail.getDataString());
    }

    private static void open(MainActivity main, int entry, int header, int... texts) {
        MenuTest.click(main, entry);
        View page = MenuTest.top(main).requireView();
        assertEquals(main.getString(header), MenuTest.text(page, R.id.txtHeaderTitle));
        for (int text : texts) {
            assertTrue(main.getString(text), shows(page, main.getString(text)));
        }
    }

    private static boolean shows(View view, String text) {
        // Searches depth first and stops at the first visible TextView whose whole text equals the
        // string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text);
    }

    private static URLSpan[] links(TextView view) {
        // Returns every URLSpan across the whole text, in span order.
        return ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class);
    }

    /** Where the scroll view stops for the heading of that name: its top, or the end of the page. */
    private static int top(NestedScrollView scroll, String name) {
        ViewGroup content = (ViewGroup) scroll.getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only children with an id are compared, and each of them is cast to TextView.
            if (child.getId() != View.NO_ID && ((TextView) child).getText().toString().equals(name)) {
                // Example: a heading at 5000 in content 6000 tall, seen through a 2000-high view,
                // gives min(5000, 4000) = 4000.
                return Math.min(child.getTop(), content.getHeight() - scroll.getHeight());
            }
        }
        throw new AssertionError("no heading " + name);
    }

    /** A finger down and up on the middle of the link. */
    private static void tap(TextView view, URLSpan span) {
        Spanned text = (Spanned) view.getText();
        // Example: a span from 10 to 20 gives middle 15; x is halfway between characters 15 and
        // 16, y the middle of their line, both shifted by the padding.
        int middle = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(middle);
        float x = (layout.getPrimaryHorizontal(middle) + layout.getPrimaryHorizontal(middle + 1)) / 2 + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        // Down at time 0 and up at 10 ms at the same point make a tap; the idle that follows runs
        // whatever the link started.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle();
    }
}
