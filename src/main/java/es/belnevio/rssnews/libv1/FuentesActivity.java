/*
 * Shows the shared news sources as a checkable list and lets the user switch each one on or off.
 * Taps change the Fuente objects in Globals.listaFuentes in place; MainActivity writes those flags
 * to the database when this screen returns. A banner ad loads below the list.
 */
package es.belnevio.rssnews.libv1;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FuentesActivity extends ListActivity {

	
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // Must still come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fuentes);

        TextView txtHeader = findViewById(R.id.header_title);
        txtHeader.setText("Seleccionar Fuentes de Noticias");

        // The adapter is backed by the shared list itself, so later toggles change the same
        // objects MainActivity saves.
        FuenteAdapter adapter = new FuenteAdapter(this, R.layout.fuentes_item, Globals.listaFuentes);
        setListAdapter(adapter);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
        Fuente fuente = (Fuente)l.getItemAtPosition(position);
        Utils.Log("Fuente: "+ fuente.nombre);
        Utils.Log("Position/Id: "+position+"/"+id);

        // Toggle whether the source is active
        fuente.activa = !fuente.activa;
        // Flipping the row's checked view directly keeps it in step with the new flag without
        // rebuilding the adapter.
        CheckedTextView ctv = v.findViewById(R.id.ctv_fuente);
        ctv.toggle();
        
    }	
	
	
}
