/*
 * Runs the action bar home button and each navigation drawer command on a viewer. It checks the
 * intents started, the values saved through Session, the URLs loaded and the toasts shown. Tests
 * that need an account set the tagline marker before open(), because the viewer reads it as it
 * starts. Premium checks reach the billing helper through reflection on a private field and report
 * a purchase directly.
 */
package com.pelvivia.fiendcore;

import static com.pelvivia.fiendcore.ViewerTesting.account;
import static com.pelvivia.fiendcore.ViewerTesting.chooseInDrawer;
import static com.pelvivia.fiendcore.ViewerTesting.drawer;
import static com.pelvivia.fiendcore.ViewerTesting.loadedUrl;
import static com.pelvivia.fiendcore.ViewerTesting.open;
import static com.pelvivia.fiendcore.ViewerTesting.page;
import static com.pelvivia.fiendcore.ViewerTesting.server;
import static com.pelvivia.fiendcore.ViewerTesting.signIn;
import static com.pelvivia.fiendcore.ViewerTesting.slideDrawers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.pelvivia.apeappsbillinglibrary.PremiumHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Drawer commands, theme colour, account sign-in and premium. */
@RunWith(RobolectricTestRunner.class)
public class DrawerCommandsTest {
    /**
     * Reads from the application's shadow so that intents started from any context are caught.
     * Each call consumes one intent and returns null when none is left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Opening and closing the drawer animates, so slideDrawers runs before asking whether the
     * navbar drawer is open.
     */
    private static boolean navbarOpenAfterSlide(WebViewer viewer) {
        slideDrawers(viewer);
        return ((DrawerLayout) viewer.findViewById(R.id.drawer_layout)).isDrawerOpen(viewer.findViewById(R.id.navbarFragment));
    }

    @Test
    public void homeButtonAndDrawerCommands() {
        WebViewer viewer = open();
        // The home button toggles the drawer: the first press opens it and the second closes it.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(navbarOpenAfterSlide(viewer));
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertFalse(navbarOpenAfterSlide(viewer));

        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(navbarOpenAfterSlide(viewer));
        // Choosing a command closes the drawer and writes an event line to the log. Share then
        // starts an ACTION_SEND intent whose text is the app's store page.
        chooseInDrawer(viewer, "Share");
        assertFalse(navbarOpenAfterSlide(viewer));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("event: Menu Option / Selected / Share")));
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelvivia.fiendcore", share.getStringExtra(Intent.EXTRA_TEXT));

        // Fanmail opens a composer on an empty mailto: target. Donate views the donation page,
        // while Sponsor starts no activity, so started() returns null.
        chooseInDrawer(viewer, "Fanmail");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());

        chooseInDrawer(viewer, "Donate");
        assertEquals("http://www.sample-studio.example/donation/", started().getDataString());

        chooseInDrawer(viewer, "Sponsor");
        assertNull(started());

        chooseInDrawer(viewer, "Close Forum");
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void chosenThemeColourIsSavedAndTheScreenStartsAgain() {
        WebViewer viewer = open();
        chooseInDrawer(viewer, "Theme Color");
        // The colour picker is a DialogFragment tagged "dialog" whose root holds one child per
        // swatch; index 4 is the fifth swatch. Clicking it saves that swatch's content description
        // as serverColor, which a new Session can read. It then finishes the activity and starts
        // WebViewer again.
        DialogFragment picker = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("dialog");
        ViewGroup swatches = (ViewGroup) picker.getView();
        View teal = swatches.getChildAt(4);
        teal.performClick();

        assertEquals(teal.getContentDescription(), new Session(viewer).getServer().serverColor);
        assertTrue(viewer.isFinishing());
        assertEquals(WebViewer.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void signingInAndOutOfAnApeForum() throws Exception {
        // The tagline marker makes the viewer offer an account, so sign-in works without any page
        // meta.
        server().serverTagline = "[*APEFORUMS*]";
        WebViewer viewer = open();
        signIn(viewer, "fiend");
        // After sign-in, the page receives the account's credential JSON and '0' through
        // fvcOnLoginCredentials, and the user name is saved. The avatar address is derived from
        // the user name, so user fiend gives an address ending in u=fiend.
        assertEquals("javascript:fvcOnLoginCredentials('" + account(viewer).getLoginCredentialsDataJson() + "','0');", loadedUrl(viewer));
        assertEquals("fiend", new Session(viewer).getServer().serverUserName);
        assertEquals("https://accounts.sample-studio.example/getavatar.php?u=fiend", server().serverAvatar);

        // The sign-out item is labelled with the user name. Choosing it loads signout.php on the
        // forum and resets both name and avatar to "0".
        chooseInDrawer(viewer, "Sign out fiend");
        assertEquals("http://127.0.0.1:8093/signout.php", loadedUrl(viewer));
        assertEquals("0", server().serverUserName);
        assertEquals("0", server().serverAvatar);
    }

    @Test
    public void credentialsStayOffOtherHostsAndOtherForumKindsShowNoAccount() throws Exception {
        WebViewer viewer = open();
        // Without the marker no Sign in item exists; the page meta fvc-is-ape-forums then enables
        // the account. Once the WebView is on another host, signing in still records the user name
        // but sends no credentials, so the last loaded URL stays that other page.
        assertFalse(drawer(viewer).contains("Sign in"));
        page(viewer, "getPageMeta", "fvc-is-ape-forums", "true");
        ViewerTesting.webView(viewer).loadUrl("https://elsewhere.example/");
        signIn(viewer, "fiend");
        assertEquals("https://elsewhere.example/", loadedUrl(viewer));
        assertEquals("fiend", server().serverUserName);
    }

    @Test
    public void removeAdsAnswersUnpaidUntilAPurchaseIsReported() throws Exception {
        server().serverTagline = "[*APEFORUMS*]";
        WebViewer viewer = open();
        signIn(viewer, "fiend");
        // Before any purchase, Remove Ads only shows a toast that purchases are unavailable, and
        // an upgrade is still reported as available.
        chooseInDrawer(viewer, "Remove Ads");
        assertEquals("Purchases are not available here.", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.checkIfUpgradeAvailable());

        // Reflection reads the private field ph as a PremiumHelper. Reporting a purchase through
        // it thanks the user, empties and hides the ad container, marks the account premium and
        // ends the upgrade offer.
        Field billing = WebViewer.class.getDeclaredField("ph");
        billing.setAccessible(true);
        ((PremiumHelper) billing.get(viewer)).reportPurchase("PayPal");
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        ViewGroup ads = viewer.findViewById(R.id.adContainer);
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());
        assertTrue(account(viewer).getIsAccountPremium());
        assertFalse(viewer.checkIfUpgradeAvailable());
    }

    @Test
    public void noUpgradeOfferedWhereTheStoreSellsNone() {
        WebViewer viewer = open();
        // The offer is false for both given installer package names and true when no installer is
        // recorded. It turns false again once the account gets alertGplayPremiumUpgrade(true).
        viewer.getPackageManager().setInstallerPackageName(viewer.getPackageName(), "com.android.vending");
        assertFalse(viewer.checkIfUpgradeAvailable());
        viewer.getPackageManager().setInstallerPackageName(viewer.getPackageName(), "com.amazon.venezia");
        assertFalse(viewer.checkIfUpgradeAvailable());
        viewer.getPackageManager().setInstallerPackageName(viewer.getPackageName(), null);
        assertTrue(viewer.checkIfUpgradeAvailable());
        account(viewer).alertGplayPremiumUpgrade(true);
        assertFalse(viewer.checkIfUpgradeAvailable());
    }
}
