package es.belnevio.rssnews.libv1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi") public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// This policy lets StrictMode allow network access on the main thread. The Runnable posted
		// in onResume hands its download to AsyncTask's executor, off the main thread.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	      StrictMode.setThreadPolicy(policy);
		}        

		MobileAds.initialize(this, Globals.AdsAppId);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		// Leer el fichero xml con las diferentes fuentes de noticias
		// Si se han cambiado los valores:
		//	- Actualizar los que existen
		//	- Anadir los nuevos
    	// Borrar las que esten en base de datos y no esten en fichero XML
        new Handler().postDelayed(new Runnable() {
        	
            @Override
            public void run() {
              AsyncTask.execute(new Runnable() {
              @Override
              public void run() {
        		boolean errorXML = false;
        		Utils.downloadFile(getApplicationContext(), Globals.NewsFeeds, "fuentes.xml");
        		// Leer fuentes
        		// Verificar en BD si son las mismas, si faltan o sobran
        		ArrayList<Fuente> listaFuentes = new ArrayList<Fuente>(); 
        		try {
        			String xml = Utils.readTextFile(getApplicationContext(), "fuentes.xml");
        			XMLParser parser = new XMLParser();
        			Document doc = parser.getDomElement(xml);
        			NodeList nl = doc.getElementsByTagName("source");
        			for (int i = 0; i < nl.getLength(); i++) {
        				Element e = (Element) nl.item(i);
        				Fuente f = new Fuente();
        				f.id = parser.getCDataValue(e, "id");
        				// Ids must be whole numbers: parseInt throws on anything else, inside this try.
        				Integer.parseInt(f.id);
        				f.nombre = parser.getCDataValue(e, "nombre");
        				f.feed = parser.getCDataValue(e, "feed");
        				listaFuentes.add(f);
        			}
        		}
        		catch(Exception e) {
        			// Any read or parse failure skips the sync. The sources already in the
        			// database are kept and reloaded below.
        			errorXML = true;
        		}
        		
        		if (!errorXML) {
    				HashSet<Integer> fuentesActuales = new HashSet<Integer>();
    				Cursor c = Globals.db.rawQuery("SELECT id FROM Fuentes ORDER BY id", null);
                    if (c.moveToFirst()) {
                        do {
                        	fuentesActuales.add(c.getInt(0));
                        } 
                        while(c.moveToNext());
                    }
                    c.close();
                    // Notifies only when sources existed before, so the first run, with an empty
                    // table, raises no notification.
                    boolean notificar = (fuentesActuales.size() > 0);
                    int nuevasFuentes = 0;
    				for (Fuente f : listaFuentes) {
    					// Ids were checked in the try above, so parseInt doesn't throw here.
    					int id = Integer.parseInt(f.id);
    					if (fuentesActuales.contains(id)) {
        					Globals.db.execSQL("UPDATE Fuentes SET nombre=?,feed=? WHERE id=?", 
        							new String[]{f.nombre, f.feed, f.id});
    						// After the loop, fuentesActuales holds only the ids in the database
    						// that are absent from the XML.
    						fuentesActuales.remove(id);
    					}
    					else {
        					// activa is not set here, so new sources take the column's default.
        					Globals.db.execSQL("INSERT INTO Fuentes (nombre,feed,id) VALUES (?,?,?)",
        							new String[]{f.nombre, f.feed, f.id});
        					nuevasFuentes++;
    					}
    				}
    				
    				for (int id : fuentesActuales) {
    					Globals.db.execSQL("DELETE FROM Fuentes WHERE id=?", new String[]{String.valueOf(id)});
    				}
    				
    				if (nuevasFuentes > 0 && notificar) {
    					Intent intent = new Intent(getApplicationContext(), FuentesActivity.class);
    					PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
    											
    					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
    							.setContentTitle(Globals.HeaderTitle)
    					        .setContentText("Hay "+nuevasFuentes+" nuevas fuentes de noticias.")
    					        .setSmallIcon(R.drawable.ic_stat_notify)
    					        .setContentIntent(pIntent);
    					
    					NotificationManager mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    					mManager.notify(1, mBuilder.build());
    				}
    			}
        		
        		// Releer las fuentes de base de datos
        		Globals.listaFuentes.clear();
        		// Reloaded from the database so activa flags and deletions are reflected.
        		// MainActivity and FuentesActivity read this list.
        		Cursor c = Globals.db.rawQuery("SELECT id,nombre,feed,activa FROM Fuentes", null);
                if (c.moveToFirst()) {
                    do {
                    	Fuente f = new Fuente();
                    	f.id = c.getString(0);
                    	f.nombre = c.getString(1);
                    	f.feed = c.getString(2);
                    	f.activa = (c.getInt(3) == 1);
                    	Globals.listaFuentes.add(f);
                    } 
                    while(c.moveToNext());
                }
                c.close();
        		
                // Empezar el activity main
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack.
                finish();
              }
              });
            }
        }, 2000);             
    }

}
