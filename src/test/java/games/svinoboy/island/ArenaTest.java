/*
 * Drives Arena under Robolectric against local release feeds and checks what a user would see:
 * toasts, the update dialog, opened links and finishing. Once per class, servers() starts Play's
 * HTTPS proxy on a temporary folder. Before each test, noHosts empties that folder so every host
 * is refused, and feed() then adds a host folder holding latest.json built by release(). Tests
 * step the activity through Play.act and read the result through Play.seen, whose text is compared
 * verbatim.
 */
package games.svinoboy.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArenaTest {
    /**
     * The two toasts a manual check gives when the feed's release is not newer; a feed with
     * versionCode 14 and name 1.6.1 produces this in these tests.
     */
    private static final String LATEST = "toast: Проверяю обновления…\ntoast: Установлена последняя версия 1.6.1\n";
    private static Path feeds;

    @BeforeClass public static void servers() throws Exception {
        feeds = Files.createTempDirectory("feeds");
        Play.serve(feeds);
    }

    /** Every host unreachable until a test gives it a folder. */
    @Before public void noHosts() throws IOException {
        try (Stream<Path> all = Files.walk(feeds)) {
            // Reverse order puts children before their folders, so each delete finds its folder
            // already empty; the root is kept because the proxy keeps serving that path.
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(feeds)).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Gives releases-HOST.example a folder, holding latest.json unless json is null. */
    private static void feed(String host, String json) throws IOException {
        // The folder name is the host the proxy matches on CONNECT. Without the folder the host is
        // refused; with the folder but no latest.json, the GET answers 404.
        Path site = Files.createDirectories(feeds.resolve("releases-" + host + ".example"));
        if (json != null) Files.writeString(site.resolve("latest.json"), json);
    }

    private static String release(String packageId, int code, String name, String notes) {
        // Values go in unescaped, so notes must not contain a quote or a backslash.
        return "{\"package\":\"" + packageId + "\",\"versionCode\":" + code + ",\"versionName\":\"" + name +
            "\",\"notes\":\"" + notes + "\"}";
    }

    /** Starts Arena, opens the menu and lets the automatic check finish. */
    private static ActivityController<Arena> inMenu() throws InterruptedException {
        ActivityController<Arena> c = Play.start();
        Play.act(c, "menu");
        // The output here is dropped so that later steps report only what they cause.
        Play.seen(c.get());
        return c;
    }

    private static String step(ActivityController<Arena> c, String line) throws InterruptedException {
        Play.act(c, line);
        return Play.seen(c.get());
    }

    @Test public void startLoadsThePage() throws Exception {
        Arena a = Play.start().get();
        // The page is loaded as data and must contain the call that reports menu state to the
        // Updates interface.
        assertTrue(shadowOf(Play.web(a)).getLastLoadDataWithBaseURL().data.contains("Updates.inMenu(inMenu)"));
    }

    @Test public void manualCheckTellsLatestOrUnreachable() throws Exception {
        feed("main", release(BuildInfo.ID, 14, "1.6.1", ""));
        ActivityController<Arena> c = inMenu();
        assertEquals(LATEST, step(c, "check"));
        noHosts();
        // After noHosts every host refuses, so the same check now ends with the unreachable toast.
        assertEquals("toast: Проверяю обновления…\ntoast: Сайт недоступен. Попробуй позже.\n", step(c, "check"));
    }

    @Test public void menuChecksByItselfOnceInFifteenMinutes() throws Exception {
        feed("main", release(BuildInfo.ID, 15, "1.7.0", ""));
        ActivityController<Arena> c = Play.start();
        // Nothing shows before the menu opens, even though the feed is newer.
        assertEquals("", Play.seen(c.get()));
        assertTrue(step(c, "menu").startsWith("dialog: Обновите Свинобой до версии 1.7.0\n"));
        assertEquals("opens: https://releases-main.example/\n", step(c, "update"));
        Play.act(c, "pause");
        // After pause and resume, and again on reopening the menu, the automatic check shows
        // nothing new in the same run.
        assertEquals("", step(c, "resume"));
        assertEquals("", step(c, "menu"));
    }

    @Test public void invalidOrMissingMainFallsBackToMirror() throws Exception {
        // The main variants are a missing folder, a folder without latest.json, another package,
        // versionCode 0, a suffixed name and 16384-character notes; each must be passed over so
        // that update opens the mirror.
        String[] mains = {"none", null, release("games.other", 15, "1.7.0", ""), release(BuildInfo.ID, 0, "1.7.0", ""),
            release(BuildInfo.ID, 15, "1.7.0-beta", ""), release(BuildInfo.ID, 15, "1.7.0", "x".repeat(16_384))};
        for (String main : mains) {
            noHosts();
            if (!"none".equals(main)) feed("main", main);
            feed("mirror", release(BuildInfo.ID, 15, "1.7.1", ""));
            ActivityController<Arena> c = inMenu();
            // Passing main as the message names the variant that failed.
            assertEquals(main, "opens: https://releases-mirror.example/\n", step(c, "update"));
        }
        noHosts();
        // With main and mirror gone, only backup can answer the check.
        feed("backup", release(BuildInfo.ID, 14, "1.6.1", ""));
        assertEquals(LATEST, step(inMenu(), "check"));
    }

    @Test public void dialogWaitsForMenuAndFrontThenCutsNotes() throws Exception {
        // 449 'n' plus one Cyrillic letter makes 450 characters, so substring(0, 450) expects the
        // notes to be cut just after that letter, dropping "cut".
        String notes = "n".repeat(449) + "и" + "cut";
        feed("main", release(BuildInfo.ID, 15, "1.7.0", notes));
        ActivityController<Arena> c = Play.start();
        Play.act(c, "menu");
        Play.act(c, "play");
        assertEquals("", Play.seen(c.get()));
        Play.act(c, "pause");
        // Reopening the menu while paused still shows nothing; the dialog appears only on resume.
        assertEquals("", step(c, "menu"));
        assertEquals("dialog: Обновите Свинобой до версии 1.7.0\nУстановлена версия 1.6.1. Скачайте обновление и " +
            "установите его поверх игры.\n\n" + notes.substring(0, 450) + "\n", step(c, "resume"));
        assertEquals("", step(c, "later"));
        assertFalse(Play.dialog.isShowing());
    }

    @Test public void backFinishesUnlessThePageTookIt() throws Exception {
        // Only "true" means the page handled back; "false" and "null" both finish the activity.
        assertEquals("", step(Play.start(), "back true"));
        assertEquals("finished\n", step(Play.start(), "back false"));
        assertEquals("finished\n", step(Play.start(), "back null"));
    }

    @Test public void pauseTellsThePage() {
        ActivityController<Arena> c = Play.start();
        Play.act(c, "pause");
        assertEquals("if(window.androidPause)window.androidPause()", shadowOf(Play.web(c.get())).getLastEvaluatedJavascript());
    }
}
