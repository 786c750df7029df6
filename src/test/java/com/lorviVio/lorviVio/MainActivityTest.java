/*
 * Drives MainActivity through Robolectric and checks the host's side of the app. That means the
 * local server it starts and loads, where taps on links go, the back button, all-files access and
 * permission answers, and stopping the server on destroy. Before each test, target/storage is
 * registered as external storage and the application is fetched. Access is given or refused
 * through the app-ops shadow. Results are read from the WebView shadow's records of loads, reloads
 * and back steps, and from the toast and started-intent shadows.
 */
package com.lorviVio.lorviVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The toast text expected whenever a permission answer comes back refused or empty.
     */
    private static final String REFUSED = "Without file access lorviVio can only work inside its own folder.";

    private Application app;

    @Before
    public void storage() {
        // The same external directory that Launcher and PageTest register, so every run works in
        // one place.
        ShadowEnvironment.addExternalDir(new File("target/storage").getAbsolutePath());
        app = RuntimeEnvironment.getApplication();
    }

    /** Gives or refuses all-files access the way the host does, through app-ops. */
    private void allFilesAccess(boolean given) {
        // MODE_ERRORED stands for refusal; the uid and package are the app's own, so the mode
        // applies to this app.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), given ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Fetches an address with a plain JDK connection and reads the whole body as UTF-8; an
     * IOException means nothing answered there, which the destroy test relies on.
     */
    static String get(String address) throws IOException {
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The activity's WebView has the id view; its shadow records loads, reloads and back steps.
     */
    private static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.view));
    }

    /**
     * A dynamic proxy whose every method answers with the parsed Uri, so getUrl gives the address
     * under test.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    @Test
    public void startsTheServerAndShowsItsPage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = web(a).getLastLoadedUrl();
        // The page must come from the loopback address, on any port, at the root path.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(get(url).contains("<title>lorviVio</title>"));
    }

    @Test
    public void linksElsewhereGoToAnotherApp() {
        allFilesAccess(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = a.findViewById(R.id.view);
        // A loopback address stays in the WebView even on another port, so false means not
        // overridden.
        assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(view, request("http://127.0.0.1:8/x")));

        // Any other address goes out as an ACTION_VIEW intent with that address, and no toast
        // shows.
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(view, request("https://example.org/")));
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://example.org/", sent.getDataString());
        assertFalse(ShadowToast.showedToast("Nothing here can open that."));

        // checkActivities(true) makes Robolectric refuse starts that no activity resolves, so the
        // same link now fails and the activity must show its fallback toast.
        shadowOf(app).checkActivities(true);
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(view, request("https://example.org/")));
        assertTrue(ShadowToast.showedToast("Nothing here can open that."));
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With history, back must step the WebView back once and keep the activity open.
        web(a).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // Without history, the same press finishes the activity.
        web(a).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutAllFilesAccessItOpensTheSettingsForThisAppAndReloadsOnComingBack() {
        // With access refused, start must show a toast and open the all-files settings for this
        // package.
        allFilesAccess(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        Intent sent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, sent.getAction());
        assertEquals("package:com.lorviVio.lorviVio", sent.getDataString());

        // Two pause and resume rounds after access is given must add only one reload, so coming
        // back with access reloads once and later resumes do not.
        int reloads = web(c.get()).getReloadInvocations();
        allFilesAccess(true);
        c.pause().resume().pause().resume();
        assertEquals(reloads + 1, web(c.get()).getReloadInvocations());
    }

    @Test
    public void withAllFilesAccessItAsksNothingAndResumeKeepsThePage() {
        allFilesAccess(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // With access given there is no toast and no settings intent, and a resume leaves the page
        // without a reload.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        int reloads = web(c.get()).getReloadInvocations();
        c.pause().resume();
        assertEquals(reloads, web(c.get()).getReloadInvocations());
    }

    @Test
    public void aPermissionAnswerReloadsAndARefusalSaysSo() {
        allFilesAccess(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE"};
        int reloads = web(a).getReloadInvocations();

        // A grant reloads the page and shows no refusal toast.
        a.onRequestPermissionsResult(71, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(reloads + 1, web(a).getReloadInvocations());
        assertFalse(ShadowToast.showedToast(REFUSED));

        // A denial also reloads, and it adds one toast.
        a.onRequestPermissionsResult(71, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(reloads + 2, web(a).getReloadInvocations());
        assertEquals(1, ShadowToast.shownToastCount());

        // Empty arrays count as a refusal: one more reload, and the refusal toast is the latest
        // one.
        a.onRequestPermissionsResult(71, new String[0], new int[0]);
        assertEquals(reloads + 3, web(a).getReloadInvocations());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyStopsTheServerAndANewActivityStartsItAgain() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        String first = web(c.get()).getLastLoadedUrl();
        // After destroy the old address must not answer; get throwing IOException is the pass.
        c.pause().stop().destroy();
        try {
            get(first);
            throw new AssertionError("the server still answers at " + first);
        } catch (IOException expected) {
            // Stopped.
        }
        // A new activity starts the server again, and its page loads.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(get(web(again).getLastLoadedUrl()).contains("<title>lorviVio</title>"));
    }
}
