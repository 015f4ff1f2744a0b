/*
 * Hosts one forum site in a WebView inside a themed activity that also has a navigation drawer, a
 * chat drawer, an ad banner and an options menu the page can fill. onCreate reads the current
 * server record from the application session. From it, onCreate derives the start page and theme
 * colour, wires the drawer, ads and premium helper, configures the WebView and loads the start
 * page. While the user browses, HelloWebViewClient keeps navigation on the forum's host. After
 * each page it injects scripts that report the favicon and theme colour back through
 * ApeForumsInterface. Page scripts can also call ApeForumsInterface to add toolbar and drawer
 * items, set pagination and quick-reply state, and hand over credentials. Values found this way
 * are written to the shared server record and saved with updateServer, so later launches skip the
 * lookups, while quick replies are posted off the main thread by DataSender.
 */
package com.pelvivia.fiendcore;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ape.apps.library.AnalyticsHelper;
import com.ape.apps.library.ApeAppsPromotion;
import com.ape.apps.library.ApeMarketStatLogger;
import com.ape.apps.library.BannerAdHelper;
import com.ape.apps.library.ColorPickerDialogFragment;
import com.ape.apps.library.ConsentHelper;
import com.ape.apps.library.FanmailHelper;
import com.ape.apps.library.IconSetter;
import com.ape.apps.library.NavbarFragment;
import com.ape.apps.library.NavbarItem;
import com.ape.apps.library.ThemeSetter;
import com.pelvivia.apeappsbillinglibrary.PremiumHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WebViewer extends AppCompatActivity {
    private ApeMarketStatLogger amsl;
    private AnalyticsHelper ah;
    private DisplayMetrics displayMetrics;
    /**
     * Starts at the high-density constant and is replaced with the real densityDpi in onCreate;
     * dpToPx divides it by the default density, so a 480 dpi screen gives a factor of 3.
     */
    private float currentDPI = DisplayMetrics.DENSITY_HIGH;
	private RelativeLayout adLayout;
    /**
     * The forum view; every page, redirect, injected script and pagination load goes through it.
     */
    private WebView wvMain;
    /**
     * The chat view inside the drawer; it is configured lazily by loadChat and stays on a
     * placeholder until then.
     */
    private WebView wvChat;
    /**
     * Pagination targets reported by the page through getPageMeta; the four buttons wired in
     * linkLayouts load them, and a null value makes its button do nothing.
     */
    private String firstPageUrl = null;
    private String previousPageUrl = null;
    private String nextPageUrl = null;
    private String lastPageUrl = null;
    /**
     * Filled from the page's fvc-api-cred-a and fvc-api-cred-b keys and sent as cookies by
     * DataSender.
     */
    private String apiCredentialA = null;
    private String apiCredentialB = null;
    /**
     * Channel for the external chat: taken from the server's ffChatId unless that is "0", or set
     * later by the page, and read by resetToolbar and the loaddefchat toolbar action.
     */
    private String useApeChatChannel = null;
    /**
     * Page-defined options menu entries; every change is followed by invalidateOptionsMenu so that
     * onCreateOptionsMenu rebuilds the menu from this list.
     */
    private ArrayList<WacToolbarItem> toolbarItems = new ArrayList<>();
    
    //forum back-end
    private String apeStandalonePageId = "0";
    /**
     * Starts as the server address, but a redirect seen while atIndex is true rewrites it to the
     * redirect target's directory, so it follows where the forum actually answers.
     */
    private String baseURL = null;
    /**
     * Set from the tagline marker in onCreate or later by page meta keys; it switches account UI,
     * credential passing, cookie sending and which default drawer items appear.
     */
    private boolean isApeForums = false;
    
    /**
     * True until the first page finishes, and again whenever an index page finishes; it gates the
     * baseURL rewrite on redirects and the title handling in onPageFinished.
     */
    private boolean atIndex = true;
    private String currentURL = null;
    private String siteTitle = null;
    private ForumApp application;
    /**
     * Theme colour as "#rrggbb"; onCreate replaces "0" or any value not seven characters long with
     * the default colour.
     */
    private String background;
    private Toolbar tBar;
    private PremiumHelper ph;
    private BannerAdHelper bah;
    private ConsentHelper consentHelper;
    /**
     * Start URL loaded in onCreate, and the reference used by onPageFinished to decide whether a
     * page is the index.
     */
    private String pageIndex = "";
    /**
     * Drawer header image taken from the server's chatThread field; values of three characters or
     * less fall back to the bundled sidebar drawable.
     */
    private String manifestBanner = null;
    private ApeAppsPromotion aap;
	private NavbarFragment navbarFragment;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ActionBar actionBar;

    //file uploaders
    private final static int FILECHOOSER_RESULTCODE = 165;
    /**
     * Pending single-file callback from the openFileChooser overloads; it is delivered and cleared
     * when a FILECHOOSER_RESULTCODE result arrives, while INPUT_FILE_REQUEST_CODE routes results
     * for onShowFileChooser.
     */
    private ValueCallback<Uri> mUploadMessage;

    public final static int INPUT_FILE_REQUEST_CODE = 166;
    /**
     * Camera target as a "file:" URI string, used as the result when the camera returns RESULT_OK
     * without data.
     */
    private String mCameraPhotoPath;
    /**
     * Pending multi-file callback from onShowFileChooser, answered once in onActivityResult and
     * then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Order matters here: the theme is applied before super.onCreate and setContentView so it
     * takes effect, the premium helper exists before getIsPremium decides on ads, and the WebView
     * is fully configured before the start page loads. Server fields read here use "0" to mean
     * unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        application = (ForumApp) getApplication();
        aap = application.getApeAppsPromotion();
        amsl = application.getApeMarketStatLogger();
        consentHelper = new ConsentHelper(this);
        bah = new BannerAdHelper(this, aap.getPlatform(), getString(R.string.ape_market_id), getString(R.string.admob_app), getString(R.string.admob_id), false, consentHelper);

        //URL stuff.
        baseURL = application.getSession().getServer().serverAddress;
        pageIndex = baseURL;

        background = application.getSession().getServer().serverColor;
        // Only a seven-character value such as "#3f51b5" is kept; "0" or "blue" falls back to
        // default_color.
        if (background.contentEquals("0") || background.trim().length() != 7) {
            background = getString(R.string.default_color);
        }

        // A ffChatId of "0" leaves the chat channel null, so resetToolbar adds no chat button
        // unless the page sets a channel later.
        if (!application.getSession().getServer().ffChatId.contentEquals("0")) {
            useApeChatChannel = application.getSession().getServer().ffChatId;
        }

        //standalone page and banner
        if (!application.getSession().getServer().chatForum.contentEquals("0")) {
            apeStandalonePageId = application.getSession().getServer().chatForum;
        }

        if (!application.getSession().getServer().chatThread.contentEquals("0")) {
            manifestBanner = application.getSession().getServer().chatThread;
        }
        //////////////////

        ThemeSetter.setThemeNoTitlebar(this, background);

        //get screen density information
        displayMetrics = this.getResources().getDisplayMetrics();
        // Captured here so dpToPx, used when sizing toolbar icons, scales by the real screen
        // density.
        currentDPI = displayMetrics.densityDpi;

        // The tagline marker flags an Ape forum at start-up; the page can also switch this on
        // later through getPageMeta.
        if (application.getSession().getServer().serverTagline.contentEquals("[*APEFORUMS*]")) {
            isApeForums = true;
        }

        // On Ape forums with a standalone page id the start page becomes that page, e.g. id 12
        // gives baseURL + "/viewpage.php?p=12"; addMenuItem later points links to the forum root
        // there too.
        if (isApeForums && !apeStandalonePageId.contentEquals("0") && apeStandalonePageId.trim().length() > 0) {
            pageIndex = baseURL + "/viewpage.php?p=" + apeStandalonePageId;
        }
        
        // Runs only after ThemeSetter has picked the theme, which has to be in place before the
        // window is created.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_viewer);


        //add in action bar
        tBar = findViewById(R.id.toolbarMainWV);
        setSupportActionBar(tBar);

        ThemeSetter.setActionBar(WebViewer.this, background);
        ThemeSetter.setNavAndStatusBar(WebViewer.this, background);

        // Created here because getIsPremium and checkIfUpgradeAvailable, both called further down,
        // consult ph.
        gooseUpPremiumHelper();

        actionBar = getSupportActionBar();
        actionBar.setSubtitle(baseURL);
        // A server name of "0" leaves the title to be filled from the index page's title in
        // onPageFinished.
        if (!application.getSession().getServer().serverName.contentEquals("0")) {
            siteTitle = application.getSession().getServer().serverName;
            actionBar.setTitle(siteTitle);
        }

        ah = application.getAnalyticsHelper();
        ah.trackScreen(getClass().getName(), false);

        adLayout = findViewById(R.id.adContainer);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The navbar fragment may be absent from the layout, so every use of it in this class
        // checks for null.
        navbarFragment = (NavbarFragment) getSupportFragmentManager().findFragmentById(R.id.navbarFragment);
        if (navbarFragment != null) {
            navbarFragment.setNavItemSelected(navItemSelected);
            navbarFragment.initNavbar(false, "0", aap, false, getThemeDark());
            navbarFragment.setAppDescription("Powered by Fiend Core v" + getString(R.string.fiend_core) + " by Sample Studio.");
            if (isApeForums) {
                navbarFragment.setApeAccountVisibility(true);
            } else {
                navbarFragment.setApeAccountVisibility(false);
            }

            // A banner value of three characters or less counts as none, including "0" from an
            // unset field.
            if (manifestBanner == null || manifestBanner.trim().length() <= 3) {
                navbarFragment.setNavbarFeatureImage(R.drawable.sidebar);
            } else {
                navbarFragment.setNavbarFeatureImage(manifestBanner);
            }

            // The upgrade entry appears only when checkIfUpgradeAvailable finds a configured store
            // and the user is not premium.
            navbarFragment.setPremiumVisibility(checkIfUpgradeAvailable());

            // On platform code "3" a premium user also loses the sponsor entry.
            if (getIsPremium() && aap.getPlatform().contentEquals("3")) {
                navbarFragment.setSponsorVisibility(false);
            }

            navbarFragment.getView().setBackgroundColor(Color.parseColor("#ffffff"));

            // Login and logout in the drawer's account panel reach apeAppsLoginStatusChange.
            navbarFragment.setOnApeAppsLoginStatusListener(apeAppsLoginStatusChange);

            // Runs after isApeForums is known, because the Theme Color entry is only added for
            // non-Ape forums.
            addDefaultMenuCommands();
        }

        // The chat view shows a placeholder until loadChat is called from the toolbar.
        wvChat = findViewById(R.id.wvChat);
        //leave it closed on opening app
        wvChat.loadData("load chat from the forum menu", "text/html", "utf-8");

        // Drawer handling exists only on layouts that have a DrawerLayout; rebuilding the options
        // menu on open and close lets onCreateOptionsMenu run again with the current state.
        if (mDrawerLayout != null) {
            //navdrawer toggle stuffs
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                }

                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    invalidateOptionsMenu();
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }

        // Premium users and demo builds get the ad container removed so the WebView fills the
        // space.
        if ((getIsPremium()) || (getString(R.string.demo_mode).contentEquals("Y"))) {
            //get rid of the ad layout container and push the WebView full-screen
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        } else {
            // Other users get a banner blended with the current theme colour.
            bah.showBannerAndBlend(adLayout, background);
        }

        // Needs the inflated layout and tBar set as the action bar, since it wires the quick reply
        // and pagination views and enables the home button.
        linkLayouts();

        wvMain = findViewById(R.id.web_viewer_webview);

        wvMain.setWebViewClient(new HelloWebViewClient());
        wvMain.setFocusable(true);

        // The chat view gets the same agent string in loadChat.
        wvMain.getSettings().setUserAgentString("ForumViewerCore");
        wvMain.getSettings().setJavaScriptEnabled(true);
        wvMain.getSettings().setDatabaseEnabled(true);
        // The database path is the app's own databases folder, the parent of getFilesDir.
        wvMain.getSettings().setDatabasePath(this.getFilesDir().getParentFile().getPath() + "/databases/");
        wvMain.getSettings().setDomStorageEnabled(true);
        wvMain.getSettings().setSavePassword(true);

        wvMain.getSettings().setAllowContentAccess(true);
        wvMain.getSettings().setAllowFileAccess(true);

        // Pages are always fetched fresh, so theme-color and icon lookups see current markup.
        wvMain.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvMain.getSettings().setAppCacheEnabled(false);

        wvMain.getSettings().setAllowFileAccessFromFileURLs(true);
        wvMain.getSettings().setAllowUniversalAccessFromFileURLs(true);
        wvMain.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Page scripts reach ApeForumsInterface as window.ForumViewerCoreInterface, which is the
        // name the scripts injected in onPageFinished call.
        wvMain.addJavascriptInterface(new ApeForumsInterface(), "ForumViewerCoreInterface");
        wvMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Grants double the space needed, e.g. 5 MB needed gives a 10 MB quota.
                quotaUpdater.updateQuota(spaceNeeded * 2);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Database quota likewise doubles the estimate, so an estimate of 2 MB is granted
                // 4 MB.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

            // These overloads carry no @Override; they are only reached by WebView builds that
            // look them up by name, while newer ones call onShowFileChooser. Each stores the
            // callback and opens a chooser whose result returns under FILECHOOSER_RESULTCODE.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // This variant accepts any file type, unlike the image-only overloads around it.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

            }

            // Grants every requested resource only when the requesting origin has the same scheme
            // and authority as baseURL, compared without regard to case; any other origin is
            // denied. The decision is posted to the UI thread.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Log.d(getString(R.string.app_name), "onPermissionRequest");
                runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        Uri forum = Uri.parse(baseURL);
                        if (forum.getAuthority().equalsIgnoreCase(request.getOrigin().getAuthority()) && forum.getScheme().equalsIgnoreCase(request.getOrigin().getScheme())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }

            // Builds a chooser with an image picker and, when possible, a camera option; the
            // answer arrives in onActivityResult under INPUT_FILE_REQUEST_CODE.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null)
                {
                    // An older callback still pending is answered with null first, because WebView
                    // waits for each callback to be completed before it opens another chooser.
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera option is offered only when some activity handles image capture and a
                // target file was created; otherwise takePictureIntent ends up null and only the
                // picker is shown.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try
                    {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    }
                    catch (IOException ex)
                    {
                        // Error occurred while creating the File
                        Log.e(getString(R.string.app_name), "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null)
                    {
                        // The "file:" prefix makes Uri.parse in onActivityResult yield a file URI
                        // again.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    }
                    else
                    {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null)
                {
                    intentArray = new Intent[]{takePictureIntent};
                }
                else
                {
                    intentArray = new Intent[0];
                }

                // The content picker is the chooser's main intent, and the camera intent, if any,
                // is added as an extra choice.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                // Returning true tells WebView this activity owns the callback and will complete
                // it.
                return true;
            }
        });

        wvMain.getSettings().setAllowFileAccessFromFileURLs(true);
        wvMain.getSettings().setAllowUniversalAccessFromFileURLs(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies must be enabled per WebView, which this does
            // for the forum view.
            CookieManager.getInstance().setAcceptThirdPartyCookies(wvMain, true);
        }

        // pageIndex is either the server address or the standalone page worked out above.
        wvMain.loadUrl(pageIndex);

        // Looks for a favicon in the background; it does nothing when the server already has an
        // http icon.
        new checkForumIcon().execute();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onStart() {
    	super.onStart();
    }

    @Override
    public void onStop() {
    	super.onStop();
    }

    /**
     * Stores the WebView's back and forward list in the bundle so that onRestoreInstanceState can
     * rebuild navigation after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        wvMain.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        wvMain.restoreState(savedInstanceState);
    }

    /**
     * Synced after state restoration so the drawer indicator matches whether the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * The premium helper sees every result first, so that billing flows it started get their
     * answers. File chooser results are then routed by request code, and anything else goes to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        if (ph != null) {
            ph.onActivityResult(requestCode, resultCode, i);
        }

        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // A cancelled pick or missing data sends null, which tells the page no file was
            // chosen; clearing the field afterwards lets the next chooser start fresh.
            Uri result = i == null || resultCode != RESULT_OK ? null
                    : i.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        else if (requestCode == INPUT_FILE_REQUEST_CODE) {
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == WebViewer.RESULT_OK) {
                // With RESULT_OK and no data, the camera is taken to have written to
                // mCameraPhotoPath; with data, the picked item's URI string is used. Every other
                // outcome leaves results null.
                if (i == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = i.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // The callback is completed exactly once and then dropped, so a later chooser does not
            // reuse it.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, i);
        }
    }

    private static final String TAG = "WebAppActivity";

    /**
     * Below Android Q, and when night mode is undefined, this returns false; only
     * UI_MODE_NIGHT_YES gives true.
     */
    public boolean getThemeDark() {
        boolean isDark = false;

        // check if android Q and up (dark mode drop)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int nightMode = WebViewer.this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    isDark = false;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    isDark = true;
                    break;
            }
        }
        return isDark;
    }

    /**
     * Creates an empty JPEG in the public Pictures directory, named JPEG_ plus the current time as
     * yyyyMMdd_HHmmss plus the suffix createTempFile adds. An IOException here makes
     * onShowFileChooser drop the camera option.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Does nothing on layouts without a drawer; otherwise closes the navbar drawer if it is open
     * and opens it if it is closed.
     */
    public void toggleNavbar() {
        if (mDrawerLayout == null) {
            return;
        }

        if (mDrawerLayout.isDrawerOpen(navbarFragment.getView())) {
            Log.d(TAG, "Closing Navbar!");
            mDrawerLayout.closeDrawer(navbarFragment.getView());
            Log.d(TAG, "Boosh!");

        } else {
            Log.d(TAG, "Opening Navbar!");
            mDrawerLayout.openDrawer(navbarFragment.getView());
            Log.d(TAG, "Boosh!");
        }
    }

    /**
     * Closes the drawer and logs the choice, then dispatches on the item's tag; each matched tag
     * returns, and a null tag or one matching none of these does nothing.
     */
    private NavbarFragment.onItemSelectedListener navItemSelected = new NavbarFragment.onItemSelectedListener() {
        @Override
        public void onItemSelected(NavbarItem item) {
            //add in analytics tracking
            toggleNavbar();
            ah.trackEvent("Menu Option", "Selected", item.getText(), false);

            if ((item.getTag() != null) && (item.getTag().contentEquals("closeforum"))) {
                finish();
                return;
            }

            if ((item.getTag() != null) && (item.getTag().contentEquals("themecolor"))) {
                ColorPickerDialogFragment themeFrag = new ColorPickerDialogFragment();
                themeFrag.setOnColorSelectedListener(new ColorPickerDialogFragment.onColorSelectedListener() {
                    @Override
                    public void onColorSelected(String colorSelected) {
                        setColor(colorSelected);
                    }
                });
                themeFrag.show(getSupportFragmentManager(), "dialog");
                return;
            }

            if ((item.getTag() != null) && (item.getTag().contentEquals("shareapp"))) {
                String shareText = aap.getShareURL();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                startActivity(sharingIntent);
                return;
            }

            if ((item.getTag() != null) && (item.getTag().contentEquals("fanmail"))) {
                FanmailHelper.PresentFanmail(WebViewer.this, getString(R.string.app_name));
                return;
            }

            if ((item.getTag() != null) && (item.getTag().contentEquals("sponsor"))) {
                return;
            }

            if ((item.getTag() != null) && (item.getTag().contentEquals("premium"))) {
                // A logged-in account's three session ids go to removeAds; otherwise nulls are
                // passed in their place.
                if ((navbarFragment != null) && (navbarFragment.getApeAppsAccountHelper() != null) && (navbarFragment.getApeAppsAccountHelper().getIsAccountLoggedIn())) {
                    navbarFragment.getApeAppsAccountHelper().getSidA();
                    ph.removeAds(getString(R.string.premium_price), aap.getApeMarketId(), navbarFragment.getApeAppsAccountHelper().getSidA(), navbarFragment.getApeAppsAccountHelper().getSidB(), navbarFragment.getApeAppsAccountHelper().getSidC());
                } else {
                    ph.removeAds(getString(R.string.premium_price), aap.getApeMarketId(), null, null, null);
                }
                return;
            }

            if ((item.getTag() != null) && (item.getTag().contentEquals("donation"))) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-studio.example/donation/"));
                startActivity(i);
                return;
            }

            // Items from addMenuItem carry "goto:" plus a URL, so a tag of "goto:" + pageIndex
            // loads pageIndex.
            if ((item.getTag() != null) && (item.getTag().startsWith("goto:"))) {
                String jumpTo = item.getTag().replace("goto:", "");

                wvMain.loadUrl(jumpTo);
                return;
            }
        }
    };

    /**
     * Only Ape forums react. On login the saved credentials are pushed into the page, and the
     * account's username and avatar URL are written to the server record. On logout the forum's
     * signout page is loaded and both fields go back to "0".
     */
    private NavbarFragment.onApeAppsLoginStatusChange apeAppsLoginStatusChange = new NavbarFragment.onApeAppsLoginStatusChange() {
        @Override
        public void onApeAppsLoginStatusChanged(boolean isLoggedIn) {
            if (isApeForums) {
                if ((isLoggedIn) && (navbarFragment != null) && (navbarFragment.getApeAppsAccountHelper() != null)) {
                    sendPageLoginCreds();
                    application.getSession().getServer().serverUserName = navbarFragment.getApeAppsAccountHelper().getAccountUsername();
                    application.getSession().getServer().serverAvatar = "https://accounts.sample-studio.example/getavatar.php?u=" + navbarFragment.getApeAppsAccountHelper().getAccountUsername();
                    application.getSession().updateServer();
                } else {
                    // The signout load is posted to the UI thread, where WebView calls must run.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //log out of page as well
                            wvMain.loadUrl(baseURL + "/signout.php");
                        }
                    });

                    application.getSession().getServer().serverUserName = "0";
                    application.getSession().getServer().serverAvatar = "0";
                    application.getSession().updateServer();
                }
            }
        }
    };

    /**
     * Blocking network check, so it is only called from doInBackground. Redirects are not
     * followed, so only a direct 200 counts: a 301 or 404 returns false, as do malformed URLs and
     * any connection error.
     */
    private boolean checkURL(final String address) {
        URL url;

        try {
            url = new URL(address);
        } catch (MalformedURLException e1) {
            Log.d("Forum Fiend", "Bad URl");
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            Log.d("Forum Fiend", "Return Code: "+responseCode);
            return responseCode == HttpURLConnection.HTTP_OK;
        }
        catch (Exception e) {
            Log.d("Forum Fiend", "Header connection error");
            return false;
        }
    }

    /**
     * Back steps through the WebView history and finishes the activity when there is none; because
     * onPageFinished clears history on the index, Back at the index leaves the forum.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		//Handle the back button		
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			//check to see if you can go back in the history
			if (wvMain.canGoBack()) {
                //go back to the history
                wvMain.goBack();
			} else {
       			//return default back key functionality
                finish();
			}
			return true;
		}

	    return super.onKeyDown(keyCode, event);
	}

    /**
     * Probes for a favicon off the main thread: an icon already containing "http" is kept.
     * Otherwise serverAddress + "/favicon.ico" is tried, and if it answers 200 it is saved in
     * onPostExecute on the UI thread.
     */
    private class checkForumIcon extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            if (application.getSession().getServer().serverIcon.contains("http")) {
                return null;
            }

            String href = application.getSession().getServer().serverAddress + "/favicon.ico";
            if (checkURL(href)) {
                return href;
            }
            return null;
        }

        protected void onPostExecute(String iconUrl) {
            if (iconUrl == null) {
                return;
            }
            //set the icon name
            application.getSession().getServer().serverIcon = iconUrl;
            application.getSession().updateServer();
        }
    }

    /**
     * Keeps navigation inside the forum, tracks redirects of the start page, and runs the per-page
     * title, icon and colour handling.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // While at the index, a redirect moves baseURL to the target's directory: the query
            // and fragment are dropped, then the last path segment, so …/board/index.php?x=1#top
            // becomes …/board.
            if (request.isRedirect()) {
                Log.d("FIEND CORE", "IS REDIRECT");
                String url = request.getUrl().toString();
                Log.d("FIEND CORE", "DIR TO: "+url);

                if (atIndex) {
                    baseURL = url.replaceAll("[?#].*", "").replaceAll("/[^/]*$", "");
                }
            }
            // Hosts other than the forum's open in another app through ACTION_VIEW, and forum URLs
            // are loaded here; returning true in both cases stops WebView's own handling.
            if (!isForumPage(request.getUrl().toString())) {
                //url not in the forum -> start external activity
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true;
            }
            view.loadUrl(request.getUrl().toString());

            return true;
        }

        /**
         * Each finished page updates currentURL and resets atIndex, then the index is detected
         * again. Only pageIndex itself, pageIndex + "/" and pageIndex + "/index." count.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(getString(R.string.app_name), "Page Finished: "+url+" (base is: " + baseURL + ")");
            currentURL = url;
            atIndex = false;

            if ((url.contentEquals(pageIndex)) || (url.contentEquals(pageIndex + "/")) || (url.contentEquals(pageIndex + "/index."))) {
                //at an index page. Set title bars with run
                atIndex = true;
                // Clearing history here makes the index the bottom of the back stack, so Back on
                // it finishes the activity.
                wvMain.clearHistory();
            }

            // At the index, the page title becomes the action bar title and siteTitle, and it is
            // stored as the server name when that is null, "0" or blank. Elsewhere the subtitle
            // ends up showing the page title.
            if (atIndex) {
                Log.d(getString(R.string.app_name), "AT INDEX");
                actionBar.setSubtitle(currentURL);
                actionBar.setTitle(wvMain.getTitle());
                siteTitle = wvMain.getTitle();
                if ((application.getSession().getServer().serverName == null) || (application.getSession().getServer().serverName.contentEquals("0")) || (application.getSession().getServer().serverName.trim().length() == 0)) {
                    application.getSession().getServer().serverName = siteTitle;
                    application.getSession().updateServer();
                }
            } else {
                actionBar.setSubtitle(siteTitle);
                actionBar.setSubtitle(wvMain.getTitle());
            }

            // While the server has no icon ("0"), a script looks for the first link whose rel is
            // exactly "shortcut icon" and hands its href, or "" when none exists, to
            // gotShortcutIcon.
            if (application.getSession().getServer().serverIcon.contentEquals("0")) {
                wvMain.loadUrl("javascript:window.ForumViewerCoreInterface.gotShortcutIcon( (function (){" +
                        "var links = document.getElementsByTagName('link'); \n\n" +
                        "   for (var i=0; i<links.length; i++) { \n" +
                        "      if (links[i].getAttribute(\"rel\") && links[i].getAttribute(\"rel\") == \"shortcut icon\") { \n" +
                        "         return links[i].getAttribute(\"href\"); \n" +
                        "      } \n" +
                        "   } \n\n" +
                        "    return \"\";})() );");
            }

            // Likewise, while the colour is "0", the content of the meta named theme-color goes to
            // gotSiteColor.
            if (application.getSession().getServer().serverColor.contentEquals("0")) {
                wvMain.loadUrl("javascript:window.ForumViewerCoreInterface.gotSiteColor( (function (){" +
                        "var metas = document.getElementsByTagName('meta'); \n\n" +
                        "   for (var i=0; i<metas.length; i++) { \n" +
                        "      if (metas[i].getAttribute(\"name\") && metas[i].getAttribute(\"name\") == \"theme-color\") { \n" +
                        "         return metas[i].getAttribute(\"content\"); \n" +
                        "      } \n" +
                        "   } \n\n" +
                        "    return \"\";})() );");
            } else {
                Log.d(getString(R.string.app_name), "NO NEED TO GET COLOR: " + application.getSession().getServer().serverColor);
            }

            super.onPageFinished(view, url);
        }
    }

    private class ApeForumsInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // process the html as needed by the app
            Log.d("META TAG", "GOT META: " + html);
        }

        @JavascriptInterface
        public void gotShortcutIcon(final String sicon) {
            Log.d("META TAG", "SHORCUT ICON URL: " + sicon);
            // Blank strings, including the "" the injected script returns when no icon link
            // exists, are ignored, so the lookup runs again on later pages.
            if ((sicon != null) && (sicon.trim().length() > 0)) {
                //set the icon name
                application.getSession().getServer().serverIcon = sicon;
                application.getSession().updateServer();
            }
        }

        @JavascriptInterface
        public void gotSiteColor(final String scolor) {
            Log.d("META TAG", "SITE COLOR: " + scolor);
            // Only seven-character colours are used. The colour is saved, becomes background, and
            // is applied to the theme, action bar and system bars on the UI thread.
            if ((scolor != null) && (scolor.trim().length() == 7)) {
                //save the site color
                application.getSession().getServer().serverColor = scolor;
                application.getSession().updateServer();

                //set the theme for the app

                background = scolor;
                runOnUiThread(new Runnable() {
                    public void run() {
                        ThemeSetter.setThemeNoTitlebar(WebViewer.this, scolor);
                        ThemeSetter.setActionBar(WebViewer.this, scolor);
                        ThemeSetter.setNavAndStatusBar(WebViewer.this, scolor);
                    }
                });
            }
        }

        /**
         * Calls with a null name, tag or icon are dropped. The name "CLEARTOOLBAR" acts as a
         * command that rebuilds the list through resetToolbar instead of adding an item.
         */
        @JavascriptInterface
        public void addToolbarItem(final String name, final String tag, final String icon, final boolean secondary) {
            if (name == null) {
                return;
            }
            if (icon == null) {
                return;
            }
            if (tag == null) {
                return;
            }

            Log.d("ForumViewerCore", name);
            Log.d("ForumViewerCore", tag);

            // The clear command still needs non-null tag and icon arguments to get past the checks
            // above.
            if (name.contentEquals("CLEARTOOLBAR")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        resetToolbar();
                    }
                });
                return;
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    doAddToolbarItem(name, tag, icon, secondary);
                }
            });
        }

        /**
         * Null name, icon or url drop the call; "CLEARMENU" empties the drawer's primary commands
         * and then adds the default entries again.
         */
        @JavascriptInterface
        public void addMenuItem(final String name, final String icon, final String url, final String tagColor) {
            if (name == null) {
                return;
            }
            if (icon == null) {
                return;
            }
            if (url == null) {
                return;
            }

            if (name.contentEquals("CLEARMENU")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (navbarFragment != null) {
                            navbarFragment.clearPrimaryCommands();
                            addDefaultMenuCommands();
                        }
                    }
                });
                return;
            }

            String useURL = url;

            // On an Ape forum with a standalone page, a link equal to baseURL is pointed at
            // pageIndex; all other links are kept as they are.
            if ((isApeForums) && (!apeStandalonePageId.contentEquals("0"))) {
                //standalone page: links to the forum root go to the page index
                if (useURL.contentEquals(baseURL)) {
                    //allow all other links to work, but redirect all UNDERLYING links (index) to the page
                    useURL = pageIndex;
                }
            }

            final String finalUseURL = useURL;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (navbarFragment != null) {
                        // The "goto:" tag is what navItemSelected strips to find the URL to load.
                        NavbarItem item = new NavbarItem(name, icon, tagColor, "goto:" + finalUseURL);
                        navbarFragment.addPrimaryCommand(item);
                    }
                }
            });
        }

        /**
         * Behaves exactly like getPageMeta under a second name.
         */
        @JavascriptInterface
        public void setProperty(final String key, final String value) {
            getPageMeta(key, value);
        }

        /**
         * Applies one key/value pair from the page. Each key is tested in turn, so only the
         * matching branch acts and unknown keys are just logged; a null key or value is ignored
         * after logging.
         */
        @JavascriptInterface
        public void getPageMeta(final String key, final String value) {
            //keep api credentials out of the log
            boolean isCredential = key != null && key.startsWith("fvc-api-cred");
            Log.d("ApeForumsInterface", key + ": " + (isCredential ? "***" : value));

            if ((key == null) || (value == null)) {
                return;
            }

            // The null branch below cannot trigger, since null values already returned above.
            if (key.contentEquals("fvc-logged-username")) {
                //user username
                String useUsername = value;
                if (useUsername == null) {
                    useUsername = "0";
                }
                // On non-Ape forums an unset username of "0" is replaced by baseURL before it is
                // stored.
                if ((useUsername.contentEquals("0")) && (!isApeForums)) {
                    useUsername = baseURL;
                }

                application.getSession().getServer().serverUserName = useUsername;
                application.getSession().updateServer();
            }

            if (key.contentEquals("fvc-logged-avatar")) {
                //user avatar
                String useAvatar = value;
                if (useAvatar == null) {
                    useAvatar = "0";
                }

                application.getSession().getServer().serverAvatar = useAvatar;
                application.getSession().updateServer();
            }

            if (key.contentEquals("fvc-ape-chat-channel")) {
                //set chat channel
                useApeChatChannel = value;
            }

            // Only the exact string "true" shows the quick-reply bar; any other value hides it.
            if (key.contentEquals("fvc-show-quick-reply")) {
                if (value.contentEquals("true")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.posts_quick_reply_holder).setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.posts_quick_reply_holder).setVisibility(View.GONE);
                        }
                    });
                }
            }

            // Pagination visibility follows the same rule: "true" shows the bar and anything else
            // hides it.
            if (key.contentEquals("fvc-show-pagination")) {
                if (value.contentEquals("true")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.posts_pagination_holder).setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.posts_pagination_holder).setVisibility(View.GONE);
                        }
                    });
                }
            }

            if (key.contentEquals("fvc-pagination-pagedisp")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView)findViewById(R.id.posts_page_number)).setText(value);
                    }
                });
            }

            if (key.contentEquals("fvc-not-logged-in")) {
                //send saved login credentials to page to let it log us back in
                sendPageLoginCreds();
            }

            // Kept only in memory; DataSender attaches both values as cookies on Ape forums.
            if (key.contentEquals("fvc-api-cred-a")) {
                apiCredentialA = value;
            }

            if (key.contentEquals("fvc-api-cred-b")) {
                apiCredentialB = value;
            }

            //ape forums interface
            if (key.contentEquals("fvc-pagination-first")) {
                firstPageUrl = value;
            }

            if (key.contentEquals("fvc-pagination-previous")) {
                previousPageUrl = value;
            }

            if (key.contentEquals("fvc-pagination-next")) {
                nextPageUrl = value;
            }

            if (key.contentEquals("fvc-pagination-last")) {
                lastPageUrl = value;
            }

            // All three quick-reply values must be set before onQuickReplySubmit will send
            // anything.
            if (key.contentEquals("fvc-quick-reply-subject")) {
                currentQuickReplySubject = value;
            }

            if (key.contentEquals("fvc-quick-reply-parent")) {
                currentQuickReplyParent = value;
            }

            if (key.contentEquals("fvc-quick-reply-type")) {
                currentQuickReplyType = value;
            }

            // This key can only switch Ape mode on, and it also shows the account panel in the
            // drawer.
            if ((key.contentEquals("fvc-is-ape-forums")) && (value.contentEquals("true"))) {
                isApeForums = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (navbarFragment != null) {
                            navbarFragment.setApeAccountVisibility(true);
                        }
                    }
                });
            }

            // A page title also switches Ape mode on, then replaces the action bar title.
            if (key.contentEquals("fvc-title")) {
                isApeForums = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        getSupportActionBar().setTitle(value);
                    }
                });
            }

            // Seven-character colours only. The hint colour inserts 99 after the '#' as alpha, so
            // "#336699" becomes "#99336699".
            if ((key.contentEquals("fvc-page-foreground")) && (value.trim().length() == 7)) {
                //change the theme color
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((EditText)findViewById(R.id.posts_quick_reply)).setTextColor(Color.parseColor(value));
                        ((EditText)findViewById(R.id.posts_quick_reply)).setHintTextColor(Color.parseColor(value.replace("#","#99")));
                        ((TextView)findViewById(R.id.posts_page_number)).setTextColor(Color.parseColor(value));
                    }
                });
            }

            if ((key.contentEquals("fvc-page-background")) && (value.trim().length() == 7)) {
                //change the theme color
                runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.posts_quick_reply_holder).setBackgroundColor(Color.parseColor(value));
                        findViewById(R.id.posts_pagination_holder).setBackgroundColor(Color.parseColor(value));

                    }
                });
            }

            // Unlike gotSiteColor, this leaves the server record alone and changes background only
            // for this session. It recolours the bars, title and pagination controls, and rebuilds
            // the menu so that icon tints follow the new colour.
            if (key.contentEquals("fvc-theme")) {
                //change the theme color
                if (value.trim().length() == 7) {
                    background = value.trim();

                    //set the theme for the app
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tBar.setVisibility(View.VISIBLE);
                            ThemeSetter.setNavAndStatusBar(WebViewer.this, value);
                            ThemeSetter.setActionBar(WebViewer.this, value);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setHomeButtonEnabled(true);
                            tBar.setTitleTextColor(Color.parseColor(ThemeSetter.getForeground(value)));
                            tBar.invalidate();

                            ((Button)findViewById(R.id.posts_quick_reply_submit)).setTextColor(Color.parseColor(value));
                            ((ImageView)findViewById(R.id.imFirst)).setColorFilter(Color.parseColor(value));
                            ((ImageView)findViewById(R.id.imPrevious)).setColorFilter(Color.parseColor(value));
                            ((ImageView)findViewById(R.id.imNext)).setColorFilter(Color.parseColor(value));
                            ((ImageView)findViewById(R.id.imLast)).setColorFilter(Color.parseColor(value));

                            invalidateOptionsMenu();
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the chat host stays inside the chat view, with the host compared without regard to
     * case; any other host opens in an external app.
     */
    private class ChatWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Let's look for our URL.
            if ("chat.sample-studio.example".equalsIgnoreCase(Uri.parse(url).getHost())) {
                view.loadUrl(url);
            } else {
                //url not in your website -> start external activity
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
            return true;
        }
    }

    /**
     * Scales by densityDpi / 160 in floating point and rounds; 24 dp at 320 dpi gives 48 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (currentDPI / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * One page-defined menu entry; the icon name is turned into a drawable resource id by
     * IconSetter when the item is built, and a null tag is stored as "0".
     */
    private class WacToolbarItem {
        public String name;
        public String tag;
        public int icon;
        public boolean secondary;

        public WacToolbarItem(String name, String tag, String iconName, boolean secondary)
        {
            this.name = name;
            this.tag = tag;
            this.icon = IconSetter.GetIconResource(iconName);
            this.secondary = secondary;

            if (tag == null) {
                this.tag = "0";
            }
        }
    }

    /**
     * Rebuilt from toolbarItems on every invalidateOptionsMenu. Primary items get a 24 dp icon,
     * tinted dark or white depending on whether the theme colour calls for a dark foreground, and
     * show on the bar when room allows. Secondary items are title-only overflow entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add the page-defined toolbar items
        if (toolbarItems != null) {
            for(WacToolbarItem wtbi : toolbarItems) {
                MenuItem item = menu.add(wtbi.name);
                if (!wtbi.secondary) {
                    Drawable d = resize(ContextCompat.getDrawable(this, wtbi.icon));
                    if (ThemeSetter.getForegroundDark(background)) {
                        d.setTint(Color.parseColor("#99000000"));
                    } else {
                        d.setTint(Color.parseColor("#ffffff"));
                    }

                    item.setIcon(d);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }

        return true;
    }

    /**
     * The drawable must be bitmap-backed for the cast to succeed. Width and height are 24 dp in
     * pixels, falling back to 24 if the conversion gives zero or less.
     */
    private Drawable resize(Drawable drawable){
        int width = dpToPx(24);
        if (width <= 0) {
            width = 24;
        }
        int height = dpToPx(24);
        if (height <= 0) {
            height = 24;
        }
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }


    /**
     * Does nothing when chat_server is "0"; otherwise reopens the chat URL saved in forum_prefs,
     * defaulting to the embed URL for that channel.
     */
    private void restoreChat() {
        if (getString(R.string.chat_server).contentEquals("0")) {
            return;
        }

        final SharedPreferences sf = getSharedPreferences("forum_prefs", Context.MODE_PRIVATE);
        String chatSuburl = sf.getString("chat_url", "https://chat.sample-studio.example?embed=1&channel=" + getString(R.string.chat_server));

        loadChat(chatSuburl);
    }

    /**
     * The URL last loaded into wvChat; asking loadChat for it again returns early, so reopening
     * the same channel keeps the running session.
     */
    String lastChatUrl = null;
    /**
     * Configures the chat view and loads the given URL, unless it is the one already loaded.
     */
    private void loadChat(final String chatSuburl) {
        if (lastChatUrl != null) {
            if (lastChatUrl.contentEquals(chatSuburl)) {
                //settings the same as last chat config
                return;
            }
        }
        lastChatUrl = chatSuburl;

        wvChat.setWebViewClient(new ChatWebViewClient());

        wvChat.getSettings().setUserAgentString("ForumViewerCore");
        wvChat.getSettings().setJavaScriptEnabled(true);
        wvChat.getSettings().setDatabaseEnabled(true);
        wvChat.getSettings().setDatabasePath(this.getFilesDir().getParentFile().getPath() + "/databases/");
        wvChat.getSettings().setDomStorageEnabled(true);
        wvChat.getSettings().setSavePassword(true);

        wvChat.getSettings().setAllowContentAccess(true);
        wvChat.getSettings().setAllowFileAccess(true);

        wvChat.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvChat.getSettings().setAppCacheEnabled(false);

        // Chat page scripts reach ChatInterface as window.Android.
        wvChat.addJavascriptInterface(new ChatInterface(this), "Android");

        final SharedPreferences sf = getSharedPreferences("forum_prefs", Context.MODE_PRIVATE);

        // Saving the URL lets restoreChat come back to the same channel later.
        SharedPreferences.Editor spe = sf.edit();
        spe.putString("chat_url", chatSuburl);
        spe.apply();

        wvChat.loadUrl(chatSuburl);
    }

    /**
     * Bridge for the chat page; postMessage is its only entry point.
     */
    private class ChatInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        public ChatInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void postMessage(String key, String value) {

            if (key == null) {
                return;
            }
            // On "xfercred", and only with a logged-in account, the three session ids and the
            // market id go to the chat page's androidCredXfer function; other keys are ignored.
            if (key.contentEquals("xfercred")) {
                if ((navbarFragment != null) && (navbarFragment.getApeAppsAccountHelper() != null) && (navbarFragment.getApeAppsAccountHelper().getIsAccountLoggedIn())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                                wvChat.loadUrl("javascript:androidCredXfer('" + navbarFragment.getApeAppsAccountHelper().getSidA() + "','" + navbarFragment.getApeAppsAccountHelper().getSidB() + "','" + navbarFragment.getApeAppsAccountHelper().getSidC() + "','" + aap.getApeMarketId() + "')");
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts a fresh list and then re-adds the chat entry when a channel is set, so a CLEARTOOLBAR
     * from the page keeps the chat button. That entry is titled with the channel name and tagged
     * loaddefchat.
     */
    public void resetToolbar() {
        toolbarItems = new ArrayList<>();
        this.invalidateOptionsMenu();

        if ((useApeChatChannel != null) && (useApeChatChannel.trim().length() > 0)) {
            //set a chat channel (external chat)
            Log.d("Discussions", "NEET TO ADD CHATL " + useApeChatChannel);
            doAddToolbarItem(useApeChatChannel, "loaddefchat", "chat", false);
        }
    }

    /**
     * Rebuilds the menu, so it has to run on the UI thread; addToolbarItem posts it there.
     */
    public void doAddToolbarItem(String name, String tag, String icon, boolean secondary) {
        WacToolbarItem wti = new WacToolbarItem(name, tag, icon, secondary);
        toolbarItems.add(wti);

        this.invalidateOptionsMenu();
    }

    /**
     * Page items are matched by title, so among duplicate names the first in the list wins. A
     * loaddefchat tag loads the channel's chat and opens the chat drawer, and any other tag is
     * loaded into the forum view as a URL. Built-in menu ids and the home button are handled after
     * the loop.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (toolbarItems != null) {
            for(final WacToolbarItem wti : toolbarItems) {
                if (item.getTitle() != null) {
                    if (wti.name.contentEquals(item.getTitle().toString())) {
                        Log.d("ForumViewerCore", wti.name);
                        if (wti.tag != null) {
                            if (wti.tag.contentEquals("loaddefchat")) {
                                loadChat("https://chat.sample-studio.example?embed=1&channel="+useApeChatChannel);
                                mDrawerLayout.openDrawer(wvChat);
                                break;
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    wvMain.loadUrl(wti.tag);
                                }
                            });
                            break;
                        }
                        break;
                    }
                }
            }
        }

        // The page-item loop does not return, so these ids are still checked afterwards and
        // unmatched items fall through to the superclass.
        switch (item.getItemId())
        {
            case R.id.web_view_menu_close:
                finish();
                return true;
            case R.id.web_view_menu_theme:
                ColorPickerDialogFragment themeFrag = new ColorPickerDialogFragment();
                themeFrag.setOnColorSelectedListener(new ColorPickerDialogFragment.onColorSelectedListener() {
                    @Override
                    public void onColorSelected(String colorSelected) {
                        setColor(colorSelected);
                    }
                });
                themeFrag.show(getSupportFragmentManager(), "dialog");
                return true;
            case android.R.id.home:
                toggleNavbar();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the colour to the server record and restarts the activity with the same intent, since
     * the theme is only applied in onCreate before super.onCreate.
     */
    private void setColor(String color) {
        application.getSession().getServer().serverColor = color;
        application.getSession().updateServer();
        finish();
        startActivity(this.getIntent());
    }

    /**
     * Tags here match the branches in navItemSelected: "closeforum" finishes and "themecolor"
     * opens the colour picker.
     */
    private void addDefaultMenuCommands() {
        if (navbarFragment != null) {
            //add in button for closing forum
            NavbarItem ni = new NavbarItem("Close Forum", "back", "#f44336", "closeforum");
            navbarFragment.addPrimaryCommand(ni);

            if (!isApeForums) {
                //non ape forum means we need theme items AND meta lookups
                NavbarItem ni2 = new NavbarItem("Theme Color", "color", null, "themecolor");
                navbarFragment.addPrimaryCommand(ni2);
            }
        }
    }

    /**
     * Returns false when already premium, when platform code "2" has neither a subscription id nor
     * a premium sku, when platform code "3" has no premium sku, or when paypal_id is "0".
     * Otherwise it returns true unless the account itself is premium.
     */
    public boolean checkIfUpgradeAvailable() {
        if (getIsPremium()) {
            return false;
        }

        if ((aap.getPlatform().contentEquals("2")) && (getString(R.string.gplay_sub_id).contentEquals("0")) && (getString(R.string.gplay_premium_sku).contentEquals("0"))) {
            return false;
        }
        if ((aap.getPlatform().contentEquals("3")) && (getString(R.string.amazon_premium_sku).contentEquals("0"))) {
            return false;
        }
        if (getString(R.string.paypal_id).contentEquals("0")) {
            return false;
        }

        return !((navbarFragment != null) && (navbarFragment.getApeAppsAccountHelper() != null) && (navbarFragment.getApeAppsAccountHelper().getIsAccountPremium()));
    }

    /**
     * Demo mode counts as premium. Before ph exists and the navbar's account helper is ready, only
     * demo mode can make this true.
     */
    private boolean getIsPremium() {
        if (getString(R.string.demo_mode).contentEquals("Y")) {
            return true;
        }

        if ((ph != null) && (ph.getIsPremium())) {
            return true;
        }

        return ((navbarFragment != null) && (navbarFragment.getApeAppsAccountHelper() != null) && (navbarFragment.getApeAppsAccountHelper().getIsAccountPremium()));

    }

    /**
     * When an upgrade completes, the sale is recorded, ads are removed, and the account helper is
     * told which store completed it, matched by the platform name passed in.
     */
    private void gooseUpPremiumHelper() {
        ph = new PremiumHelper(this, aap.getPlatform(), getString(R.string.paypal_id), getString(R.string.gplay_sub_id), getString(R.string.gplay_premium_sku), getString(R.string.amazon_id));
        ph.setOnPremiumUpgradedListener(new PremiumHelper.onPremiumUpgradedListener() {
            @Override
            public void onPremiumUpgraded(String platform) {
                ah.trackProductTransaction(getString(R.string.app_name) + " Premium Upgrade", platform, 0.99);
                amsl.logSale(getString(R.string.premium_price));
                //hide the ads
                completePremiumUpgrade();

                //alert navbar
                if ((navbarFragment != null) && (navbarFragment.getApeAppsAccountHelper() != null)) {
                    if (platform.contentEquals("PayPal")) {
                        navbarFragment.getApeAppsAccountHelper().alertPaypalPremiumUpgrade(true);
                    }
                    if (platform.contentEquals("Amazon Appstore")) {
                        navbarFragment.getApeAppsAccountHelper().alertAmazonPremiumUpgrade(true);
                    }
                    if (platform.contentEquals("Google Play")) {
                        navbarFragment.getApeAppsAccountHelper().alertGplayPremiumUpgrade(true);
                    }
                }
            }
        });
    }

    /**
     * Looks the ad container up again if the field is still null, so this works even when it runs
     * before onCreate has assigned the field.
     */
    private void completePremiumUpgrade() {
        if (adLayout == null) {
            adLayout = findViewById(R.id.adContainer);
        }

        Toast.makeText(WebViewer.this, "Thank you for your support!", Toast.LENGTH_LONG).show();

        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Acts only with a logged-in account. The check that the current page is on the forum's host
     * runs on the UI thread right before injection, so the credentials JSON only goes to forum
     * pages through fvcOnLoginCredentials.
     */
    private void sendPageLoginCreds() {
        if ((navbarFragment != null) && (navbarFragment.getApeAppsAccountHelper() != null) && (navbarFragment.getApeAppsAccountHelper().getIsAccountLoggedIn())) {
            //pass the saved login credentials to the page
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isForumPage(wvMain.getUrl())) {
                        return;
                    }
                    String loginInfo = navbarFragment.getApeAppsAccountHelper().getLoginCredentialsDataJson();
                    wvMain.loadUrl("javascript:fvcOnLoginCredentials('" + loginInfo + "','" + aap.getApeMarketId() + "');");
                }
            });
        }
    }

    /**
     * Compares the page's host, without regard to case, with the hosts of baseURL and of the
     * stored server address, since baseURL may have moved after a redirect. A null URL or one
     * without a host, such as a javascript: URL, gives false.
     */
    private boolean isForumPage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        String host = Uri.parse(pageUrl).getHost();
        if (host == null) {
            return false;
        }
        String serverAddress = application.getSession().getServer().serverAddress;
        return (baseURL != null && host.equalsIgnoreCase(Uri.parse(baseURL).getHost()))
                || (serverAddress != null && host.equalsIgnoreCase(Uri.parse(serverAddress).getHost()));
    }

    /**
     * Quick-reply context supplied by the page through getPageMeta; onQuickReplySubmit needs all
     * three.
     */
    private String currentQuickReplySubject = null;
    private String currentQuickReplyParent = null;
    private String currentQuickReplyType = null;

    /**
     * If subject, parent or type is missing, all three are cleared and nothing is sent. The input
     * and button are disabled while posting, and an empty or whitespace-only message enables them
     * again at once.
     */
    private View.OnClickListener onQuickReplySubmit = new View.OnClickListener() {
        public void onClick(View view) {
            if ((currentQuickReplySubject == null) || (currentQuickReplyParent == null) || (currentQuickReplyType == null)) {
                //prevent this from happening again, attempt to flush data
                currentQuickReplySubject = null;
                currentQuickReplyParent = null;
                currentQuickReplyType = null;
                return;
            }

            findViewById(R.id.posts_quick_reply).setEnabled(false);
            findViewById(R.id.posts_quick_reply_submit).setEnabled(false);

            String message = ((EditText)findViewById(R.id.posts_quick_reply)).getText().toString().trim();
            if (message.length() == 0) {
                findViewById(R.id.posts_quick_reply).setEnabled(true);
                findViewById(R.id.posts_quick_reply_submit).setEnabled(true);
                return;
            }

            // Form fields for submitcreate.php; ic is always "1" and content is the trimmed
            // message.
            List<Pair> opKeyValueList = new ArrayList<>();
            opKeyValueList.add(new Pair("ic", "1"));
            opKeyValueList.add(new Pair("parent", currentQuickReplyParent));
            opKeyValueList.add(new Pair("subject", currentQuickReplySubject));
            opKeyValueList.add(new Pair("type", currentQuickReplyType));
            opKeyValueList.add(new Pair("content", message));

            // DataSender enables the input again and, on success, reloads the page to show the
            // reply.
            new DataSender(baseURL + "/submitcreate.php", "quickreply").execute(opKeyValueList);
        }
    };

    /**
     * Wires the quick-reply and pagination controls once, after the layout is inflated, and
     * enables the home button that toggles the drawer.
     */
    private void linkLayouts() {
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }

        findViewById(R.id.posts_quick_reply_submit).setOnClickListener(onQuickReplySubmit);

        findViewById(R.id.imFirst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A button acts only when the page gave it a URL different from currentURL, so
                // Next on the last page, whose next link is the current page, does nothing.
                if ((firstPageUrl != null) && (!firstPageUrl.equals(currentURL))) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            wvMain.loadUrl(firstPageUrl);
                        }
                    });
                }
            }
        });
        findViewById(R.id.imPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((previousPageUrl != null) && (!previousPageUrl.equals(currentURL))) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            wvMain.loadUrl(previousPageUrl);
                        }
                    });
                }
            }
        });
        findViewById(R.id.imNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((nextPageUrl != null) && (!nextPageUrl.equals(currentURL))) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            wvMain.loadUrl(nextPageUrl);
                        }
                    });
                }
            }
        });
        findViewById(R.id.imLast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((lastPageUrl != null) && (!lastPageUrl.equals(currentURL))) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            wvMain.loadUrl(lastPageUrl);
                        }
                    });
                }
            }
        });

        // The home button opens and closes the navbar through onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        tBar.invalidate();
        this.invalidateOptionsMenu();
    }

    /**
     * Posts form pairs to apiUrl in the background and hands the first line of the response, or
     * "fail", to onPostExecute; methodCode decides what the UI does with it.
     */
    private class DataSender extends AsyncTask<List<Pair>, Void, String> {
        private String apiUrl = null;
        private String methodCode = null;

        public DataSender (String apiUrl, String methodCode) {
            this.apiUrl = apiUrl;
            this.methodCode = methodCode;
        }

        protected String doInBackground(List<Pair>... opKeyValueList) {
            String result = "fail";
            try {
                Log.d("ForumViewerCore", "api url: " + apiUrl);
                URL url = new URL(apiUrl);
                // The credentials cookie is added only on Ape forums and only once both values
                // have arrived from the page.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                //attach the api credentials as cookies on ape forums
                if ((isApeForums) && (apiCredentialA != null) && (apiCredentialB != null)) {
                    conn.setRequestProperty("Cookie", "aaa-sida=" + apiCredentialA + "; aaa-sidb=" + apiCredentialB);
                }

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setConnectTimeout(8000);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Only the first list passed to execute is sent, as the query string built by
                // ApeMarketStatLogger.getQuery.
                writer.write(ApeMarketStatLogger.getQuery(opKeyValueList[0]));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;

                // Only the first response line is kept; an empty response leaves result as "fail".
                inputLine = in.readLine();
                if (inputLine != null) {
                    result = inputLine;
                }
                in.close();
                conn.disconnect();
            } catch (Exception e) {
                // Any exception, including an HTTP error status raised by getInputStream, makes
                // the result "fail".
                e.printStackTrace();
                result = "fail";
            }
            return result;
        }

        /**
         * For quickreply the input is enabled again in both cases, so the user can retry after a
         * failure; on success the text is cleared and the forum page reloaded to show the new
         * post.
         */
        protected void onPostExecute(String result) {
            if ((result == null) || (result.contentEquals("fail"))) {
                Log.d("ForumViewerCore", "NULL RESULT!");
                //report a failure!
                if (methodCode.contentEquals("quickreply")) {
                    findViewById(R.id.posts_quick_reply).setEnabled(true);
                    findViewById(R.id.posts_quick_reply_submit).setEnabled(true);
                }
            } else {
                //report the result to the user
                Log.d("ForumViewerCore", methodCode+": "+result);
                if (methodCode.contentEquals("quickreply")) {
                    findViewById(R.id.posts_quick_reply).setEnabled(true);
                    findViewById(R.id.posts_quick_reply_submit).setEnabled(true);
                    ((EditText)findViewById(R.id.posts_quick_reply)).setText("");
                    wvMain.reload();
                }
            }
        }
    }
}
