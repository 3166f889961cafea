/*
 * Sets this app's title, news feed address and ads app id in the shared Globals, then runs the
 * inherited SplashActivity startup.
 */
package es.belnevio.rssnews.noticiascoches;

import android.os.Bundle;

import es.belnevio.rssnews.libv1.Globals;
import es.belnevio.rssnews.libv1.SplashActivity;

public class RunActivity extends SplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /// Settings ///
        Globals.HeaderTitle = "Noticias de Coches";
       Globals.NewsFeeds = "http://api.feeds.example/apps/rssnews/key/noticiascoches";
        Globals.AdsAppId = "ca-app-pub-0000000000000000~0000000000";
        // The settings are assigned first so they are already in place when the inherited startup
        // runs.
        super.onCreate(savedInstanceState);
    }

}
