/*
 * Shows one news item in its own screen: the header shows the title from the starting intent and
 * the WebView loads its link; both values come only from that intent's extras.
 */
package es.belnevio.rssnews.libv1;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the news page of the extra "url" under a header with the extra "title".
 */
public class PaginaWebActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before setContentView, so this line must stay
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pagina_web);

        TextView txtHeader = findViewById(R.id.header_title);
        txtHeader.setText(getIntent().getStringExtra("title"));

        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
