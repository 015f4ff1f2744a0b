/*
 * Calls the WebChromeClient that the viewer installed on its WebView, as the WebView itself would.
 * It then checks what comes back to the page through ValueCallback and PermissionRequest objects.
 * Activity results go through the ShadowActivity. Each test starts a fresh viewer, and the
 * rotation test builds two activities so that saved state crosses from one to the other.
 */
package com.pelvivia.fiendcore;

import static com.pelvivia.fiendcore.ViewerTesting.open;
import static com.pelvivia.fiendcore.ViewerTesting.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Back key, file upload, web permissions and rotation. */
@RunWith(RobolectricTestRunner.class)
public class BackUploadPermissionTest {
    /**
     * Records every value handed back, so a test can check both how many answers a chooser gave
     * and what each one was, including null.
     */
    private static class Picked<T> implements ValueCallback<T> {
        List<T> values = new ArrayList<>();

        public void onReceiveValue(T value) {
            values.add(value);
        }
    }

    /**
     * Reads the client the viewer set on its WebView, so tests can call its callbacks directly.
     */
    private static WebChromeClient chrome(WebViewer viewer) {
        return shadowOf(webView(viewer)).getWebChromeClient();
    }

    @Test
    public void backGoesBackInTheHistoryThenFinishes() {
        WebViewer viewer = open();
        // While history remains, back must call goBack once and leave the activity running. Once
        // the history is empty, the same key finishes the activity.
        shadowOf(webView(viewer)).setCanGoBack(true);
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView(viewer)).getGoBackInvocations());
        assertFalse(viewer.isFinishing());

        shadowOf(webView(viewer)).setCanGoBack(false);
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void pickedImageReachesThePageAndACancelHandsBackNull() {
        WebViewer viewer = open();
        Picked<Uri[]> first = new Picked<>();
        Picked<Uri[]> second = new Picked<>();
        // Opening a second chooser while the first is pending answers the first callback with null
        // before replacing it. That is why first ends up with exactly one value, and it is null.
        chrome(viewer).onShowFileChooser(webView(viewer), first, null);
        chrome(viewer).onShowFileChooser(webView(viewer), second, null);
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));

        // The started activity is a chooser whose EXTRA_INTENT wraps the image content request.
        // The result goes to the pending callback as a one-element Uri array.
        ShadowActivity.IntentForResult chooser = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(WebViewer.INPUT_FILE_REQUEST_CODE, chooser.requestCode);
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());
        shadowOf(viewer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, second.values.get(0));

        Picked<Uri[]> cancelled = new Picked<>();
        chrome(viewer).onShowFileChooser(webView(viewer), cancelled, null);
        // A cancelled result with no data still answers the callback, with null rather than an
        // empty array.
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.values.get(0));
    }

    @Test
    public void cameraIsOfferedWhenOneExistsAndItsPhotoReachesThePage() {
        WebViewer viewer = open();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity that handles ACTION_IMAGE_CAPTURE so the viewer finds a camera to
        // offer, and creates the public Pictures directory beforehand.
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter takesPictures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        takesPictures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(camera, takesPictures);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

        Picked<Uri[]> photo = new Picked<>();
        chrome(viewer).onShowFileChooser(webView(viewer), photo, null);
        ShadowActivity.IntentForResult chooser = shadowOf(viewer).getNextStartedActivityForResult();
        // The camera intent is the first EXTRA_INITIAL_INTENTS entry, and its EXTRA_OUTPUT names
        // the photo's location. With RESULT_OK and no data, the page receives a file: Uri built
        // from that path; for example, output path /p/a.jpg yields file:/p/a.jpg.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(viewer).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("file:" + output.getPath(), photo.values.get(0)[0].toString());
    }

    @Test
    public void legacyFileChoosersHandBackThePickedUriOrNull() throws Exception {
        WebViewer viewer = open();
        // The single-Uri openFileChooser overloads are looked up on the client's concrete class by
        // reflection, because they are not public WebChromeClient methods the test can call
        // directly.
        Method legacy = chrome(viewer).getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        legacy.setAccessible(true);
        Picked<Uri> picked = new Picked<>();
        legacy.invoke(chrome(viewer), picked, "image/*", "");
        ShadowActivity.IntentForResult chooser = shadowOf(viewer).getNextStartedActivityForResult();
        // The three-argument form starts its chooser with request code 165 and hands back a single
        // Uri rather than an array.
        assertEquals(165, chooser.requestCode);
        shadowOf(viewer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/8")));
        assertEquals(Uri.parse("content://media/8"), picked.values.get(0));

        Method any = chrome(viewer).getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
        any.setAccessible(true);
        // The same Picked is reused, so the cancel answer from the two-argument form lands at
        // index 1.
        any.invoke(chrome(viewer), picked, "");
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.values.get(1));
    }

    @Test
    public void webPermissionsOnlyForTheForumsOwnOrigin() {
        WebViewer viewer = open();
        List<String> answers = new ArrayList<>();
        // Three origins are tried: the forum's own, another host, and the same host with one more
        // port digit. A prefix match on the address without its trailing slash would accept the
        // third, so this case pins the check to the full origin. Only the first may be granted.
        for (String origin : new String[]{"http://127.0.0.1:8093/", "https://elsewhere.example/", "http://127.0.0.1:80930/"}) {
            chrome(viewer).onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                public String[] getResources() {
                    return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
                }

                public void grant(String[] resources) {
                    answers.add("granted " + resources[0] + " to " + origin);
                }

                public void deny() {
                    answers.add("denied " + origin);
                }
            });
        }
        // Answers may arrive on the main looper, so it is idled before the list is read. The
        // expected list assumes answers come in request order.
        shadowOf(viewer.getMainLooper()).idle();
        assertEquals(List.of("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + " to http://127.0.0.1:8093/", "denied https://elsewhere.example/", "denied http://127.0.0.1:80930/"), answers);
    }

    @Test
    public void rotationKeepsThePage() {
        // Built directly rather than through open(), so its state can be saved into a Bundle, the
        // activity destroyed, and a second instance started from that Bundle.
        ActivityController<WebViewer> before = Robolectric.buildActivity(WebViewer.class).setup();
        shadowOf(webView(before.get())).pushEntryToHistory("http://127.0.0.1:8093/");
        shadowOf(webView(before.get())).pushEntryToHistory("http://127.0.0.1:8093/topic.php?t=3");
        Bundle state = new Bundle();
        before.saveInstanceState(state).pause().stop().destroy();

        WebView after = webView(Robolectric.buildActivity(WebViewer.class).setup(state).get());
        // The restored WebView must show the last history entry and still be able to go back to
        // the earlier one.
        assertEquals("http://127.0.0.1:8093/topic.php?t=3", after.copyBackForwardList().getCurrentItem().getUrl());
        assertTrue(after.canGoBack());
    }
}
