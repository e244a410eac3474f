/*
 * Checks BannerPreview and FullScreenBannerPreview against a local AdServer whose apps 7, 8 and 9
 * are placed bottom right, top left and with no rule. Each test starts a new activity and server
 * and routes AsyncTask work into the fetches list, so a fetch only runs when finishFetches runs
 * it. Holding the fetch back lets a test act between request and reply, as customAdAlignment and
 * hideAd do. Placement is checked through the RelativeLayout rule array, size through the layout
 * params, and the page through the shadow WebView's last loaded URL and headers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Display;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.am.adlib.BannerPreview;
import com.am.adlib.FullScreenBannerPreview;
import com.belvaren.FireAndIce.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The ad library as the game calls it, against the stand-in ad server (apps 7: b r, 8: t l, 9: c c rule 0). */
@RunWith(RobolectricTestRunner.class)
public class AdLibraryTest {

    /**
     * Background halves of the AsyncTasks the banner starts; they wait here until finishFetches
     * runs and clears them.
     */
    private final List<Runnable> fetches = new ArrayList<Runnable>();
    private AdServer server;
    private Activity activity;
    private RelativeLayout layout;
    private Display display;
    private BannerPreview banner;

    @Before
    public void startAppAndAdServer() throws Exception {
        server = new AdServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout = new RelativeLayout(activity);
        display = activity.getWindowManager().getDefaultDisplay();
        // With this executor, executing an AsyncTask only queues its work in fetches; nothing runs
        // on its own.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        banner = BannerPreview.getInstance();
        // A leftover HTMLParams would let smallAdPreview show an earlier test's page without
        // fetching, as smallAdPreviewAgainShowsTheReadBannerWithoutFetching shows.
        banner.HTMLParams = null; // the singleton outlives each test's app
    }

    @After
    public void stopAdServer() {
        server.stop();
    }

    private void smallBanner(int appId, String url) {
        // The rotation is passed as 0 so placement does not depend on the emulated display's
        // orientation.
        banner.setBannerSettings(appId, layout, activity, display, 0);
        banner.setURL(url);
        banner.smallAdPreview();
    }

    /**
     * Runs each queued fetch on the test thread, then idles the main looper so the work it posted
     * back reaches the layout.
     */
    private void finishFetches() {
        for (Runnable fetch : fetches) {
            fetch.run();
        }
        // Clearing keeps a later call from running the same fetch twice.
        fetches.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares whole rule arrays, so a rule that was not asked for also fails; with no verbs it
     * expects no rules at all.
     */
    private static void assertPlaced(RelativeLayout.LayoutParams params, int... verbs) {
        RelativeLayout.LayoutParams expected = new RelativeLayout.LayoutParams(0, 0);
        for (int verb : verbs) {
            expected.addRule(verb);
        }
        assertArrayEquals(expected.getRules(), params.getRules());
    }

    @Test
    public void smallAdPreviewShowsTheAppsBannerWhereTheServerPlacesIt() {
        smallBanner(7, server.url(7));
        // Nothing is shown before the fetch runs, so the banner waits for the server's reply.
        assertEquals(0, layout.getChildCount());
        finishFetches();

        WebView shown = (WebView) layout.getChildAt(0);
        assertSame(banner.webview, shown);
        assertEquals(server.url(7), shadowOf(shown).getLastLoadedUrl());
        assertEquals("no-cache", shadowOf(shown).getLastAdditionalHttpHeaders().get("Pragma"));
        assertEquals("no-cache", shadowOf(shown).getLastAdditionalHttpHeaders().get("Cache-Control"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shown.getLayoutParams();
        // Width is the shorter display side and height 50/320 of it, e.g. 480 gives 480x75.
        int side = Math.min(display.getWidth(), display.getHeight());
        assertArrayEquals(new int[] {side, side * 50 / 320}, new int[] {params.width, params.height});
        assertPlaced(params, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    @Test
    public void setUrlFetchesTheBannerFromThatUrl() {
        // App 7's settings with app 8's URL: the placement comes out top left, so it follows the
        // page fetched, not the app id.
        smallBanner(7, server.url(8));
        finishFetches();

        assertEquals(server.url(8), shadowOf(banner.webview).getLastLoadedUrl());
        assertPlaced(banner.layoutParams, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT);
    }

    @Test
    public void customAdAlignmentCancelsThePendingFetchAndPlacesTheBannerAsAsked() {
        smallBanner(9, server.url(9));

        // Called while the fetch is still queued; the expected result is that the reply is dropped
        // and the given placement holds.
        banner.customAdAlignment('B', 'l');
        finishFetches();

        assertNull(banner.HTMLParams);
        assertEquals(0, layout.getChildCount());
        assertPlaced(banner.layoutParams, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT);
    }

    @Test
    public void hideAdCancelsAPendingFetchOrRemovesAndDestroysTheShownBanner() {
        smallBanner(8, server.url(8));
        // Hidden before its fetch ran: the late reply must not add the banner.
        banner.hideAd();
        finishFetches();
        assertNull(banner.HTMLParams);
        assertEquals(0, layout.getChildCount());

        smallBanner(7, server.url(7));
        finishFetches();
        WebView shown = banner.webview;
        // Hidden after it was shown: the WebView is removed and destroyed.
        banner.hideAd();

        assertEquals(0, layout.getChildCount());
        assertTrue(shadowOf(shown).wasDestroyCalled());
    }

    @Test
    public void fullScreenBannerFillsTheLayoutOnceLoadedAndGoesWhenItsPageCloses() {
        FullScreenBannerPreview fullScreen = new FullScreenBannerPreview(server.url(8), layout, activity, display, 0);

        fullScreen.show();

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        WebView page = ReflectionHelpers.getField(fullScreen, "webview");
        assertEquals(server.url(8), shadowOf(page).getLastLoadedUrl());
        assertEquals(0, layout.getChildCount());
        // Ends the load by hand; before this the page is loaded but not yet in the layout.
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url(8));
        assertFalse(progress.isShowing());
        assertSame(page, layout.getChildAt(0));
        // Once loaded, the page fills the display in both directions.
        assertEquals(display.getWidth(), page.getLayoutParams().width);
        assertEquals(display.getHeight(), page.getLayoutParams().height);

        // This is the callback a WebView raises when its page closes its own window.
        shadowOf(page).getWebChromeClient().onCloseWindow(page);

        assertEquals(0, layout.getChildCount());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void ruleZeroLeavesThePlacementAlone() {
        smallBanner(9, server.url(9));
        finishFetches();

        assertSame(banner.webview, layout.getChildAt(0));
        // No verbs: rule 0 adds no alignment rule at all.
        assertPlaced(banner.layoutParams);
    }

    @Test
    public void anUnknownAppOrNoServerShowsNoAd() {
        // The server answers 404 for an app that is not in its list, and no banner is shown.
        smallBanner(99, server.url(99));
        finishFetches();
        assertFalse(banner.flagToShowAd);
        assertEquals(0, layout.getChildCount());

        // Cleared so the second half fetches again instead of reusing a read page.
        banner.HTMLParams = null;
        String gone = server.url(7);
        // With the server stopped, the connection fails and the outcome is the same as for an
        // unknown app.
        server.stop();
        smallBanner(7, gone);
        finishFetches();
        assertFalse(banner.flagToShowAd);
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void smallAdPreviewAgainShowsTheReadBannerWithoutFetching() {
        smallBanner(7, server.url(7));
        finishFetches();
        // Emptying the layout makes it visible whether the second call adds the banner back.
        layout.removeAllViews();

        banner.smallAdPreview();

        assertTrue(fetches.isEmpty());
        assertSame(banner.webview, layout.getChildAt(0));
    }

    @Test
    public void smallAdPreviewBeforeSettingsOnlyPrintsItsHint() {
        // A new instance, not the singleton, so it has no settings at all; the test only checks
        // that no fetch is queued.
        BannerPreview fresh = new BannerPreview();

        fresh.smallAdPreview();

        assertTrue(fetches.isEmpty());
    }
}
