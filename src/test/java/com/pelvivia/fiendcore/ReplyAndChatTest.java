/*
 * Drives the forum screen through its quick-reply box and its chat drawer, and checks what reaches
 * a local TestForum and what the WebViews load. Each reply test starts a TestForum first, which
 * points the app's saved server at it. It then opens the screen, feeds it page values through
 * page(...) as the forum's script would, and waits with finishBackgroundWork before reading what
 * the server recorded. The chat tests instead set the saved server's chat id and clear the toolbar
 * so the chat entry is the first menu item. They then drive the chat WebView's client and script
 * interface directly.
 */
package com.pelvivia.fiendcore;

import static com.pelvivia.fiendcore.ViewerTesting.account;
import static com.pelvivia.fiendcore.ViewerTesting.finishBackgroundWork;
import static com.pelvivia.fiendcore.ViewerTesting.follow;
import static com.pelvivia.fiendcore.ViewerTesting.menu;
import static com.pelvivia.fiendcore.ViewerTesting.open;
import static com.pelvivia.fiendcore.ViewerTesting.page;
import static com.pelvivia.fiendcore.ViewerTesting.script;
import static com.pelvivia.fiendcore.ViewerTesting.server;
import static com.pelvivia.fiendcore.ViewerTesting.signIn;
import static com.pelvivia.fiendcore.ViewerTesting.slideDrawers;
import static com.pelvivia.fiendcore.ViewerTesting.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Quick reply to the forum and the chat drawer. */
@RunWith(RobolectricTestRunner.class)
public class ReplyAndChatTest {
    /**
     * Feeds the page's four quick-reply values, types the message and taps send. The subject,
     * parent and type given here reappear in the posted body; for example, subject "Re: Welcome"
     * is sent as subject=Re%3A+Welcome. It returns the reply field so callers can check whether it
     * was cleared or kept.
     */
    private static EditText replyWith(WebViewer viewer, String message) throws Exception {
        page(viewer, "getPageMeta", "fvc-show-quick-reply", "true");
        page(viewer, "getPageMeta", "fvc-quick-reply-subject", "Re: Welcome");
        page(viewer, "getPageMeta", "fvc-quick-reply-parent", "12");
        page(viewer, "getPageMeta", "fvc-quick-reply-type", "post");
        EditText reply = viewer.findViewById(R.id.posts_quick_reply);
        reply.setText(message);
        viewer.findViewById(R.id.posts_quick_reply_submit).performClick();
        // Drains the AsyncTask serial executor and the main looper, so any post the click started,
        // and its result, has finished before the caller reads the forum's fields or the reply
        // field.
        finishBackgroundWork();
        return reply;
    }

    @Test
    public void quickReplyIsPostedAndThePageReloads() throws Exception {
        // The forum answers favicon.ico with 404 and the reply with 200, so this is the success
        // path.
        try (ViewerTesting.TestForum forum = new ViewerTesting.TestForum(404, 200)) {
            server().serverTagline = "[*APEFORUMS*]";
            WebViewer viewer = open();
            page(viewer, "getPageMeta", "fvc-api-cred-a", "ca");
            page(viewer, "getPageMeta", "fvc-api-cred-b", "cb");
            EditText reply = replyWith(viewer, "a & b = c");

            // Form encoding turns spaces into +, & into %26, = into %3D and : into %3A, so "a & b
            // = c" becomes a+%26+b+%3D+c. Because the whole string is compared, the field order
            // ic, parent, subject, type, content is fixed too.
            assertEquals("ic=1&parent=12&subject=Re%3A+Welcome&type=post&content=a+%26+b+%3D+c", forum.postedBody);
            // The two values the page gave earlier come back as the request's Cookie header,
            // joined by "; ".
            assertEquals("aaa-sida=ca; aaa-sidb=cb", forum.postedCookie);
            // On success the field is emptied and usable again, and the forum page reloads exactly
            // once.
            assertEquals("", reply.getText().toString());
            assertTrue(reply.isEnabled());
            assertEquals(1, shadowOf(webView(viewer)).getReloadInvocations());
        }
    }

    @Test
    public void replyGoesToTheForumAfterItsIndexRedirects() throws Exception {
        try (ViewerTesting.TestForum forum = new ViewerTesting.TestForum(404, 200)) {
            WebViewer viewer = open();
            // A redirect, with no gesture, within the forum's own address; the reply must still
            // reach submitcreate.php on it afterwards.
            follow(viewer, forum.address() + "/login.php?next=index", true);
            replyWith(viewer, "hello");
            assertEquals("ic=1&parent=12&subject=Re%3A+Welcome&type=post&content=hello", forum.postedBody);
        }
    }

    @Test
    public void failedReplyKeepsTheText() throws Exception {
        // A 500 from submitcreate.php makes the post fail.
        try (ViewerTesting.TestForum forum = new ViewerTesting.TestForum(404, 500)) {
            WebViewer viewer = open();
            EditText reply = replyWith(viewer, "kept");
            // No credentials were given here, so a null Cookie means no Cookie header was
            // recorded.
            assertNull(forum.postedCookie);
            // After a failure the text, the field and the send button stay as the user left them,
            // and the page is not reloaded.
            assertEquals("kept", reply.getText().toString());
            assertTrue(reply.isEnabled() && viewer.findViewById(R.id.posts_quick_reply_submit).isEnabled());
            assertEquals(0, shadowOf(webView(viewer)).getReloadInvocations());
        }
    }

    @Test
    public void blankOrIncompleteReplySendsNothing() throws Exception {
        try (ViewerTesting.TestForum forum = new ViewerTesting.TestForum(404, 200)) {
            WebViewer viewer = open();
            // Only parent and type are set, with no subject and no show flag, so this first tap
            // must post nothing.
            page(viewer, "getPageMeta", "fvc-quick-reply-parent", "12");
            page(viewer, "getPageMeta", "fvc-quick-reply-type", "post");
            EditText reply = viewer.findViewById(R.id.posts_quick_reply);
            reply.setText("no subject");
            viewer.findViewById(R.id.posts_quick_reply_submit).performClick();
            finishBackgroundWork();

            // Now every value is set but the message is only whitespace; that too must send
            // nothing, and postedBody stays null across both tries.
            replyWith(viewer, "   ");
            assertTrue(reply.isEnabled());
            assertNull(forum.postedBody);
        }
    }

    @Test
    public void chatButtonOpensTheChannelInTheChatDrawer() throws Exception {
        // Set before open() so the screen has the chat id when it starts; it shows up as
        // channel=lobby in the chat address.
        server().ffChatId = "lobby";
        WebViewer viewer = open();
        // Clears the page's toolbar items so that item 0 of the menu is the chat entry this test
        // taps.
        page(viewer, "addToolbarItem", "CLEARTOOLBAR", "0", "0", false);
        MenuItem chat = menu(viewer).getItem(0);
        List<View> opened = new ArrayList<>();
        ((DrawerLayout) viewer.findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawer, float offset) {
                opened.add(drawer);
            }
        });
        // Tapping chat loads the channel and opens its drawer; slideDrawers then lets the drawer's
        // slide run.
        viewer.onOptionsItemSelected(chat);
        slideDrawers(viewer);

        WebView wvChat = viewer.findViewById(R.id.wvChat);
        String chatUrl = "https://chat.sample-studio.example?embed=1&channel=lobby";
        assertEquals(chatUrl, shadowOf(wvChat).getLastLoadedUrl());
        // The loaded address is also saved under chat_url in forum_prefs.
        assertEquals(chatUrl, viewer.getSharedPreferences("forum_prefs", Context.MODE_PRIVATE).getString("chat_url", null));
        assertEquals(List.of(wvChat), opened);

        // Once the user has moved within chat, a second tap must not send them back to the channel
        // start, so the last loaded address stays room/2.
        wvChat.loadUrl("https://chat.sample-studio.example/room/2");
        viewer.onOptionsItemSelected(chat);
        assertEquals("https://chat.sample-studio.example/room/2", shadowOf(wvChat).getLastLoadedUrl());
    }

    @Test
    public void chatKeepsItsOwnLinksAndHandsTheAccountOver() throws Exception {
        server().ffChatId = "lobby";
        server().serverTagline = "[*APEFORUMS*]";
        WebViewer viewer = open();
        page(viewer, "addToolbarItem", "CLEARTOOLBAR", "0", "0", false);
        viewer.onOptionsItemSelected(menu(viewer).getItem(0));
        WebView wvChat = viewer.findViewById(R.id.wvChat);

        // A link on the chat host stays in the chat WebView.
        shadowOf(wvChat).getWebViewClient().shouldOverrideUrlLoading(wvChat, "https://chat.sample-studio.example/room/3");
        assertEquals("https://chat.sample-studio.example/room/3", shadowOf(wvChat).getLastLoadedUrl());
        // Both addresses must leave the app as ACTION_VIEW intents. The second has the chat host
        // only as the start of a longer host, so the check must compare whole hosts, not string
        // starts.
        for (String outside : new String[]{"https://elsewhere.example/", "https://chat.sample-studio.example.elsewhere.example/"}) {
            shadowOf(wvChat).getWebViewClient().shouldOverrideUrlLoading(wvChat, outside);
            // getNextStartedActivity takes the intent off the application's queue, so each loop
            // pass sees only the one its own link started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }

        // Before sign-in, a credential request gets no javascript: call back.
        script(wvChat, "Android", "postMessage", "xfercred", "");
        assertFalse(shadowOf(wvChat).getLastLoadedUrl().startsWith("javascript:"));

        signIn(viewer, "fiend");
        // After signing in through the drawer, the same request loads javascript:androidCredXfer
        // with the account's first session id as its first argument.
        script(wvChat, "Android", "postMessage", "xfercred", "");
        assertTrue(shadowOf(wvChat).getLastLoadedUrl().startsWith("javascript:androidCredXfer('" + account(viewer).getSidA() + "','"));
    }
}
