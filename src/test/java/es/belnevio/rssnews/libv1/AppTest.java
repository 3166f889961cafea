/*
 * Drives the app end to end under Robolectric. Each test starts FeedServer over a fresh temporary
 * folder, writes the sources list and feeds there, and launches the RunActivity splash so that it
 * syncs the sources. MainActivity is then built from the intent the splash starts. The app's state
 * lives in the static Globals.db and Globals.listaFuentes, which the tests read and change
 * directly. Files must be served before launch, because the splash fetches the list as soon as it
 * starts.
 */
package es.belnevio.rssnews.libv1;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import es.belnevio.rssnews.noticiascoches.RunActivity;
import feeds.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs as a user reaches them, with the feed stand-in serving files written here. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * In milliseconds, HOUR is 3,600,000 and DAY is 86,400,000. LIST is the host and path of the
     * sources list that the splash requests, as FeedServer looks it up under the web root.
     */
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    static final String LIST = "api.feeds.example/apps/rssnews/key/noticiascoches";

    /**
     * A new folder is made for each test, so files served in one test are gone in the next.
     */
    @Rule public TemporaryFolder web = new TemporaryFolder();
    HttpServer server;

    /**
     * Each start binds a new free port and points the JVM's HTTP proxy at it, so the app's
     * requests reach this test's server.
     */
    @Before public void startServer() throws Exception { server = FeedServer.start(web.getRoot()); }
    @After public void stopServer() { server.stop(0); }

    void serve(String path, String body) throws Exception {
        File file = new File(web.getRoot(), path);
        // FeedServer maps a URL's host and path straight to a file, so the host and path folders
        // must exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(UTF_8));
    }

    /**
     * The CDATA name is padded with spaces, which the app trims, as listaFuentes shows "1: Motor".
     * The feed URL maps to feeds.example/ID.xml under the web root, which a test serves only when
     * it needs it.
     */
    static String source(int id, String nombre) {
        return "<source><id>" + id + "</id><nombre><![CDATA[ " + nombre + " ]]></nombre><feed>http://feeds.example/"
                + id + ".xml</feed></source>";
    }

    /** Serves the sources list, runs the splash as the launcher does and lets its 2 s pass. */
    RunActivity launch(String list) throws Exception {
        serve(LIST, list);
        RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
        // setup() brings the splash up to resumed. Advancing the main looper's clock by 2 s lets
        // its delayed step run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return synced(run);
    }

    /** Waits for the splash's sync, which runs off the main thread, to finish the splash. */
    static RunActivity synced(RunActivity run) throws Exception {
        // Polls for at most 200 × 25 ms = 5 s and then returns anyway, so a sync that never ends
        // shows up as a failed assertion later instead of a hang.
        for (int i = 0; i < 200 && !run.isFinishing(); i++) Thread.sleep(25);
        return run;
    }

    /** The intent that the splash starts after syncing these sources. */
    Intent splash(String... sources) throws Exception {
        // getNextStartedActivity gives null when the splash started nothing.
        return shadowOf(launch("<sources>" + String.join("", sources) + "</sources>")).getNextStartedActivity();
    }

    static MainActivity main(Intent intent) {
        // The intent keeps whatever extras the splash put in, so MainActivity starts as it would
        // on a device.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void news(int fuente, long fecha, String titulo) {
        // fecha is written in the table's text format in the JVM's default time zone. The link is
        // built from the title, which the tap test checks.
        Globals.db.execSQL("INSERT INTO Noticias (fuente,fecha,titulo,link) VALUES (?,?,?,?)", new Object[]{fuente,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(fecha)), titulo,
                "http://feeds.example/" + titulo});
    }

    static List<String> query(String sql) {
        List<String> values = new ArrayList<>();
        Cursor c = Globals.db.rawQuery(sql, null);
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build every row, not only those on screen. The
            // row layout must contain the title, pubdate and source ids.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.pubdate)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.source)).getText());
        }
        return rows;
    }

    /** Taps Refresh and waits for its toast. */
    static String refresh(MainActivity main) throws Exception {
        main.findViewById(R.id.button_refresh).performClick();
        // The main looper is idled between sleeps so the refresh's posted toast can show. Only the
        // first refresh in a test really waits: once any toast exists the loop ends at once and
        // may return the older text.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the menu, taps the item in the popup's own window and gives the activity it starts. */
    static IntentForResult menu(MainActivity main, int itemId) {
        main.findViewById(R.id.button_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is added as a window of its own, so it is the last entry, and its ListView is
        // found by walking its view tree.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView items = find(windows.get(windows.size() - 1));
        for (int i = 0; i < items.getCount(); i++) {
            // Every item with that id is clicked; an id that is not in the menu clicks nothing, so
            // no activity is started.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) items.performItemClick(items.getChildAt(i), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        // Depth first: the first ListView in child order wins. A view that is not a group ends the
        // loop at once and gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void startShowsTheSplashThenTheNews() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // HttpServer sends each request to the context with the longest matching path prefix, so
        // this handler takes the list's path away from FeedServer's "/" handler.
        server.createContext("/apps/", exchange -> { // the sources list, sent once the test says so
            // Holds the answer until countDown below, for at most 5 s, and also answers if the
            // wait is interrupted.
            try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            byte[] list = ("<sources>" + source(1, "Motor") + "</sources>").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
        assertTrue(run.getApplication() instanceof Globals);
        assertTrue(Globals.db.isOpen());
        assertEquals("Noticias de Coches", ((TextView) ((ViewGroup) run.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(run.isFinishing()); // the list is still on its way, and the main thread doesn't wait for it
        answer.countDown();
        // Releasing the latch lets the list arrive. synced then waits for the splash to finish
        // after it has started MainActivity.
        MainActivity main = main(shadowOf(synced(run)).getNextStartedActivity());
        assertEquals("Noticias de Coches", ((TextView) main.findViewById(R.id.header_title)).getText().toString());
        assertTrue(run.isFinishing());
    }

    @Test
    public void syncInsertsUpdatesAndDeletesSourcesAndKeepsThemWhenTheListIsBad() throws Exception {
        // The first sync stores sources 1 and 2. The second list renames 1, drops 2 and adds 3, so
        // the table must end with 1 updated, 2 deleted and 3 inserted, all still active.
        splash(source(1, "Motor"), source(2, "Coches"));
        Intent next = splash(source(1, "Motor y más"), source(3, "Eléctricos"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("[1: Motor y más, 3: Eléctricos]", Globals.listaFuentes.toString());
        assertEquals(List.of("1", "1"), query("SELECT activa FROM Fuentes"));

        // Neither a body that is not XML nor a source whose id is not a number may change the
        // table or the list, yet the splash must still move on.
        for (String bad : new String[]{"no es XML", "<sources><source><id>x</id></source></sources>"}) {
            assertNotNull(shadowOf(launch(bad)).getNextStartedActivity());
            assertEquals(List.of("Motor y más", "Eléctricos"), query("SELECT nombre FROM Fuentes ORDER BY id"));
            assertEquals("[1: Motor y más, 3: Eléctricos]", Globals.listaFuentes.toString());
        }
    }

    @Test
    public void newSourcesAreNotifiedOnlyWhenSourcesExistedBefore() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // This sync starts from an empty table, so its one new source raises no notification.
        splash(source(1, "Motor"));
        assertEquals(0, shadowOf(manager).size());

        // Two of the three sources are new against the one stored, 3 − 1 = 2, which is the number
        // in the text. The notification has id 1 and opens FuentesActivity.
        splash(source(1, "Motor"), source(2, "Coches"), source(3, "Eléctricos"));
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Noticias de Coches", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hay 2 nuevas fuentes de noticias.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(FuentesActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newsListShowsActiveSourcesNewestFirstWithDayNames() throws Exception {
        Intent toMain = splash(source(1, "Motor"), source(2, "Coches"));
        long now = System.currentTimeMillis();
        // Rows are inserted out of order and must come back newest first. Today's rows read "Hoy
        // HH:mm", yesterday's "Ayer HH:mm" and older ones dd/MM/yyyy HH:mm.
        news(1, now - DAY, "Ayer");
        news(1, now, "Hoy");
        news(2, now, "Inactiva");
        news(1, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse("2026-01-02 03:04").getTime(), "Antigua");
        // Source 2 is turned off only in the table, after the sync, and its row must not be
        // listed.
        Globals.db.execSQL("UPDATE Fuentes SET activa=0 WHERE id=2");

        SimpleDateFormat hora = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        assertEquals(List.of("Hoy | Hoy " + hora.format(new Date(now)) + " | Motor",
                "Ayer | Ayer " + hora.format(new Date(now - DAY)) + " | Motor",
                "Antigua | 02/01/2026 03:04 | Motor"), rows(main(toMain).getListView()));
    }

    @Test
    public void refreshAddsNewItemsOfActiveFeedsAndDeletesOldOnes() throws Exception {
        long now = System.currentTimeMillis();
        SimpleDateFormat rss = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        // Feed 1 mixes three date forms: an RFC 822 pubDate, a dc:date with an offset, and an ISO
        // pubDate without a zone. The last one's seven-digit fraction is dropped when stored, as
        // checked further down.
        serve("feeds.example/1.xml", "<rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
                + "<item><title>PubDate</title><link>http://feeds.example/PubDate</link><pubDate>" + rss.format(new Date(now - HOUR)) + "</pubDate></item>"
                + "<item><title><![CDATA[DcDate]]></title><link>http://feeds.example/DcDate</link><dc:date>"
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(new Date(now - 2 * HOUR)) + "</dc:date></item>"
                + "<item><title>Tercer formato</title><link>http://feeds.example/3</link><pubDate>"
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date(now - 3 * HOUR)) + ".9999999</pubDate></item>"
                + "<item><title>Vieja</title><link>http://feeds.example/Vieja</link><pubDate>" + rss.format(new Date(now - 8 * DAY)) + "</pubDate></item>"
                + "<item><title>Otra vez</title><link>http://feeds.example/Conocida</link><pubDate>" + rss.format(new Date(now)) + "</pubDate></item>"
                + "</channel></rss>");
        serve("feeds.example/2.xml", "<rss><channel><item><title>Inactiva</title><link>http://feeds.example/x</link></item></channel></rss>");
        Intent toMain = splash(source(1, "Motor"), source(2, "Coches"), source(3, "Sin feed"));
        // Conocida has the same link as the feed's "Otra vez", so that item must not be added.
        // Borrada is 9 days old and must be deleted by the refresh.
        news(1, now, "Conocida");
        news(1, now - 9 * DAY, "Borrada");
        // Turning source 2 off only in memory keeps its feed from being read. Source 3's feed is
        // never served, so its request gets a 404.
        Globals.listaFuentes.get(1).activa = false;
        MainActivity main = main(toMain);

        // The five items of feed 1, minus Vieja (8 days, past the default 7 cache days) and minus
        // Otra vez (a known link), give 3.
        assertEquals("Añadidas 3 nuevas noticias.", refresh(main));
        assertEquals(List.of("Conocida", "PubDate", "DcDate", "Tercer formato"), query("SELECT titulo FROM Noticias ORDER BY fecha DESC"));
        assertEquals(List.of(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(now - 3 * HOUR))),
                query("SELECT fecha FROM Noticias WHERE titulo='Tercer formato'"));
        // Conocida plus the 3 new items; Borrada is gone.
        assertEquals(4, main.getListView().getCount());
    }

    @Test
    public void tapOnNewsOpensItsPageOrTheExternalBrowser() throws Exception {
        Intent toMain = splash(source(1, "Motor"));
        news(1, System.currentTimeMillis(), "Hoy");
        MainActivity main = main(toMain);
        // By default a tap opens PaginaWebActivity with the item's title and link as extras.
        shadowOf(main.getListView()).performItemClick(0);
        PaginaWebActivity page = Robolectric.buildActivity(PaginaWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Hoy", ((TextView) page.findViewById(R.id.header_title)).getText().toString());
        assertEquals("http://feeds.example/Hoy", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // commit() writes at once, so the next tap already sees external_navigator and starts
        // ACTION_VIEW on the link instead.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("external_navigator", true).commit();
        shadowOf(main.getListView()).performItemClick(0);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://feeds.example/Hoy"), browser.getData());
    }

    @Test
    public void settingsFromTheMenuShowBothPreferencesAndRefreshUsesCacheDays() throws Exception {
        // The one item is 2 days old, so it is added under the default 7 days but not once
        // cache_days is 1.
        serve("feeds.example/1.xml", "<rss><channel><item><title>Anteayer</title><link>http://feeds.example/a</link><pubDate>"
                + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 2 * DAY))
                + "</pubDate></item></channel></rss>");
        MainActivity main = main(splash(source(1, "Motor")));
        IntentForResult started = menu(main, R.id.menu_config);
        assertEquals(ConfigActivity.class.getName(), started.intent.getComponent().getClassName());
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, started.intent).setup().get();
        assertFalse(((CheckBoxPreference) config.findPreference("external_navigator")).isChecked());
        ListPreference cacheDays = (ListPreference) config.findPreference("cache_days");
        assertEquals("7", cacheDays.getValue());

        // setValue stores the value in the default shared preferences, which the refresh reads, so
        // no restart is needed.
        cacheDays.setValue("1");
        assertEquals("Añadidas 0 nuevas noticias.", refresh(main));
    }

    @Test
    public void sourcesScreenFromTheMenuTogglesASourceAndTheListFollows() throws Exception {
        Intent toMain = splash(source(1, "Motor"), source(2, "Coches"));
        news(1, System.currentTimeMillis(), "Uno");
        news(2, System.currentTimeMillis() - HOUR, "Dos");
        MainActivity main = main(toMain);
        IntentForResult started = menu(main, R.id.menu_sources);
        assertEquals(MainActivity.ACTIVITY_RESULT_FUENTES, started.requestCode);
        FuentesActivity fuentes = Robolectric.buildActivity(FuentesActivity.class, started.intent).setup().get();
        ListView list = fuentes.getListView();
        // The ListView lays out its children only once the main looper idles; before that,
        // getChildAt(0) is null.
        shadowOf(Looper.getMainLooper()).idle();
        CheckedTextView motor = (CheckedTextView) list.getChildAt(0);
        assertEquals("1: Motor", motor.getText().toString());
        assertTrue(motor.isChecked());

        // One tap flips the row's check and the in-memory activa of source 1 at once. The table
        // shows the change after MainActivity gets the result, here RESULT_CANCELED.
        shadowOf(list).performItemClick(0);
        assertFalse(motor.isChecked());
        assertFalse(Globals.listaFuentes.get(0).activa);
        fuentes.finish();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("0", "1"), query("SELECT activa FROM Fuentes ORDER BY id"));
        // With source 1 off, only Dos from source 2 is left.
        assertEquals(1, main.getListView().getCount());
    }
}
