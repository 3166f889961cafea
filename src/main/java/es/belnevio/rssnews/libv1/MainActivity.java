/*
 * Shows stored news from active sources, newest first, and downloads fresh items on demand.
 * onCreate wires the refresh button and a popup menu and caches source names; the first onStart
 * builds the list from the database. Refresh runs FeedsDownloader, which fetches each active feed,
 * inserts items newer than the cache window, deletes old rows, then rebuilds the list on the UI
 * thread. Returning from the sources screen saves the toggled flags and rebuilds the list; tapping
 * an item opens its link in a browser or in PaginaWebActivity, depending on a preference.
 */
package es.belnevio.rssnews.libv1;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends ListActivity {
	/**
	 * Request code for the sources screen; onActivityResult matches on it to save and reload.
	 */
	static final int ACTIVITY_RESULT_FUENTES = 0;
	
	/**
	 * Keeps the initial query to the first onStart; later starts reuse the adapter, and refreshes
	 * come from onActivityResult and onPostExecute.
	 */
	boolean firstStart;
	/**
	 * Number of rows inserted by the current download; reset in onPreExecute and reported in the
	 * closing toast.
	 */
	int nuevasNoticias = 0;
	ProgressDialog progressDialog;
	ImageButton bMenu;
	/**
	 * Maps a source id string to its name, filled only in onCreate; the list's view binder uses it
	 * to show names instead of ids.
	 */
	Hashtable<String, String> nombreFuentes = new Hashtable<String, String>();
	
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Must come before setContentView, or the feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
		
        firstStart = true;
        Utils.Log("MainActivity.onCreate");

        TextView txtHeader = findViewById(R.id.header_title);
        txtHeader.setText(Globals.HeaderTitle);
        
        ImageButton bRefresh = findViewById(R.id.button_refresh);
        bRefresh.setOnClickListener(new Button.OnClickListener() {
                 public void onClick(View v) {
                         importarNoticias();
                 }
         });
        
        this.bMenu = findViewById(R.id.button_menu);        
        this.bMenu.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View v) {
                        // Creating the PopupMenu
                        PopupMenu popup = new PopupMenu(MainActivity.this, bMenu);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.bar_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                        if (item.getItemId() == R.id.menu_config) {
                                                Intent intent = new Intent(MainActivity.this, ConfigActivity.class);
                                                startActivity(intent);
                                        } else if (item.getItemId() == R.id.menu_sources) {
                                                Intent intent = new Intent(MainActivity.this, FuentesActivity.class);
                                                // Started for a result so that returning from it
                                                // triggers onActivityResult.
                                                startActivityForResult(intent, ACTIVITY_RESULT_FUENTES);
                                        }
                                        return true;
                                }
                        });
                        popup.show();
                }
        });	
	
		for (Fuente f : Globals.listaFuentes) {
			this.nombreFuentes.put(f.id, f.nombre);
		}

		
		
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
		
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the flag stops the list being rebuilt
        // each time.
        if (this.firstStart) {
        	this.firstStart = false;
        	mostrarNoticias();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so leaving the sources screen with back still saves the
        // toggled flags and requeries.
        switch(requestCode) {
        case ACTIVITY_RESULT_FUENTES: {
        	guardarFuentes();
        	mostrarNoticias();
        	break;
        }
        }        
    }

    
    
    
    private void importarNoticias () {
    	// The dialog is only built here; FeedsDownloader shows it in onPreExecute and dismisses it
    	// in onPostExecute.
    	progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("Actualizando ...");
		progressDialog.setIndeterminate(true);
		// A new task per click, since an AsyncTask instance can run only once.
		FeedsDownloader downloader = new FeedsDownloader();
		downloader.execute();
    }
    
    private void mostrarNoticias () {
    	
    	Utils.Log("mostrarNoticias");
    	// Joins each news row to its source and keeps only active ones; rowid is aliased to _id
    	// because cursor adapters need that column. Columns come out as _id=0, fuente=1, fecha=2,
    	// titulo=3, which is what the binder's index checks rely on.
    	Cursor cursor = Globals.db.rawQuery("SELECT Noticias.rowid as _id,fuente,fecha,titulo FROM Noticias,Fuentes " +
    			"ON Noticias.fuente=Fuentes.id WHERE Fuentes.activa ORDER BY fecha DESC", null);
    	SimpleCursorAdapter adapter = new SimpleCursorAdapter(
    		    this,
    		    R.layout.noticias_item,
    		    cursor,
    		    new String[] { "titulo", "fecha", "fuente"},
    		    new int[] { R.id.title, R.id.pubdate, R.id.source});
    	adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
    		// Same pattern doInBackground uses when it stores fecha, so stored values parse back.
    		DateFormat dateFormatterSQLite = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    		
    		@Override
    	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    	        // Column 1 is the source id; the binder shows its name from nombreFuentes, and an
    	        // id missing from the map yields null.
    	        if (columnIndex == 1) {
    	            String value = cursor.getString(columnIndex);
    	            TextView tv = (TextView) view;
    	            tv.setText(nombreFuentes.get(value));
    	            return true;
    	        } else if (columnIndex == 2) {
    	            String value = cursor.getString(columnIndex);
    	    	    
    	            Date fecha;
    	            try {
						fecha = this.dateFormatterSQLite.parse(value);
					} catch (ParseException e) {
						fecha = new Date();
					}

    	            TextView tv = (TextView) view;
    	            tv.setText(formatFechaAyerHoy(fecha));
    	            return true;
    	        }
    	        // false leaves titulo to the adapter's default text binding.
    	        return false;
    	    }
    	});
    	setListAdapter(adapter);
    	// The activity then deactivates, requeries and closes the cursor along with its own
    	// lifecycle.
    	startManagingCursor(cursor);
    }    
    
    private void guardarFuentes() {
		for (Fuente f : Globals.listaFuentes) {
			// Stored as 1 or 0; the news query tests Fuentes.activa as a truth value and
			// SplashActivity reads it back as activa == 1.
			String activa = (f.activa) ? "1" : "0";
			Globals.db.execSQL("UPDATE Fuentes SET activa="+activa+" WHERE id="+f.id);
		}
    }
    
	/**
	 * Compares calendar days as formatted dd/MM/yyyy strings: an item at 09:30 today gives "Hoy
	 * 09:30", one from the previous calendar day gives "Ayer 09:30", and any other day, future
	 * ones included, gives the full "dd/MM/yyyy HH:mm".
	 */
	private String formatFechaAyerHoy(Date fecha) {
		
		DateFormat dateFormatterFechaHora = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
		DateFormat dateFormatterFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		DateFormat dateFormatterHora = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

		String sFecha; 
		
		Calendar calendar = Calendar.getInstance();
		String sHoy = dateFormatterFecha.format(calendar.getTime());
		// Calendar rolls month and year back as needed, so yesterday stays right on the first of a
		// month.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		String sAyer = dateFormatterFecha.format(calendar.getTime());
		String sAnalizar = dateFormatterFecha.format(fecha);

		if (sAnalizar.equalsIgnoreCase(sHoy)) {
			sFecha = "Hoy "+dateFormatterHora.format(fecha);
		}
		else if (sAnalizar.equalsIgnoreCase(sAyer)) {
			sFecha = "Ayer "+dateFormatterHora.format(fecha);
		}
		else {
			sFecha = dateFormatterFechaHora.format(fecha);
		}
		
		return sFecha;
    }

    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Utils.Log("Position/Id: "+position+"/"+id);

        // id here is the _id column from the list cursor, which is the Noticias rowid.
        Cursor c = Globals.db.rawQuery("SELECT titulo,link FROM Noticias WHERE rowid="+id, null);
        if (c.moveToFirst()) {
        	String titulo = c.getString(0);
        	String link = c.getString(1);
        	
        	Utils.Log(link);
        	
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // Preference from the settings screen; when unset, links open in the in-app
            // PaginaWebActivity.
            boolean useExternalNavigator = settings.getBoolean("external_navigator", false);
            
            if (useExternalNavigator) {
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            	this.startActivity(intent);
            }
            else {
            	Intent intent = new Intent(this, PaginaWebActivity.class);
            	intent.putExtra("title", titulo);
            	intent.putExtra("url", link);
            	this.startActivity(intent);
            }
        }
        // Closed whether or not a row was found.
        c.close();
    }
    
    
    
	// El AsyncTask se define con 3 tipos:
	// 1- El tipo de datos que se pasa al inicio (como parametro al método execute) y a doInBackground
	// 2- El tipo de datos que se pasa de background a publishProgres y se recoge en onProgressUpdate
	// 3- El tipo de datos que se pasa de doInBackground a onPostExecute (resultado)
    // El tipo de datos 1 se necesita declarar su uso en el método doInBackground como varargs
	private class FeedsDownloader extends AsyncTask<Void, String, Void> {

		/**
		 * Runs on the UI thread before doInBackground, so the dialog is up and the counter is zero
		 * before any insert.
		 */
		protected void onPreExecute() {
			Utils.Log("onPreExecute");
			super.onPreExecute();
			progressDialog.show();
			nuevasNoticias = 0;
		}

		/**
		 * Runs on a worker thread; the database writes here go through the shared Globals.db
		 * connection.
		 */
		protected Void doInBackground(Void... args) {

			// Formats are tried in order: RFC 822 style pubDate, then ISO-like dc:date with a
			// numeric zone, then the pattern below that ends at the fraction's dot.
			DateFormat dateFormatterRssPubDate = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			DateFormat dateFormatterRssDcDate = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			// The seven fractional digits are left unparsed: SimpleDateFormat would read them as milliseconds.
			DateFormat dateFormatterRssPubDateFotocasa = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.", Locale.ENGLISH);
			// Storage format for fecha; its fields run from largest to smallest, so text order
			// matches time order for ORDER BY and the pruning DELETE.
			DateFormat dateFormatterSQLite = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The setting is stored as a string; a value that is not an integer makes parseInt
			// throw. Default is 7 days.
			int dias = Integer.parseInt(sharedPref.getString("cache_days", "7"));
			
			Calendar calendarCache = Calendar.getInstance();
			// dateCache is now minus dias days; older items are skipped below and removed at the
			// end.
			calendarCache.add(Calendar.DATE, -dias);
			Date dateCache = calendarCache.getTime();
			
			// Recorrer cada fuente activa
			for(Fuente f : Globals.listaFuentes) {

				if (f.activa) {
					Utils.Log("Feed: "+ f.nombre);
					publishProgress("Actualizando " + f.nombre+ "...");
					// Each feed is saved to a file named after the source and then parsed from
					// that file, overwriting the previous download.
					Utils.downloadFile(getApplicationContext(), f.feed, f.nombre+".xml");
					XMLParser parser = new XMLParser();
					Document doc = parser.getDomElementFromFile(getApplicationContext(), f.nombre+".xml");
					// A feed that yields no document is skipped; the other sources still update.
					if (doc != null) {
						NodeList nl = doc.getElementsByTagName("item");
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							String title = parser.getCDataValue(e, "title");
							String link = parser.getCDataValue(e, "link");
							String pubdate = parser.getCDataValue(e, "pubDate");
							String dcdate = parser.getCDataValue(e, "dc:date");
							
							Utils.Log("pubdate: " + pubdate);
							Utils.Log("dcdate: " + dcdate);
							
							Date fecha = null;
							String parsedate = pubdate;
							// An empty pubDate falls back to dc:date.
							if (parsedate.length() == 0) {
								parsedate = dcdate;
							}
							// The flag chains the parsers: each later pattern is tried only if
							// every earlier one failed.
							boolean parsedateerror = false;
							try {
								fecha = dateFormatterRssPubDate.parse(parsedate);
							} catch (java.text.ParseException ex) {
								Utils.Log("Error: " + ex.getMessage());
								parsedateerror = true;
							}
							if (parsedateerror) {
								parsedateerror = false;
								try {
									fecha = dateFormatterRssDcDate.parse(parsedate);
								} catch (java.text.ParseException ex) {
									Utils.Log("Error: " + ex.getMessage());
									parsedateerror = true;
								}
							}
							
							// Control adicional para el formato de fecha en formato del feed de fotocasa
							if (parsedateerror) {
								parsedateerror = false;
								try {
									fecha = dateFormatterRssPubDateFotocasa.parse(parsedate);
								} catch (java.text.ParseException ex) {
									Utils.Log("Error: " + ex.getMessage());
									parsedateerror = true;
								}
							}

							// If all three patterns fail, the item is dated now, so it counts as
							// fresh and is kept.
							if (parsedateerror) {
								fecha = new Date();
							}
							
							if (fecha.after(dateCache)) {
								// Items are deduplicated by link, so an already stored link is
								// never inserted again, even if its title changed.
								Cursor c = Globals.db.rawQuery("SELECT fuente FROM Noticias WHERE link=?", new String[]{link});
								if (c.getCount() == 0) {
									// NO existe ese link, por tanto, la insertamos
									Globals.db.execSQL("INSERT INTO Noticias " +
										"(fuente,fecha,titulo,link) " +
										"VALUES (?,?,?,?)", 
										new String[]{f.id, dateFormatterSQLite.format(fecha), title, link});
									nuevasNoticias++;
								}
								c.close();
							}
							
							Utils.Log("Title: "+ title);
						}
					}
					else {
						Utils.Log("No valid document.");
					}
				}
			}

			// Deleting old rows runs after all sources, whether or not any download worked.
			publishProgress("Borrando noticias antiguas...");
			DateFormat dateFormatterSQLiteSoloFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			// The cutoff is date only, and string comparison keeps every row from the cutoff day:
			// with cutoff day D, "D 08:00:00" sorts after "D", so it stays, while any row from an
			// earlier day is deleted.
			String fechaCache = dateFormatterSQLiteSoloFecha.format(dateCache);
			Utils.Log("Delete lo anterior a "+fechaCache);
			String sql = "DELETE FROM Noticias WHERE fecha < ?";
			Globals.db.execSQL(sql, new String[]{fechaCache});

			return null;
		}

		// Progreso al actualizar cada fuente de noticias
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread with the message passed to publishProgress for each source.
			progressDialog.setMessage(progress[0]);
			super.onProgressUpdate(progress);
		}

		// Resultado tras actualizar todas las fuentes (feeds)
		protected void onPostExecute(Void v) {
			Utils.Log("onPostExecute");
			progressDialog.dismiss();
			Toast.makeText(MainActivity.this, "Añadidas "+nuevasNoticias+" nuevas noticias.", 4).show();
			// Rebuilds the list so new rows appear and deleted ones disappear.
			mostrarNoticias();
		}
	}	

}
