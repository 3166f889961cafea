/*
 * Creates the app's two tables the first time the database is opened: Fuentes holds the synced
 * sources and Noticias the news items, each tied to a source by its fuente number.
 */
package es.belnevio.rssnews.libv1;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class RssNewsSQLiteHelper extends SQLiteOpenHelper {

	// New sources are inserted without activa, so they start active.
	String sqlCreateFuentes = "CREATE TABLE Fuentes (id INTEGER PRIMARY KEY, nombre TEXT, feed TEXT, activa INTEGER DEFAULT 1)";
	// fecha is "yyyy-MM-dd HH:mm:ss"; the rowid serves as _id.
	String sqlCreateNoticias = "CREATE TABLE Noticias (fuente INTEGER, fecha TEXT, titulo TEXT, link TEXT)";

	public RssNewsSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only for a new database file, so edits here reach
		// existing installs only with a higher version and onUpgrade code. Because the fecha text
		// is zero-padded from year down, ORDER BY fecha sorts by time as plain text.
		db.execSQL(sqlCreateFuentes);
		db.execSQL(sqlCreateNoticias);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only one.
	}
}
