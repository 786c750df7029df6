package com.lorviVio.lorviVio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

/**
 * The window that everything is painted into.
 *
 * The interface is HTML, served by a server in Python that runs inside this
 * process and answers on 127.0.0.1. This class starts it, asks for storage
 * access, and shows the page.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Used only to match the answer in onRequestPermissionsResult to this request.
     */
    private static final int ASKED_FOR_STORAGE = 71;

    private WebView view;
    private boolean askedAlready = false;
    /** Set when the all-files Settings screen is opened, so only coming back from it reloads. */
    private boolean waitingForAccess = false;

    /**
     * JavaScript is switched on deliberately below, so the lint warning is silenced.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        view = findViewById(R.id.view);
        WebSettings s = view.getSettings();
        // It has to run - there is nothing to look at without it.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // No zooming, and no zoom controls.
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // The page does not reach into the phone's files directly.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Nothing is cached.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        view.setWebViewClient(new WebViewClient() {
            // A link to anywhere else is given to whatever opens that kind of
            // link, and not to this window standing in for one, so that nothing
            // that is not the program gets shown in it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Only the host is compared. An address written with "localhost" would be handed
                // to another app.
                if ("127.0.0.1".equals(u.getHost())) return false;
                try {
                    // When no app handles the link, the exception is caught and the toast below is
                    // shown.
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this,
                            "Nothing here can open that.", Toast.LENGTH_SHORT).show();
                }
                // true tells the WebView not to load the link itself.
                return true;
            }
        });

        // Back goes back in the page first; only when it cannot does the app leave.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (view.canGoBack()) view.goBack();
                else finish();
            }
        });

        // Python can be started only once per process. The activity can be created again in a
        // process where it is already running.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(this));
        }

        // The storage request does not block, so the page loads at once. It is reloaded later from
        // onRequestPermissionsResult or onResume. A recreated activity, after a rotation say, keeps
        // knowing that it asked, so the request is still made once.
        if (savedInstanceState != null) askedAlready = savedInstanceState.getBoolean("askedAlready");
        askForStorage();
        open();
    }

    /**
     * Start the Python server, and point the screen at the address it returns.
     */
    private void open() {
        String url = "";
        try {
            PyObject server = Python.getInstance().getModule("server");
            // Any failure here, in Python or in turning the result into a string, leaves url
            // empty. The error page below is then shown.
            url = server.callAttr("start").toString();
        } catch (Exception e) {
            // The error page below says so.
        }
        if (url == null || url.isEmpty()) {
            view.loadDataWithBaseURL(null,
                    "<html><body style='font:16px sans-serif;padding:24px'>"
                  + "<h2>lorviVio could not start</h2>"
                  + "<p>The part of the app that builds the screen did not come up. "
                  + "Closing it and opening it again is worth a try.</p></body></html>",
                    "text/html", "utf-8", null);
            return;
        }
        view.loadUrl(url);
    }

    /**
     * Ask for access to the device's files, once: all-files access on Android 11
     * and later, the read and write storage permissions before that.
     */
    private void askForStorage() {
        if (askedAlready) return;
        askedAlready = true;

        // R is Android 11, API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) return;
            waitingForAccess = true;
            // It cannot be given from inside the app. The screen for it has to
            // be opened, and switched on. It is polite to say what that buys,
            // before the phone goes away to ask.
            Toast.makeText(this,
                    "lorviVio needs to see your files to open an archive."
                  + " Turn on \"Allow access to manage all files\".",
                    Toast.LENGTH_LONG).show();
            try {
                // The screen for this one app is asked for first. If it cannot be opened, the
                // general all-files list is the fallback.
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                try {
                    startActivity(new Intent(
                            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (Exception e2) {
                    Toast.makeText(this, "Give lorviVio file access in Settings, under Apps.",
                            Toast.LENGTH_LONG).show();
                }
            }
            // On Android 11 and later the old storage permissions are not asked for at all.
            return;
        }

        String[] wants = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Both permissions are requested together if either one is missing.
        boolean missing = false;
        for (String p : wants) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) missing = true;
        }
        if (missing) {
            ActivityCompat.requestPermissions(this, wants, ASKED_FOR_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code == ASKED_FOR_STORAGE) {
            // grants is empty when the request was interrupted, and that counts as a refusal.
            boolean ok = grants.length > 0;
            for (int g : grants) if (g != PackageManager.PERMISSION_GRANTED) ok = false;
            if (!ok) {
                Toast.makeText(this,
                        "Without file access lorviVio can only work inside its own folder.",
                        Toast.LENGTH_LONG).show();
            }
            // The page reloads whether or not access was given, so it reflects the current answer.
            if (view != null) view.reload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the Settings screen, the new answer has to be found
        // again, or an archive that is there is not found, for no reason.
        if (view != null && waitingForAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                waitingForAccess = false;
                view.reload();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("askedAlready", askedAlready);
    }

    @Override
    protected void onDestroy() {
        try {
            // onDestroy also runs when the activity is recreated. onCreate then calls start again.
            Python.getInstance().getModule("server").callAttr("stop");
        } catch (Exception e) {
            // Nothing more to do if the server cannot be stopped.
        }
        if (view != null) {
            view.destroy();
            // Cleared so that later callbacks, which check view for null, leave it alone.
            view = null;
        }
        super.onDestroy();
    }
}
