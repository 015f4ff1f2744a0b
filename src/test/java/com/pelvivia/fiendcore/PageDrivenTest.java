/*
 * Feeds the viewer the calls a forum page makes, through page(), and checks the resulting server
 * fields, toolbar, menus, drawer and pagination views. Some tests run a TestForum, and its first
 * status code decides whether the favicon fetch succeeds, as the 200 and 404 cases show. Values
 * the viewer learns are saved, so a new Session on the application reads them. The try blocks
 * close the TestForum even when an assertion fails.
 */
package com.pelvivia.fiendcore;

import static com.pelvivia.fiendcore.ViewerTesting.chooseInDrawer;
import static com.pelvivia.fiendcore.ViewerTesting.drawer;
import static com.pelvivia.fiendcore.ViewerTesting.finishBackgroundWork;
import static com.pelvivia.fiendcore.ViewerTesting.loadedUrl;
import static com.pelvivia.fiendcore.ViewerTesting.menu;
import static com.pelvivia.fiendcore.ViewerTesting.open;
import static com.pelvivia.fiendcore.ViewerTesting.page;
import static com.pelvivia.fiendcore.ViewerTesting.server;
import static com.pelvivia.fiendcore.ViewerTesting.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** What the forum's pages drive. */
@RunWith(RobolectricTestRunner.class)
public class PageDrivenTest {
    /**
     * The viewer sets the toolbar colour as a ColorDrawable background, so reading it back needs
     * this cast.
     */
    private static int toolbarColor(WebViewer viewer) {
        return ((ColorDrawable) viewer.findViewById(R.id.toolbarMainWV).getBackground()).getColor();
    }

    @Test
    public void learnsTheSiteAndKeepsItForTheNextStart() throws Exception {
        try (ViewerTesting.TestForum forum = new ViewerTesting.TestForum(200, 200)) {
            WebViewer viewer = open();
            // Once background work ends, a reachable favicon sets serverIcon to the forum address
            // followed by /favicon.ico.
            finishBackgroundWork();
            assertEquals(forum.address() + "/favicon.ico", server().serverIcon);

            String title = webView(viewer).getTitle();
            // Finishing the root page makes the WebView title the action bar title and the URL the
            // subtitle. It then loads a javascript: URL asking the page to report its colour
            // through gotSiteColor.
            shadowOf(webView(viewer)).getWebViewClient().onPageFinished(webView(viewer), forum.address());
            assertEquals(title, viewer.getSupportActionBar().getTitle());
            assertEquals(forum.address(), viewer.getSupportActionBar().getSubtitle());
            assertTrue(loadedUrl(viewer).startsWith("javascript:window.ForumViewerCoreInterface.gotSiteColor("));

            // The reported icon and colour replace the stored values, and the colour reaches the
            // toolbar at once. A new Session shows that name, icon and colour were written to
            // preferences.
            page(viewer, "gotShortcutIcon", "/icon.png");
            page(viewer, "gotSiteColor", "#ffeb3b");
            assertEquals(Color.parseColor("#ffeb3b"), toolbarColor(viewer));

            Server saved = new Session(RuntimeEnvironment.getApplication()).getServer();
            assertEquals(title, saved.serverName);
            assertEquals("/icon.png", saved.serverIcon);
            assertEquals("#ffeb3b", saved.serverColor);
        }
    }

    @Test
    public void ignoresWhatTheSiteDoesNotGive() throws Exception {
        // A 404 favicon leaves serverIcon at "0". A blank icon path and the three-digit colour
        // #fff are both ignored, so the toolbar keeps default_color.
        try (ViewerTesting.TestForum forum = new ViewerTesting.TestForum(404, 200)) {
            server().serverName = "Saved Name";
            WebViewer viewer = open();
            finishBackgroundWork();
            page(viewer, "gotShortcutIcon", " ");
            page(viewer, "gotSiteColor", "#fff");
            assertEquals("0", server().serverIcon);
            assertEquals("0", server().serverColor);
            assertEquals(Color.parseColor(viewer.getString(R.string.default_color)), toolbarColor(viewer));

            // When a name is already saved, finishing the root page keeps that name. Finishing
            // another page keeps the index title but shows that page's URL as the subtitle.
            shadowOf(webView(viewer)).getWebViewClient().onPageFinished(webView(viewer), forum.address() + "/");
            assertEquals("Saved Name", server().serverName);
            CharSequence indexTitle = viewer.getSupportActionBar().getTitle();
            webView(viewer).loadUrl(forum.address() + "/topic.php?t=3");
            shadowOf(webView(viewer)).getWebViewClient().onPageFinished(webView(viewer), forum.address() + "/topic.php?t=3");
            assertEquals(indexTitle, viewer.getSupportActionBar().getTitle());
            assertEquals(forum.address() + "/topic.php?t=3", viewer.getSupportActionBar().getSubtitle());
        }
    }

    @Test
    public void pageToolbarButtonsLoadTheirUrls() throws Exception {
        WebViewer viewer = open();
        // An item added before any CLEARTOOLBAR still shows, and CLEARTOOLBAR removes it. A null
        // title, URL or icon drops the item, so only New Topic and Search remain. Search, added
        // with true, carries no icon, and selecting it loads its URL.
        page(viewer, "addToolbarItem", "Before Any Clear", "http://127.0.0.1:8093/early.php", "add", false);
        assertEquals(1, menu(viewer).size());
        page(viewer, "addToolbarItem", "CLEARTOOLBAR", "0", "0", false);
        page(viewer, "addToolbarItem", "New Topic", "http://127.0.0.1:8093/new.php", "add", false);
        page(viewer, "addToolbarItem", "Search", "http://127.0.0.1:8093/search.php", "search", true);
        page(viewer, "addToolbarItem", null, "http://127.0.0.1:8093/x", "add", false);
        page(viewer, "addToolbarItem", "No Tag", null, "add", false);
        page(viewer, "addToolbarItem", "No Icon", "http://127.0.0.1:8093/x", null, false);

        Menu menu = menu(viewer);
        assertEquals(2, menu.size());
        assertNotNull(menu.getItem(0).getIcon());
        assertNull(menu.getItem(1).getIcon());
        viewer.onOptionsItemSelected(menu.getItem(1));
        assertEquals("http://127.0.0.1:8093/search.php", loadedUrl(viewer));
    }

    @Test
    public void clearingTheToolbarKeepsTheChatButton() throws Exception {
        WebViewer viewer = open();
        // A page-declared chat channel adds a toolbar button titled with the channel name.
        // CLEARTOOLBAR removes page items but keeps that button, even across two clears.
        page(viewer, "getPageMeta", "fvc-ape-chat-channel", "lobby");
        page(viewer, "addToolbarItem", "CLEARTOOLBAR", "0", "0", false);
        page(viewer, "addToolbarItem", "New Topic", "http://127.0.0.1:8093/new.php", "add", false);
        page(viewer, "addToolbarItem", "CLEARTOOLBAR", "0", "0", false);
        assertEquals(1, menu(viewer).size());
        assertEquals("lobby", menu(viewer).getItem(0).getTitle().toString());
    }

    @Test
    public void pageDrawerItemsLoadTheirUrls() throws Exception {
        WebViewer viewer = open();
        // A page drawer item lands at index 2, after the first two fixed commands. CLEARMENU
        // removes it, bringing Share back to index 2.
        page(viewer, "addMenuItem", "Rules", "info", "http://127.0.0.1:8093/rules.php", "#ff0000");
        assertEquals("Rules", drawer(viewer).get(2));
        chooseInDrawer(viewer, "Rules");
        assertEquals("http://127.0.0.1:8093/rules.php", loadedUrl(viewer));

        page(viewer, "addMenuItem", "CLEARMENU", "0", "0", null);
        assertEquals(List.of("Close Forum", "Theme Color", "Share"), drawer(viewer).subList(0, 3));
    }

    @Test
    public void forumRootGoesToTheStandalonePage() throws Exception {
        server().serverTagline = "[*APEFORUMS*]";
        server().chatForum = "42";
        WebViewer viewer = open();
        // With the marker and chatForum 42, an item pointing at the bare forum root loads the
        // standalone viewpage.php?p=42 instead.
        page(viewer, "addMenuItem", "Home", "home", "http://127.0.0.1:8093", null);
        chooseInDrawer(viewer, "Home");
        assertEquals("http://127.0.0.1:8093/viewpage.php?p=42", loadedUrl(viewer));
    }

    @Test
    public void pageSettingsChangeTheServerAndTheViews() throws Exception {
        WebViewer viewer = open();
        // Each fvc- key drives one thing: the user name, the saved avatar, the title, the toolbar
        // colour, and the pagination text and strip colours. Others set the page number text, the
        // visibility of quick reply and pagination, and the Sign in item.
        page(viewer, "getPageMeta", "fvc-logged-username", "fiend");
        page(viewer, "setProperty", "fvc-logged-avatar", "http://127.0.0.1:8093/a.png");
        page(viewer, "getPageMeta", "fvc-title", "Topic Title");
        page(viewer, "getPageMeta", "fvc-theme", "#ffeb3b");
        page(viewer, "getPageMeta", "fvc-page-foreground", "#112233");
        page(viewer, "getPageMeta", "fvc-page-background", "#445566");
        page(viewer, "getPageMeta", "fvc-pagination-pagedisp", "Page 2 of 5");
        page(viewer, "getPageMeta", "fvc-show-quick-reply", "true");
        page(viewer, "getPageMeta", "fvc-show-pagination", "true");
        page(viewer, "getPageMeta", "fvc-is-ape-forums", "true");

        assertEquals("fiend", server().serverUserName);
        assertEquals("http://127.0.0.1:8093/a.png", new Session(viewer).getServer().serverAvatar);
        assertEquals("Topic Title", viewer.getSupportActionBar().getTitle());
        assertEquals(Color.parseColor("#ffeb3b"), toolbarColor(viewer));
        TextView pageNumber = viewer.findViewById(R.id.posts_page_number);
        assertEquals("Page 2 of 5", pageNumber.getText().toString());
        assertEquals(Color.parseColor("#112233"), pageNumber.getCurrentTextColor());
        assertEquals(Color.parseColor("#445566"), ((ColorDrawable) viewer.findViewById(R.id.posts_pagination_holder).getBackground()).getColor());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.posts_quick_reply_holder).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.posts_pagination_holder).getVisibility());
        assertTrue(drawer(viewer).contains("Sign in"));

        // "false" hides both holders. A null username value and a null key are ignored, so the
        // stored user name stays fiend.
        page(viewer, "getPageMeta", "fvc-show-quick-reply", "false");
        page(viewer, "getPageMeta", "fvc-show-pagination", "false");
        page(viewer, "getPageMeta", "fvc-logged-username", null);
        page(viewer, "getPageMeta", null, "x");
        assertEquals(View.GONE, viewer.findViewById(R.id.posts_quick_reply_holder).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.posts_pagination_holder).getVisibility());
        assertEquals("fiend", server().serverUserName);
    }

    @Test
    public void signedOutUserOfAnotherForumKindIsTheAddressAndCredentialsStayOutOfTheLog() throws Exception {
        WebViewer viewer = open();
        // Without the marker, a logged-username of "0" stores the server address as the user name.
        page(viewer, "getPageMeta", "fvc-logged-username", "0");
        assertEquals("http://127.0.0.1:8093", server().serverUserName);

        // Values under the fvc-api-cred keys, sent as meta or as a property, must appear in no log
        // message; the loop searches every message for their shared prefix.
        page(viewer, "getPageMeta", "fvc-api-cred-a", "secret-a-123");
        page(viewer, "setProperty", "fvc-api-cred-b", "secret-b-456");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret-"));
        }
    }

    @Test
    public void paginationButtonsLoadThePagesUrls() throws Exception {
        WebViewer viewer = open();
        // The arrays pair each fvc-pagination key with its button by index. The looper is idled
        // after each click so any posted work runs before the loaded URL is read.
        String[] keys = {"first", "previous", "next", "last"};
        int[] buttons = {R.id.imFirst, R.id.imPrevious, R.id.imNext, R.id.imLast};
        for (String key : keys) {
            page(viewer, "getPageMeta", "fvc-pagination-" + key, "http://127.0.0.1:8093/topic.php?page=" + key);
        }
        for (int i = 0; i < buttons.length; i++) {
            viewer.findViewById(buttons[i]).performClick();
            shadowOf(viewer.getMainLooper()).idle();
            assertEquals("http://127.0.0.1:8093/topic.php?page=" + keys[i], loadedUrl(viewer));
        }
    }
}
