/*
 * Finds the app's launcher activity through the package manager's launch intent instead of naming
 * a class, and starts it with that intent. Background work is allowed to finish before anything is
 * read. It then prints the title, subtitle, last loaded URL, drawer items, banner state and saved
 * icon. Finally it draws the window into a bitmap and writes a PNG. There are no assertions, so
 * the run fails only if a step throws, including the cast to WebViewer.
 */
package com.pelvivia.fiendcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): plays Android's part. It opens the app's launcher activity as the
 * launcher would, lets its background work finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumLauncher {
    @Test
    public void launch() throws Exception {
        ForumApp app = (ForumApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launcher class named by the manifest is not an Activity, so
        // that problem surfaces here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // Waiting here means values stored by background work, such as serverIcon, are printed in
        // their final state.
        ViewerTesting.finishBackgroundWork();

        WebViewer viewer = (WebViewer) screen;
        System.out.println("Title:      " + viewer.getSupportActionBar().getTitle());
        System.out.println("Subtitle:   " + viewer.getSupportActionBar().getSubtitle());
        System.out.println("Loaded URL: " + shadowOf((WebView) viewer.findViewById(R.id.web_viewer_webview)).getLastLoadedUrl());
        System.out.println("Drawer:     " + String.join(" | ", ViewerTesting.drawer(viewer)));
        View ads = viewer.findViewById(R.id.adContainer);
        // The banner counts as shown only when its container is visible and holds at least one
        // child.
        System.out.println("Ad banner:  " + (ads.getVisibility() == View.VISIBLE && ((ViewGroup) ads).getChildCount() > 0 ? "shown" : "hidden"));
        System.out.println("Icon saved: " + app.getSession().getServer().serverIcon);

        View decor = viewer.getWindow().getDecorView();
        // Native graphics mode gives real drawing, so the bitmap has pixels, and the decor view
        // already has a size after setup() laid it out. PNG is lossless, so the quality argument
        // 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and opening the stream throws
        // if no target directory exists there.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
