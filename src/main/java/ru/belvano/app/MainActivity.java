package ru.belvano.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URISyntaxException;
import java.util.Collections;

public class MainActivity extends BridgeActivity {

    /* Полифил: подменяет screen.orientation.lock/unlock вызовами нативного моста
       AGCNative (через Object.defineProperty, при ошибке — простым присваиванием).
       Повторная установка отсекается флагом window.__agcOrient. */
    private static final String POLIFIL =
        "(function(){try{if(!window.AGCNative||!screen.orientation||window.__agcOrient)return;" +
        "window.__agcOrient=1;" +
        "var lk=function(m){try{AGCNative.lock(String(m));}catch(e){}return Promise.resolve();};" +
        "var ul=function(){try{AGCNative.unlock();}catch(e){}};" +
        "try{Object.defineProperty(screen.orientation,'lock',{value:lk,configurable:true,writable:true});" +
        "Object.defineProperty(screen.orientation,'unlock',{value:ul,configurable:true,writable:true});}" +
        "catch(e){screen.orientation.lock=lk;screen.orientation.unlock=ul;}" +
        "ul();}catch(e){}})();";

    /* Телефон (<600dp) — только портрет, планшет — без ограничения ориентации. */
    private boolean planshet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // smallestScreenWidthDp does not depend on rotation, so a device stays a phone or a tablet
        // when turned.
        planshet = getResources().getConfiguration().smallestScreenWidthDp >= 600;

        // Полноэкранный режим и ориентация по умолчанию.
        skrytSistemnyePaneli();
        poUmolchaniyu();

        // Without a bridge or WebView, no client, bridge object or polyfill is installed.
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv != null) {
            // Свой клиент: платёжные страницы остаются внутри WebView.
            getBridge().setWebViewClient(new PlatezhnyjKlient(getBridge()));
            // Имя моста используется полифилом (window.AGCNative).
            wv.addJavascriptInterface(new Ekran(), "AGCNative");
            // Полифил выполняется до скриптов страницы.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // Only pages on this origin get the polyfill before their own scripts. Without
                // DOCUMENT_START_SCRIPT support it is installed only from onResume, into whatever
                // page is loaded then.
                WebViewCompat.addDocumentStartJavaScript(wv, POLIFIL, Collections.singleton("https://play-hub.example"));
            }
        }
        otkrytSsylku(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent() calls return the newest link.
        setIntent(intent);
        otkrytSsylku(intent);
    }

    /* Ссылки https на свой домен открываем в WebView с небольшой задержкой. */
    private void otkrytSsylku(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return;

        String host = (uri.getHost() == null) ? "" : uri.getHost().toLowerCase();
        // Only the exact domain or its subdomains are accepted. For example, "notplay-hub.example"
        // is rejected.
        if (!host.equals("play-hub.example") && !host.endsWith(".play-hub.example")) return;

        final WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv == null) return;
        // The load runs 150 ms later on the UI thread, through the WebView's message queue.
        wv.postDelayed(() -> wv.loadUrl(uri.toString()), 150);
    }

    /* При возврате в приложение ставим полифил ещё раз. */
    @Override
    public void onResume() {
        super.onResume();
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        // The polyfill's __agcOrient flag makes a repeated run on the same page a no-op.
        if (wv != null) wv.evaluateJavascript(POLIFIL, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can reappear after focus is lost, so they are hidden again each time focus
        // returns.
        if (hasFocus) skrytSistemnyePaneli();
    }

    /* Иммерсивный режим: системные полосы вызываются свайпом и прячутся сами. */
    private void skrytSistemnyePaneli() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ctrl =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
    }

    /* Ориентация по умолчанию: телефон — портрет по датчику, планшет — любая. */
    private void poUmolchaniyu() {
        setRequestedOrientation(planshet
            ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    // --- Мост для скриптов страницы: блокировка ориентации ---
    public class Ekran {
        /* lock("landscape") → ландшафт, "portrait" → портрет,
           иначе — любая ориентация по датчику. */
        @JavascriptInterface
        public void lock(String orient) {
            // Matching is by substring: "landscape-primary" gives landscape, "portrait-secondary"
            // gives portrait, and "any", "natural", null or "" give full sensor.
            final String o = (orient == null) ? "" : orient.toLowerCase();
            // JavascriptInterface methods run on a WebView background thread, so the orientation
            // change is posted to the UI thread.
            runOnUiThread(() -> {
                if (o.contains("landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (o.contains("portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            });
        }

        /* Возврат к ориентации по умолчанию. */
        @JavascriptInterface
        public void unlock() {
            runOnUiThread(MainActivity.this::poUmolchaniyu);
        }
    }

    /* Платёжные хосты и переходы после них грузятся внутри WebView;
       во время платежа внешние схемы, а также intent:, открываются другими приложениями. */
    private static class PlatezhnyjKlient extends BridgeWebViewClient {
        /* Флаг: WebView сейчас на платёжной странице. */
        private boolean vPlatezhe;

        // Хосты платёжных сервисов.
        private static final String[] PLATEZH = {
            "tbank-online.com", "tbank.ru", "t-bank.ru", "tinkoff.ru",
            "tinkoffbank.ru", "cloudpayments.ru", "nspk.ru"
        };

        PlatezhnyjKlient(Bridge bridge) { super(bridge); }

        // host == d или host заканчивается на "."+d (поддомен). Чужой домен,
        // где d стоит посередине, не подходит.
        private static boolean konchaetsya(String host, String d) {
            return host.equals(d) || host.endsWith("." + d);
        }

        private static boolean platezhnyj(String host) {
            for (String d : PLATEZH) if (konchaetsya(host, d)) return true;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            // Scheme and host are lowercased so that comparisons ignore case. A missing host
            // becomes "", which matches no domain.
            String scheme = (u.getScheme() == null) ? "" : u.getScheme().toLowerCase();
            String host = (u.getHost() == null) ? "" : u.getHost().toLowerCase();

            boolean isHttp = scheme.equals("http") || scheme.equals("https");

            if (isHttp) {
                // Свой домен — платёж закончен, дальше обработка по умолчанию.
                if (konchaetsya(host, "play-hub.example")) {
                    // Reaching the app's own domain ends payment mode, so later foreign schemes go
                    // to the default handling again.
                    vPlatezhe = false;
                    return super.shouldOverrideUrlLoading(view, request);
                }

                // Платёжный хост — грузим внутри WebView.
                if (platezhnyj(host)) {
                    vPlatezhe = true;
                    return false;
                }

                // Продолжение платежа (3DS и т.п.) — тоже в WebView.
                if (vPlatezhe && scheme.equals("https")) return false;

                // During a payment, only https continues inside the WebView. Plain http, and any
                // host outside a payment, goes to the default handling.
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Не http(s): во время платежа или для intent: — отдаём внешнему приложению.
            if (vPlatezhe || scheme.equals("intent")) {
                try {
                    Intent i;
                    if (scheme.equals("intent")) {
                        // An intent: URI can name any component of any app; clearing the component
                        // and selector, plus the BROWSABLE category added below, lets only
                        // activities that accept browsable links receive it.
                        i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                        i.setComponent(null);
                        i.setSelector(null);
                    } else {
                        i = new Intent(Intent.ACTION_VIEW, u);
                    }
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException | URISyntaxException | SecurityException ignored) { }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
