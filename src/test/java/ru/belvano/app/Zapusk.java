/*
 * Launches MainActivity under Robolectric and prints what it observes instead of asserting, driven
 * by comma-separated system properties. The first ssylka value becomes the launch intent and later
 * ones arrive through newIntent; then orientaciya values go to the AGCNative object and perehody
 * URLs to the WebView client, in that order. The static helpers are shared with MainActivityTest,
 * and paketWebView must run before each activity is built.
 */
package ru.belvano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

/* Запуск приложения. Хост — Robolectric; пакет WebView устройства, вызовы страницы (AGCNative)
   и вызовы WebView (shouldOverrideUrlLoading) делает этот класс, всё остальное — само приложение.
   mvn test -Dtest=Zapusk [-Dssylka=url,...] [-Dorientaciya=znachenie,...,unlock] [-Dperehody=url,...] */
@RunWith(RobolectricTestRunner.class)
public class Zapusk {

    /* Пакет WebView устройства: Bridge читает его имя и версию. */
    static void paketWebView() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(p);
    }

    /* Запрос перехода, как его передаёт WebView; клиент читает из него только адрес. */
    static WebResourceRequest zapros(String url) {
        Uri u = Uri.parse(url);
        // Every method other than getUrl returns null, so a client calling a method with a
        // primitive return type on this request would get a NullPointerException from the proxy.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? u : null);
    }

    /* Строка состояния и панель навигации скрыты (Robolectric хранит это в InsetsController окна). */
    static boolean paneliSkryty(Activity a) {
        int vidimye = ((InsetsController) a.getWindow().getInsetsController()).getRequestedVisibleTypes();
        // Masks the requested visible types with the status and navigation bar bits; any set bit,
        // even navigation bars alone, gives false.
        return (vidimye & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars())) == 0;
    }

    private static String[] spisok(String imya) {
        String s = System.getProperty(imya);
        // A missing property yields no entries, so the loops below are skipped; the -1 limit keeps
        // empty items, so a,, gives three entries, two of them empty.
        return (s == null) ? new String[0] : s.split(",", -1);
    }

    @Test
    public void zapusk() {
        paketWebView();
        String[] ssylki = spisok("ssylka");
        Intent intent = (ssylki.length > 0)
            ? new Intent(Intent.ACTION_VIEW, Uri.parse(ssylki[0]))
            : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> c =
            Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        MainActivity a = c.get();
        WebView wv = a.getBridge().getWebView();
        System.out.println("zagruzka: " + shadowOf(wv).getLastLoadedUrl());
        // Ссылки грузятся через 150 мс; следующие приходят в работающую activity (singleTask).
        for (int n = 0; n < ssylki.length; n++) {
            // The first link already went in the launch intent, so only later ones are delivered
            // to the running activity.
            if (n > 0) c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ssylki[n])));
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
            System.out.println("zagruzka: " + shadowOf(wv).getLastLoadedUrl());
        }
        System.out.println("orientaciya: " + ActivityInfo.screenOrientationToString(a.getRequestedOrientation()));
        System.out.println("paneli skryty: " + paneliSkryty(a));
        System.out.println("klient: " + shadowOf(wv).getWebViewClient().getClass().getName());
        Object ekran = shadowOf(wv).getJavascriptInterface("AGCNative");
        System.out.println("AGCNative: " + ekran.getClass().getName());

        for (String o : spisok("orientaciya")) {
            // Only the exact word unlock calls unlock; every other value, including an empty one,
            // is passed to lock.
            if (o.equals("unlock")) ((MainActivity.Ekran) ekran).unlock();
            else ((MainActivity.Ekran) ekran).lock(o);
            // Runs work posted by lock or unlock before the orientation is read.
            ShadowLooper.idleMainLooper();
            System.out.println(o + " -> " + ActivityInfo.screenOrientationToString(a.getRequestedOrientation()));
        }
        for (String url : spisok("perehody")) {
            boolean vneshnij = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, zapros(url));
            // Always draining the next started activity keeps an intent from one URL from being
            // reported for the next.
            Intent i = shadowOf(a).getNextStartedActivity();
            // nichego means the client kept the navigation out of the WebView but started no
            // activity.
            System.out.println(url + " -> " + (!vneshnij ? "v WebView" : (i == null) ? "nichego"
                : i.getAction() + " " + i.getData() + " " + i.getCategories() + " " + i.getComponent()));
        }
    }
}
