/*
 * Holds app-wide static state: the sources list shared by the activities, the open database and
 * strings used by the splash and main screens. onCreate opens the writable database once per
 * process, before any activity runs, so every screen can use db directly.
 */
package es.belnevio.rssnews.libv1;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Globals extends Application {

	public static String NewsFeeds;
	public static ArrayList<Fuente> listaFuentes = new ArrayList<Fuente>();
	public static SQLiteDatabase db;
    public static String HeaderTitle;
    public static String AdsAppId;
	
	@Override
	public void onCreate() {
		super.onCreate();

        // Database name and schema version 1 are passed to the helper, which creates or upgrades
        // the tables.
        RssNewsSQLiteHelper rssnewsdbh = new RssNewsSQLiteHelper(getApplicationContext(), "DBRssNews", null, 1);
        db = rssnewsdbh.getWritableDatabase();
	}
}
