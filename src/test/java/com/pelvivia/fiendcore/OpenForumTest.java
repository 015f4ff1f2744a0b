/*
 * Checks what a viewer from open() shows first for the Server values set beforehand: title,
 * subtitle, start URL, toolbar colour, drawer order, ad banner and chat placeholder. It also
 * checks how link clicks are routed. Each test edits server() before open(), because the viewer
 * reads those values as it starts.
 */
package com.pelvivia.fiendcore;

import static com.pelvivia.fiendcore.ViewerTesting.drawer;
import static com.pelvivia.fiendcore.ViewerTesting.follow;
import static com.pelvivia.fiendcore.ViewerTesting.loadedUrl;
import static com.pelvivia.fiendcore.ViewerTesting.open;
import static com.pelvivia.fiendcore.ViewerTesting.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenForumTest {
    @Test
    public void opensTheSavedForumInItsColour() {
        // The saved name and colour become the title and toolbar colour. The server address serves
        // as both the subtitle and the first page loaded.
        server().serverName = "Fiend Forum";
        server().serverColor = "#ffeb3b";
        WebViewer viewer = open();

        assertEquals("Fiend Forum", viewer.getSupportActionBar().getTitle());
        assertEquals("http://127.0.0.1:8093", viewer.getSupportActionBar().getSubtitle());
        assertEquals("http://127.0.0.1:8093", loadedUrl(viewer));
        assertEquals(Color.parseColor("#ffeb3b"), ((ColorDrawable) viewer.findViewById(R.id.toolbarMainWV).getBackground()).getColor());
        // The seven fixed commands must appear in this order; entries after them are not checked.
        assertEquals(List.of("Close Forum", "Theme Color", "Share", "Fanmail", "Remove Ads", "Sponsor", "Donate"), drawer(viewer).subList(0, 7));
        ViewGroup ads = viewer.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("Ad banner", ((TextView) ads.getChildAt(0)).getText().toString());
        // Until a chat is picked, the chat WebView holds a placeholder text loaded as data.
        assertEquals("load chat from the forum menu", shadowOf((WebView) viewer.findViewById(R.id.wvChat)).getLastLoadData().data);
    }

    @Test
    public void opensTheStandalonePageOfAnApeForumInTheDefaultColour() {
        // With the tagline marker and chatForum 42, the start page becomes viewpage.php with p=42,
        // and the toolbar uses default_color. Theme Color leaves the drawer and Sign in is added.
        server().serverTagline = "[*APEFORUMS*]";
        server().chatForum = "42";
        WebViewer viewer = open();

        assertEquals("http://127.0.0.1:8093/viewpage.php?p=42", loadedUrl(viewer));
        assertEquals(Color.parseColor(viewer.getString(R.string.default_color)), ((ColorDrawable) viewer.findViewById(R.id.toolbarMainWV).getBackground()).getColor());
        assertFalse(drawer(viewer).contains("Theme Color"));
        assertTrue(drawer(viewer).contains("Sign in"));
    }

    @Test
    public void forumLinksStayInTheViewAndOutsideLinksGoToTheBrowser() {
        WebViewer viewer = open();
        // A link on the forum's host loads inside the WebView. A link to another host leaves the
        // loaded URL unchanged and starts an ACTION_VIEW intent for it instead.
        follow(viewer, "http://127.0.0.1:8093/topic.php?t=3", false);
        assertEquals("http://127.0.0.1:8093/topic.php?t=3", loadedUrl(viewer));

        follow(viewer, "https://elsewhere.example/", false);
        assertEquals("http://127.0.0.1:8093/topic.php?t=3", loadedUrl(viewer));
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://elsewhere.example/", started.getDataString());
    }
}
