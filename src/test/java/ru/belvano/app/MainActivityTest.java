/*
 * Robolectric tests that build MainActivity and check what it is expected to do, through shadows:
 * the addresses loaded into its WebView, requested orientation on phone and tablet configurations,
 * the AGCNative page object, the WebView client's choices on payment and external navigations, and
 * hiding of system bars. Each test starts with zapustit, which registers the WebView package
 * before building the activity and fills the fields the other helpers read. A true result from
 * perehod is expected to leave one started activity for ushlo.
 */
package ru.belvano.app;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> c;
    private MainActivity a;
    private WebView wv;

    /**
     * Must run before any other helper; calling it again replaces c, a and wv with a new activity.
     */
    private void zapustit(Intent intent) {
        Zapusk.paketWebView();
        c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = c.get();
        wv = a.getBridge().getWebView();
    }

    private static Intent ssylka(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private String zagruzheno() {
        // Advances the main looper by 150 ms so delayed link loads run before the last URL is
        // read; without it only the start address would be seen.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        return shadowOf(wv).getLastLoadedUrl();
    }

    /* Переход, как его предлагает WebView установленному клиенту; true — не в WebView. */
    private boolean perehod(String url) {
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, Zapusk.zapros(url));
    }

    private Intent ushlo() {
        // Reading the next started activity removes it from the shadow's queue, so each call
        // returns a newer intent or null.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void zapuskNaTelefoneINaPlanshete() {
        zapustit(null);
        assertEquals("https://play-hub.example", shadowOf(wv).getLastLoadedUrl());
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        assertTrue(Zapusk.paneliSkryty(a));
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(a.getWindow(), wv).getSystemBarsBehavior());
        assertEquals(MainActivity.class.getName() + "$PlatezhnyjKlient",
            shadowOf(wv).getWebViewClient().getClass().getName());
        assertTrue(shadowOf(wv).getJavascriptInterface("AGCNative") instanceof MainActivity.Ekran);

        // The qualifier only affects activities built afterwards, hence the second zapustit; a
        // smallest width of 600dp is expected to leave orientation unspecified.
        RuntimeEnvironment.setQualifiers("sw600dp");
        zapustit(null);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test
    public void ssylkiNaSvojDomen() {
        zapustit(ssylka("https://play-hub.example/igra/7"));
        // The home address loads first; the link from the launch intent replaces it only after the
        // delay.
        assertEquals("https://play-hub.example", shadowOf(wv).getLastLoadedUrl());
        assertEquals("https://play-hub.example/igra/7", zagruzheno());

        c.newIntent(ssylka("https://m.play-hub.example/igra/8"));
        assertEquals("https://m.play-hub.example/igra/8", zagruzheno());

        // A host that merely ends with the domain text, and plain http on the domain itself, must
        // both be ignored, so the last URL stays the one from the earlier intent.
        c.newIntent(ssylka("https://notplay-hub.example/igra/9"));
        c.newIntent(ssylka("http://play-hub.example/igra/9"));
        assertEquals("https://m.play-hub.example/igra/8", zagruzheno());
    }

    @Test
    public void orientaciyaSoStranicy() {
        zapustit(null);
        MainActivity.Ekran ekran = (MainActivity.Ekran) shadowOf(wv).getJavascriptInterface("AGCNative");
        // Any landscape value maps to sensor landscape and any portrait value to sensor portrait;
        // null allows every rotation, and unlock returns to the phone default seen at launch.
        ekran.lock("landscape-primary");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        ekran.lock("portrait-secondary");
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        ekran.lock(null);
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, a.getRequestedOrientation());
        ekran.unlock();
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());

        // Полифил ставится заново при каждом возврате в приложение.
        wv.evaluateJavascript("0", null);
        c.pause().resume();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("AGCNative.lock"));
    }

    @Test
    public void platezhnyePerehody() {
        zapustit(null);
        assertFalse(perehod("https://pay.tbank.ru/forma"));
        // 3-D Secure на чужом хосте остаётся внутри, но только по https.
        assertFalse(perehod("https://acs.bank.example/3ds"));
        assertTrue(perehod("http://acs.bank.example/3ds"));
        // Drains the intent from the http case so the next ushlo returns the one for the bank
        // scheme.
        ushlo();
        assertTrue(perehod("bank://ok"));
        Intent i = ushlo();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("bank://ok"), i.getData());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Свой домен заканчивает платёж.
        assertFalse(perehod("https://play-hub.example/gotovo"));
        // After the own domain is visited, the same 3-D Secure host is expected to leave the
        // WebView, and the scheme intent no longer carries the browsable category.
        assertTrue(perehod("https://acs.bank.example/3ds"));
        ushlo();
        assertTrue(perehod("bank://ok"));
        assertFalse(ushlo().hasCategory(Intent.CATEGORY_BROWSABLE));

        // intent: уходит всегда, без компонента и селектора.
        Intent chuzhoj = ssylka("bank://oplata").setComponent(new ComponentName("com.chuzhoj", "com.chuzhoj.A"));
        chuzhoj.setSelector(new Intent().setComponent(new ComponentName("com.chuzhoj", "com.chuzhoj.B")));
        // Encoded as an intent: URI with an explicit component and selector; the started intent
        // must keep only the data, drop both targets and gain the browsable category.
        assertTrue(perehod(chuzhoj.toUri(Intent.URI_INTENT_SCHEME)));
        i = ushlo();
        assertEquals(Uri.parse("bank://oplata"), i.getData());
        assertNull(i.getComponent());
        assertNull(i.getSelector());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void hostSPlatezhnymDomenomVnutriNePlatezhnyj() {
        zapustit(null);
        // Lookalike hosts, one with the payment domain as leading labels and one sharing only its
        // trailing text, must not count as payment hosts and so leave the WebView.
        assertTrue(perehod("https://tbank.ru.other.example/"));
        assertTrue(perehod("https://nottbank.ru/"));
    }

    @Test
    public void polnyjEkranPosleVozvrataFokusa() {
        zapustit(null);
        // Bars are shown by hand first; losing focus must leave them visible, and only regaining
        // focus hides them.
        WindowCompat.getInsetsController(a.getWindow(), wv).show(WindowInsetsCompat.Type.systemBars());
        c.windowFocusChanged(false);
        assertFalse(Zapusk.paneliSkryty(a));
        c.windowFocusChanged(true);
        assertTrue(Zapusk.paneliSkryty(a));
    }
}
