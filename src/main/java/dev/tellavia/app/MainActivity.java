package dev.tellavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The launcher: a WebView showing the page, with the Java half of the bridge as window.Relay. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Relay(this, web), "Relay");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }
}
