/*
 * The start: builds Arena under Robolectric, its host here, with the release stand-in serving the
 * folder given as -Dfeed, then takes one line at a time as the page and the device would give it
 * and prints what a user would see. The tests take the same steps.
 */
package games.svinoboy.island;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Play {
    private static int toasts;
    /** The dialog last shown, whose buttons update and later press. */
    static AlertDialog dialog;

    /** Starts the stand-in on folder; Arena's fetches reach it through the proxy settings. */
    static void serve(Path folder) throws Exception {
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/ReleaseServers.java", folder.toString()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        String ready = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", ready.substring(ready.lastIndexOf('=') + 1));
    }

    static ActivityController<Arena> start() {
        toasts = 0;
        dialog = null;
        return Robolectric.buildActivity(Arena.class).setup();
    }

    static WebView web(Arena a) {
        return (WebView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Does what one typed line says, as the page or the device would. */
    static void act(ActivityController<Arena> c, String line) {
        Arena a = c.get();
        Arena.Updates updates = (Arena.Updates)shadowOf(web(a)).getJavascriptInterface("Updates");
        if (line.equals("menu")) updates.inMenu(true);
        else if (line.equals("play")) updates.inMenu(false);
        else if (line.equals("check")) updates.check();
        else if (line.startsWith("back ")) {
            a.onBackPressed();
            // The WebView runs no script here: the line gives the page's answer to androidBack.
            shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue(line.substring(5));
        }
        else if (line.equals("pause")) c.pause();
        else if (line.equals("resume")) c.resume();
        else if (line.equals("focus")) c.windowFocusChanged(true);
        else if ((line.equals("update") || line.equals("later")) && dialog != null && dialog.isShowing())
            dialog.getButton(line.equals("update") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        else System.out.println("menu | play | check | back true | back false | pause | resume | focus | update | later | quit");
    }

    /** Lets a running fetch finish and the main thread catch up, then tells what is new on screen. */
    static String seen(Arena a) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (boolean fetching = true; fetching;) {
            fetching = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("Svinoboy-Release")) { t.join(); fetching = true; }
            // One task at a time, so that each toast is seen before the next replaces it.
            while (true) {
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
                }
                if (looper.isIdle()) break;
                looper.runOneTask();
            }
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d != dialog && d.isShowing()) {
            dialog = d;
            out.append("dialog: ").append(shadowOf(d).getTitle()).append('\n').append(shadowOf(d).getMessage()).append('\n');
        }
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) out.append("opens: ").append(i.getData()).append('\n');
        if (a.isFinishing()) out.append("finished\n");
        return out.toString();
    }

    @Test public void play() throws Exception {
        serve(Path.of(System.getProperty("feed")));
        ActivityController<Arena> c = start();
        System.out.println(shadowOf(web(c.get())).getLastLoadDataWithBaseURL() != null ? "index.html loaded" : "index.html not loaded");
        System.out.print(seen(c.get()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
            act(c, line.trim());
            System.out.print(seen(c.get()));
        }
    }
}
