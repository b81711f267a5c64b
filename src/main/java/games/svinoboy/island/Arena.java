/*
 * Hosts the game as a full-screen WebView page read from the bundled index.html, and checks a
 * release feed over HTTPS for a higher version code. The page drives the checks through the
 * Updates bridge. inMenu sets the home flag, and checks run only while the menu is shown and the
 * activity is in the foreground, at most once per fifteen minutes unless asked for by hand. A
 * background thread tries three hosts in order, validates the JSON, and passes the result to
 * receive on the UI thread. receive stores a newer release in pending, and showPending presents it
 * as a single dialog.
 */
package games.svinoboy.island;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Arena extends Activity {
    private WebView web;
    private long lastCheck;
    /**
     * checking blocks a second concurrent fetch; manual records that the running fetch was asked
     * for by hand, so receive reports its outcome; home is true while the page says its menu is
     * open.
     */
    private boolean checking, foreground, manual, home;
    /**
     * A newer release not yet shown, kept until the menu is visible and the activity is in front.
     */
    private JSONObject pending;
    private AlertDialog visibleDialog;
    /**
     * Index of the host that answered, 0 for Release.SITE and 1 or 2 for the mirrors; the update
     * button opens the same host.
     */
    private int updateHost;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(p);
        }
        immersive();

        web = new WebView(this);
        web.setBackgroundColor(0xFF130F19);
        web.setLongClickable(false);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(false);
        // The page cannot load anything over the network, so all content comes from the asset
        // passed below.
        s.setBlockNetworkLoads(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation away from the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        web.addJavascriptInterface(new Updates(), "Updates");
        setContentView(web);

        try (InputStream in = getAssets().open("index.html")) {
            // The base URL gives the page an https origin, which scopes its DOM storage; with
            // network loads blocked nothing is fetched from it.
            web.loadDataWithBaseURL("https://svinoboy.invalid/", read(in, 5_000_000),
                "text/html", "utf-8", null);
        } catch (IOException e) {
            toast("Не удалось открыть игру. Установи APK заново.");
        }
    }

    /**
     * Reads the whole stream as UTF-8 and throws once the total would pass max; with max 16384,
     * 16000 bytes pass, but a further 8192-byte chunk fails.
     */
    private static String read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1;) {
            if (out.size() + n > max) throw new IOException("Size limit");
            out.write(b, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void checkRelease(boolean manual) {
        // Checks run only while the page reports its menu and the activity is visible.
        if (isFinishing() || isDestroyed() || !home || !foreground) return;
        long now = System.currentTimeMillis();
        // Automatic checks wait 900000 ms, that is 15 minutes, after lastCheck; manual ones skip
        // this wait.
        if (!manual && now - lastCheck < 900_000L) return;
        // The flag is set before the in-flight test, so a press during a running fetch still gets
        // that fetch's result reported.
        if (manual) { this.manual = true; toast("Проверяю обновления…"); }
        if (checking) return;
        checking = true;
        lastCheck = now;
        new Thread(() -> {
            // The timestamp goes into the URL as t= so each request differs; later attempts use a
            // fresh time.
            long stamp = now;
            // Main site first, then the two mirrors.
            for (int attempt = 0; attempt < 3; attempt++, stamp = System.currentTimeMillis())
            {
                HttpsURLConnection c = null;
                try {
                    c = (HttpsURLConnection)new URL((attempt == 0
                        ? Release.SITE + "latest.json?t="
                        : (attempt == 1
                            ? "https://releases-mirror.example/latest.json?t="
                            : "https://releases-backup.example/latest.json?t=")) + stamp).openConnection();
                    // Redirects are not followed, so a moved feed counts as a failure and the next
                    // host is tried.
                    c.setInstanceFollowRedirects(false);
                    c.setUseCaches(false);
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    c.setRequestProperty("Accept", "application/json");
                    if (c.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("No release");
                    try (InputStream in = c.getInputStream()) {
                        // The body is capped at 16384 bytes; a missing package, versionCode or
                        // versionName throws, and the catch treats that like any other failed
                        // attempt.
                        JSONObject j = new JSONObject(read(in, 16_384));
                        if (!Release.valid(j.getString("package"), j.getInt("versionCode"),
                            j.getString("versionName"))) throw new IOException("Invalid release");
                        updateHost = attempt;
                        runOnUiThread(() -> receive(j));
                    }
                    // Returning here skips receive(null) below; the finally block still
                    // disconnects.
                    return;
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }
            }
            // Reached only when all three hosts failed.
            runOnUiThread(() -> receive(null));
        }, "Svinoboy-Release").start();
    }

    private void receive(JSONObject j) {
        // Clearing checking and manual first lets a later check start even if the activity is
        // finishing.
        checking = false;
        boolean asked = manual;
        manual = false;
        if (isDestroyed() || isFinishing()) return;
        if (j == null) {
            // Backdating lastCheck by 10 minutes lets the next automatic try come 5 minutes after
            // a failure instead of 15.
            lastCheck = System.currentTimeMillis() - 600_000L;
            if (asked) toast("Сайт недоступен. Попробуй позже.");
        } else if (Release.newer(j.optInt("versionCode"))) {
            pending = j;
            showPending();
        } else if (asked) {
            toast("Установлена последняя версия " + Release.NAME);
        }
    }

    private void showPending() {
        // Only one dialog at a time; when a condition fails pending stays stored, so onResume or
        // inMenu(true) can show it later.
        if (pending == null || !home || !foreground || isFinishing() || isDestroyed() ||
            visibleDialog != null) return;
        JSONObject r = pending;
        // Cleared before the dialog is built, so each fetched release is offered once.
        pending = null;
        String notes = r.optString("notes", "");
        // Release notes are cut to 450 characters.
        visibleDialog = new AlertDialog.Builder(this)
            .setTitle("Обновите Свинобой до версии " + r.optString("versionName"))
            .setMessage("Установлена версия " + Release.NAME +
                ". Скачайте обновление и установите его поверх игры.\n\n" +
                notes.substring(0, Math.min(450, notes.length())))
            .setNegativeButton("Позже", null)
            .setPositiveButton("Обновить", (d, w) -> {
                try {
                    // Opens the host that served the release; if no activity handles the intent,
                    // the toast names the main site instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(updateHost == 0 ? Release.SITE :
                            (updateHost == 1
                                ? "https://releases-mirror.example/"
                                : "https://releases-backup.example/"))));
                } catch (Exception e) { toast("Открой сайт " + Release.SITE); }
            })
            .create();
        // Dismissal frees the slot for the next pending release and restores the immersive flags.
        visibleDialog.setOnDismissListener(d -> { visibleDialog = null; immersive(); });
        visibleDialog.show();
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the immersive flags when the window regains focus, for example after a
        // dialog.
        if (hasFocus) immersive();
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // The page decides: true from its androidBack handler means it used the press, and
        // anything else, including a missing handler, finishes the activity.
        web.evaluateJavascript("window.androidBack ? window.androidBack() : false",
            v -> { if (!"true".equals(v)) finish(); });
    }

    @Override protected void onPause() {
        foreground = false;
        // Tells the page it is pausing before the WebView itself is paused.
        web.evaluateJavascript("if(window.androidPause)window.androidPause()", null);
        web.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        web.onResume();
        // foreground is set before showPending and checkRelease, because both require it.
        foreground = true;
        showPending();
        checkRelease(false);
    }

    @Override protected void onDestroy() {
        if (visibleDialog != null) visibleDialog.dismiss();
        web.removeJavascriptInterface("Updates");
        web.destroy();
        super.onDestroy();
    }

    /**
     * Exposed to the page as window.Updates; its methods are not called on the UI thread, so each
     * posts there before touching activity state.
     */
    public final class Updates {
        /**
         * A press in the page forces a check, ignoring the 15-minute interval.
         */
        @JavascriptInterface public void check() { runOnUiThread(() -> checkRelease(true)); }
        @JavascriptInterface public void inMenu(boolean value) {
            runOnUiThread(() -> {
                home = value;
                // Entering the menu shows a waiting release and may start an automatic check.
                if (home) {
                    showPending();
                    checkRelease(false);
                }
            });
        }
    }
}
