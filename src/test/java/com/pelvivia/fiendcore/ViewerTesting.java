/*
 * Helpers shared by the screen tests: they reach the app's session server, open the WebViewer
 * activity, and act where a user, the forum page or the network would. Page calls go through
 * reflection on the JavaScript interface object held by the Robolectric WebView shadow. Every
 * helper that can queue main-thread work idles the main looper before returning, so the caller
 * sees its effects at once. TestForum is a real HTTP server on a free local port; it writes its
 * address into server() when built, so it must be created before open(). It records the last reply
 * posted to it for the test thread to read.
 */
package com.pelvivia.fiendcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ape.apps.library.ApeAppsAccountHelper;
import com.ape.apps.library.NavbarFragment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** What the tests share: the app's saved server, the screen, its drawer and the page's part. */
class ViewerTesting {
    static Server server() {
        // The saved server lives in the app's session; fields set on it, such as serverAddress by
        // TestForum, are what the screen reads.
        return ((ForumApp) RuntimeEnvironment.getApplication()).getSession().getServer();
    }

    static WebViewer open() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // tests can use its views right away.
        return Robolectric.buildActivity(WebViewer.class).setup().get();
    }

    static WebView webView(WebViewer viewer) {
        return viewer.findViewById(R.id.web_viewer_webview);
    }

    static String loadedUrl(WebViewer viewer) {
        return shadowOf(webView(viewer)).getLastLoadedUrl();
    }

    /** Follows a link, or a redirect that the server answered, in the forum's WebView. */
    static void follow(WebViewer viewer, String url, boolean redirect) {
        // hasGesture is the reverse of redirect: a redirect looks like a hop the server made, and
        // a plain follow looks like a user's tap. The request is always for the main frame, with
        // GET and no headers.
        shadowOf(webView(viewer)).getWebViewClient().shouldOverrideUrlLoading(webView(viewer), new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return redirect;
            }

            public boolean hasGesture() {
                return !redirect;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        });
    }

    /** Calls the page's interface object that WebViewer registered, as the page's script would. */
    static void page(WebViewer viewer, String method, Object... args) throws Exception {
        script(webView(viewer), "ForumViewerCoreInterface", method, args);
    }

    /** Calls the interface object registered on a WebView under that name, as its page's script would. */
    static void script(WebView webView, String name, String method, Object... args) throws Exception {
        // Every public method with this name is invoked with args, overloads included; a name that
        // matches nothing calls nothing and raises no error. Reflection unboxes wrapped values, so
        // passing false reaches a boolean parameter.
        Object pageInterface = shadowOf(webView).getJavascriptInterface(name);
        for (Method m : pageInterface.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(pageInterface, args);
            }
        }
        // Runs what the call posted to the main thread, such as view changes, before the test
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Menu menu(WebViewer viewer) {
        return ((Toolbar) viewer.findViewById(R.id.toolbarMainWV)).getMenu();
    }

    static ApeAppsAccountHelper account(WebViewer viewer) {
        // The account helper belongs to the drawer fragment, so sign-in state set through signIn
        // is read from here.
        return ((NavbarFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.navbarFragment)).getApeAppsAccountHelper();
    }

    /** A WebView has no size under Robolectric: lets the drawers' slide run for a frame, then settle. */
    static void slideDrawers(WebViewer viewer) {
        // Advancing the paused main looper's clock by a second runs the frames queued for the
        // drawer's slide. computeScroll then steps the drawer's scroller once more, and the last
        // idle runs what that step posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((DrawerLayout) viewer.findViewById(R.id.drawer_layout)).computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
    static void finishBackgroundWork() throws Exception {
        // SERIAL_EXECUTOR runs one task at a time in the order given, so this empty task completes
        // only after every task queued before it. Tasks started on another executor are not waited
        // for. get throws TimeoutException after 20 seconds, failing the test rather than hanging;
        // the idle then runs the results those tasks posted to the main thread.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<TextView> texts(View view) {
        // Collects TextViews depth first in child order, EditText and Button included, and does
        // not look inside a TextView. A view of any other kind, or null, gives an empty list.
        List<TextView> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> drawer(WebViewer viewer) {
        // The text of each drawer row, top to bottom, used in chooseInDrawer's failure message.
        List<String> items = new ArrayList<>();
        for (TextView text : texts(viewer.findViewById(R.id.navbarFragment))) {
            items.add(text.getText().toString());
        }
        return items;
    }

    static void chooseInDrawer(WebViewer viewer, String item) {
        // Clicks the first TextView whose text equals item exactly, then idles so the click's
        // effects land; with no match it fails, listing what the drawer shows.
        for (TextView text : texts(viewer.findViewById(R.id.navbarFragment))) {
            if (text.getText().toString().equals(item)) {
                text.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + item + " in " + drawer(viewer));
    }

    /** Signs in through the drawer's account row under the given user name. */
    static void signIn(WebViewer viewer, String username) {
        chooseInDrawer(viewer, "Sign in");
        // Takes the latest dialog to be the one the Sign in row opened; every text field in it
        // gets the user name before the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (TextView text : texts(dialog.getWindow().getDecorView())) {
            if (text instanceof EditText) {
                text.setText(username);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A forum on 127.0.0.1: answers favicon.ico and submitcreate.php with the given status, keeps what was posted. */
    static class TestForum implements AutoCloseable {
        HttpServer http;
        /**
         * Written on the server's handler thread and read by the test thread, hence volatile. Both
         * stay null until submitcreate.php is called, and each call replaces them.
         */
        volatile String postedBody;
        volatile String postedCookie;

        TestForum(int faviconStatus, int replyStatus) throws IOException {
            // Port 0 lets the system pick a free port, which address() reads back; a backlog of 0
            // uses the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/favicon.ico", exchange -> answer(exchange, faviconStatus));
            http.createContext("/submitcreate.php", exchange -> {
                // The body is read whole before the answer is sent, so it is complete when the
                // client sees the status.
                postedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                postedCookie = exchange.getRequestHeaders().getFirst("Cookie");
                answer(exchange, replyStatus);
            });
            http.start();
            // Points the app's saved server at this forum, which is why a TestForum is built
            // before open().
            server().serverAddress = address();
        }

        String address() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        private static void answer(HttpExchange exchange, int status) throws IOException {
            // The length 2 matches the two bytes written below; closing the stream ends the
            // exchange.
            exchange.sendResponseHeaders(status, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("7\n".getBytes(StandardCharsets.UTF_8));
            }
        }

        public void close() {
            // Stops at once without waiting for open exchanges; the tests' try-with-resources
            // calls this, so each test frees its port.
            http.stop(0);
        }
    }
}
