/*
 * Robolectric tests for Principal, the activity that hosts the app's WebView. They cover the
 * address loaded from the launcher or from an intent's "url" extra, which links stay in the
 * WebView and which go to other apps, and the offline panel. They also cover back navigation,
 * recreation, JavaScript alert, confirm and prompt dialogs, and file choosing with an optional
 * camera capture. The rest covers downloads through DownloadManager and the update offer that
 * Suplentes answers. The static helpers here are also used by AvisosTest and PuenteTest. Most
 * tests open the activity through controlador, which stamps the "revisado" preference first so an
 * update dialog does not appear during other checks.
 */
package com.bralador.misistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    Context app = RuntimeEnvironment.getApplication();

    /** Abre Principal con la búsqueda de actualización ya hecha, para que ningún diálogo se cruce. */
    static ActivityController<Principal> controlador(Intent intent) {
        // commit makes the current time stored as "revisado" visible before setup starts the
        // activity, so the update check counts as just done.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong("revisado", System.currentTimeMillis()).commit();
        return Robolectric.buildActivity(Principal.class, intent).setup();
    }

    /**
     * Shorthand for tests that need only the started activity, not its lifecycle controller.
     */
    static Principal abrir(Intent intent) { return controlador(intent).get(); }

    /**
     * The path is left as given. The tests use both relative paths, which are resolved against
     * Principal.BASE, and absolute addresses, which are loaded or sent outside.
     */
    static Intent conUrl(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), Principal.class).putExtra("url", url);
    }

    /**
     * Only addresses passed to loadUrl are seen here, not moves through history or script.
     */
    static String cargada(Principal p) { return shadowOf(p.web).getLastLoadedUrl(); }

    @Test
    public void abreDesdeElLanzador() {
        Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Principal.class.getName(), lanzar.getComponent().getClassName());
        Principal p = abrir(lanzar);
        assertEquals(Principal.INICIO, cargada(p));
        // The bridge must report version 4, and the recents entry must carry the app's label.
        assertEquals(4, PuenteTest.puente(p).version());
        ActivityManager.TaskDescription td = ReflectionHelpers.getField(p, "mTaskDescription");
        assertEquals("Mi Sistema", td.getLabel());
        assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher));
        assertEquals(View.GONE, p.pantallaError.getVisibility());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel exists right after startup, before notifications are turned on.
        assertNotNull(nm.getNotificationChannel(Avisos.CANAL));
    }

    @Test
    public void abreLaDireccionDelIntent() {
        ActivityController<Principal> c = controlador(conUrl("/pedidos/?ir=5"));
        Principal p = c.get();
        // The leading slash of "/pedidos/?ir=5" is dropped when it is appended to BASE, which ends
        // in a slash.
        assertEquals(Principal.BASE + "pedidos/?ir=5", cargada(p));

        // A second intent for the pedidos page does not reload. The id after ir= is passed to the
        // page's msIrNativo as a JSON string, and the loaded address stays the first one.
        c.newIntent(conUrl("/pedidos/?ir=7"));
        assertEquals("window.msIrNativo&&msIrNativo(\"7\")", shadowOf(p.web).getLastEvaluatedJavascript());
        assertEquals(Principal.BASE + "pedidos/?ir=5", cargada(p));
        // An absolute address on the app's own site is loaded directly, replacing the current
        // page.
        c.newIntent(conUrl("https://empresa.example/caja/"));
        assertEquals("https://empresa.example/caja/", cargada(p));

        // A foreign address is handed to another app with ACTION_VIEW, and the activity itself
        // loads INICIO. An empty url also gives INICIO.
        Principal fuera = abrir(conUrl("https://otro.example/x"));
        Intent visto = shadowOf(fuera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visto.getAction());
        assertEquals("https://otro.example/x", visto.getDataString());
        assertEquals(Principal.INICIO, cargada(fuera));
        assertEquals(Principal.INICIO, cargada(abrir(conUrl(""))));
    }

    @Test
    public void enrutaLosEnlaces() {
        Principal p = abrir(null);
        WebViewClient wc = shadowOf(p.web).getWebViewClient();
        // These must stay in the WebView (false means do not override): https on the site or a
        // subdomain, plus blob, data, about and javascript addresses.
        for (String dentro : new String[]{"https://empresa.example/x", "https://app.empresa.example/",
                "blob:https://empresa.example/1", "data:text/html,hola", "about:blank", "javascript:void(0)"}) {
            assertFalse(dentro, wc.shouldOverrideUrlLoading(p.web, dentro));
        }
        assertNull(shadowOf(p).getNextStartedActivity());
        // These must go outside: other schemes, plain http even on the same host, a host that only
        // ends in the site's name, and one that only starts with it.
        for (String fuera : new String[]{"tel:5551234", "mailto:a@b.example", "http://empresa.example/x",
                "https://notempresa.example/", "https://empresa.example.otro.example/"}) {
            assertTrue(fuera, wc.shouldOverrideUrlLoading(p.web, fuera));
            Intent visto = shadowOf(p).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, visto.getAction());
            assertEquals(fuera, visto.getDataString());
        }

        // An intent: address naming a package that is not installed, with a browser fallback
        // address in S.browser_fallback_url.
        String intentUri = "intent://scan/#Intent;scheme=zxing;package=com.ejemplo.lector;"
                + "S.browser_fallback_url=https%3A%2F%2Fotro.example%2Flector;end";
        assertTrue(wc.shouldOverrideUrlLoading(p.web, intentUri));
        Intent visto = shadowOf(p).getNextStartedActivity();
        // The parsed intent is launched as BROWSABLE with no explicit component, so it cannot
        // target a specific activity.
        assertTrue(visto.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(visto.getComponent());
        // From here Robolectric starts only intents that resolve. The intent above no longer
        // starts, and the fallback must open in the browser registered for that address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new ActivityInfo();
        navegador.activityInfo.packageName = "com.ejemplo.navegador";
        navegador.activityInfo.name = "Navegador";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.example/lector")), navegador);
        assertTrue(wc.shouldOverrideUrlLoading(p.web, intentUri));
        assertEquals("https://otro.example/lector", shadowOf(p).getNextStartedActivity().getDataString());
    }

    /**
     * Request for INICIO built by hand. Only isForMainFrame varies, because the error handling
     * depends on it.
     */
    static WebResourceRequest pedido(final boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Principal.INICIO); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void panelSinConexionAtrasYRecreacion() {
        ActivityController<Principal> c = controlador(conUrl("/pedidos/"));
        Principal p = c.get();
        WebViewClient wc = shadowOf(p.web).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error in a subresource leaves the page alone; only a main-frame error shows the
        // panel.
        wc.onReceivedError(p.web, pedido(false), error);
        assertEquals(View.GONE, p.pantallaError.getVisibility());
        wc.onReceivedError(p.web, pedido(true), error);
        assertEquals(View.VISIBLE, p.pantallaError.getVisibility());
        ViewGroup panel = (ViewGroup) p.pantallaError;
        assertEquals("Sin conexión a internet", ((TextView) panel.getChildAt(0)).getText().toString());
        // Child 0 is the message and child 2 the retry button. Retrying hides the panel and
        // reloads; when the WebView sits on about:blank, retrying loads INICIO instead.
        panel.getChildAt(2).performClick();
        assertEquals(View.GONE, p.pantallaError.getVisibility());
        assertEquals(1, shadowOf(p.web).getReloadInvocations());
        p.web.loadUrl("about:blank");
        panel.getChildAt(2).performClick();
        assertEquals(Principal.INICIO, cargada(p));

        // Atrás: primero la historia, luego al fondo sin cerrar
        shadowOf(p.web).pushEntryToHistory(Principal.BASE + "pedidos/");
        shadowOf(p.web).pushEntryToHistory(Principal.BASE + "caja/");
        // The first back press goes back one history entry. With nothing left behind, the next one
        // moves the task to the back without finishing the activity.
        p.onBackPressed();
        assertEquals(Principal.BASE + "pedidos/", p.web.getUrl());
        p.onBackPressed();
        assertTrue(shadowOf(p).isTaskMovedToBack());
        assertFalse(p.isFinishing());

        // The recreated activity must show the same page, so the WebView state is saved and
        // restored.
        c.recreate();
        assertEquals(Principal.BASE + "pedidos/", c.get().web.getUrl());
    }

    /**
     * Runs pending main-looper work first, so a dialog posted there exists before the latest one
     * is read.
     */
    static AlertDialog ultimoDialogo() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so the dialog's listeners finish before the result is checked.
     */
    static void pulsar(AlertDialog d, int boton) {
        d.getButton(boton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dialogosDeLaPagina() {
        Principal p = abrir(null);
        WebChromeClient cc = shadowOf(p.web).getWebChromeClient();
        // The JsResult callback does nothing; the test reads getResult after the dialog closes.
        JsResult alerta = new JsResult(r -> { });
        assertTrue(cc.onJsAlert(p.web, Principal.INICIO, "Listo", alerta));
        AlertDialog d = ultimoDialogo();
        // Alerts cannot be dismissed with back, so the page always gets its answer through OK.
        assertFalse(shadowOf(d).isCancelable());
        pulsar(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(alerta.getResult());

        JsResult si = new JsResult(r -> { });
        cc.onJsConfirm(p.web, Principal.INICIO, "¿Borrar?", si);
        pulsar(ultimoDialogo(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(si.getResult());
        JsResult atras = new JsResult(r -> { });
        cc.onJsConfirm(p.web, Principal.INICIO, "¿Borrar?", atras);
        // Cancelling a confirm must still answer the page, with false.
        ultimoDialogo().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(atras.getResult());

        JsPromptResult texto = new JsPromptResult(r -> { });
        cc.onJsPrompt(p.web, Principal.INICIO, "¿Nombre?", "Ana", texto);
        d = ultimoDialogo();
        // The prompt's text field is the first child of the dialog's custom view; what it holds
        // when OK is pressed is returned.
        EditText campo = (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
        campo.setText("Luisa");
        pulsar(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Luisa", texto.getStringResult());
        JsPromptResult cancelado = new JsPromptResult(r -> { });
        // A null default value is accepted, and Cancel answers with no result.
        cc.onJsPrompt(p.web, Principal.INICIO, "¿Nombre?", null, cancelado);
        pulsar(ultimoDialogo(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(cancelado.getResult());
    }

    static class Pedido extends WebChromeClient.FileChooserParams {
        final String[] tipos; final boolean captura;
        Pedido(boolean captura, String... tipos) { this.tipos = tipos; this.captura = captura; }
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return tipos; }
        public boolean isCaptureEnabled() { return captura; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /**
     * Keeps what the page receives. llego tells an answer of null apart from no answer at all.
     */
    static class Respuesta implements ValueCallback<Uri[]> {
        Uri[] valor; boolean llego;
        public void onReceiveValue(Uri[] v) { valor = v; llego = true; }
    }

    /**
     * onShowFileChooser must return true, taking the request; the helper returns the intent then
     * started for a result.
     */
    Intent elegir(Principal p, Respuesta r, Pedido pedido) {
        assertTrue(shadowOf(p.web).getWebChromeClient().onShowFileChooser(p.web, r, pedido));
        return shadowOf(p).getNextStartedActivityForResult().intent;
    }

    @Test
    public void subeArchivoOFoto() throws Exception {
        Principal p = abrir(null);
        Respuesta galeria = new Respuesta();
        Intent elegido = elegir(p, galeria, new Pedido(false, "image/*"));
        assertEquals(Intent.ACTION_CHOOSER, elegido.getAction());
        // With images accepted and no capture, the chooser offers the camera as an extra entry
        // whose output goes to p.fotoUri.
        Intent camara = (Intent) elegido.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        assertEquals(p.fotoUri, camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Uri foto = Uri.parse("content://media/external/images/media/9");
        // A picked item comes back with its data URI, which is passed to the page as the only
        // element.
        shadowOf(p).receiveResult(elegido, Activity.RESULT_OK, new Intent().setData(foto));
        assertEquals(foto, galeria.valor[0]);

        Respuesta conCamara = new Respuesta();
        // With capture asked for and images accepted, the camera starts directly instead of a
        // chooser.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, elegir(p, conCamara, new Pedido(true, "image/*")).getAction());
        // One byte is written into the photo file to act as the capture. The null result intent
        // then still delivers fotoUri.
        try (FileOutputStream out = new FileOutputStream(Archivos.archivo(p, p.fotoUri))) { out.write(1); }
        p.onActivityResult(Principal.PEDIR_ARCHIVO, Activity.RESULT_OK, null);
        assertEquals(p.fotoUri, conCamara.valor[0]);

        // La regla de tipos: sin lista o con imágenes hay cámara; con otros tipos, no
        for (String[] tipos : new String[][]{{}, {""}, {"application/pdf", ".png"}, {".jpg"}}) {
            Intent i = elegir(p, new Respuesta(), new Pedido(false, tipos));
            assertNotNull(String.join(",", tipos), i.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        }
        Respuesta pdf = new Respuesta();
        Intent soloPdf = elegir(p, pdf, new Pedido(true, "application/pdf"));
        assertEquals(Intent.ACTION_CHOOSER, soloPdf.getAction());
        // With only PDF accepted the capture flag is ignored: there is no camera entry and fotoUri
        // is cleared.
        assertNull(soloPdf.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        assertNull(p.fotoUri);
        // A cancelled choice still answers the page with null. WebView needs every chooser
        // callback answered before it will open another.
        p.onActivityResult(Principal.PEDIR_ARCHIVO, Activity.RESULT_CANCELED, null);
        assertTrue(pdf.llego);
        assertNull(pdf.valor);
    }

    /**
     * Keeps the id of the last row the query returns and fetches that request from the
     * DownloadManager shadow.
     */
    static DownloadManager.Request ultimaDescarga(DownloadManager dm) {
        Cursor c = dm.query(new DownloadManager.Query());
        long id = -1;
        while (c.moveToNext()) id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request req = shadowOf(dm).getRequest(id);
        c.close();
        return req;
    }

    @Test
    public void descargaDesdeLaPagina() {
        Principal p = abrir(null);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A blob address enqueues nothing.
        shadowOf(p.web).getDownloadListener().onDownloadStart("blob:https://empresa.example/5", "UA", null, "text/csv", 3);
        assertEquals(0, shadowOf(dm).getRequestCount());
        // The session cookie stored for BASE and the page's user agent must be copied into the
        // request headers, so the server sees the same session.
        CookieManager.getInstance().setCookie(Principal.BASE, "sesion=abc");
        shadowOf(p.web).getDownloadListener().onDownloadStart(Principal.BASE + "reportes/ventas",
                "Navegador/1", "attachment; filename=\"ventas.pdf\"", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request req = ultimaDescarga(dm);
        assertEquals(Uri.parse(Principal.BASE + "reportes/ventas"), shadowOf(req).getUri());
        assertTrue(shadowOf(req).getRequestHeaders().toString(), shadowOf(req).getRequestHeaders().contains(
                Pair.create("Cookie", "sesion=abc")));
        assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("User-Agent", "Navegador/1")));
        // The file name comes from the Content-Disposition header, the file goes into the public
        // Download folder, and a toast names it.
        assertTrue(shadowOf(req).getDestination().toString(), shadowOf(req).getDestination().toString().endsWith("/Download/ventas.pdf"));
        assertEquals("Descargando ventas.pdf\u2026", ShadowToast.getTextOfLatestToast());
    }

    /** Espera el diálogo que trae la respuesta del suplente. */
    static AlertDialog esperarDialogo() throws Exception {
        // The answer arrives on another thread, so this polls until a dialog exists.
        Suplentes.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void buscaActualizacionAlAbrirYDesdeLaPagina() throws Exception {
        // No "revisado" stamp is written here, so opening runs the update check and Suplentes
        // answers with version 2.2.0.
        Suplentes.arrancar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        AlertDialog d = esperarDialogo();
        assertEquals("Nueva versión de Mi Sistema", shadowOf(d).getTitle());
        assertTrue(shadowOf(d).getMessage().toString().contains("(2.2.0)"));
        pulsar(d, AlertDialog.BUTTON_NEGATIVE);

        // The dialog record is reset and a second activity opened, with a real second for any
        // answer. The stamp left by the first check must keep it from asking again.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Principal.class).setup();
        Thread.sleep(1000);
        assertNull("a las pocas horas no se vuelve a preguntar", ultimoDialogo());
        // La respuesta que llega a una actividad ya destruida al girar la pantalla no abre el diálogo
        ActivityController<Principal> girada = controlador(null);
        // An offer that reaches an already destroyed activity must not show a dialog.
        girada.pause().stop().destroy();
        girada.get().ofrecerActualizacion(new JSONObject("{\"versionCode\":5}"));
        assertNull(ultimoDialogo());

        // Asking from the page skips the stamp and checks again.
        PuenteTest.puente(p).buscarActualizacion();
        assertEquals("Nueva versión de Mi Sistema", shadowOf(esperarDialogo()).getTitle());
    }

    @Test
    public void instalaLaActualizacion() throws Exception {
        Principal p = abrir(null);
        JSONObject info = new JSONObject(
                "{\"versionCode\":5,\"versionName\":\"2.2.0\",\"apk\":\"descargas/MiSistema-5.apk\"}");
        p.ofrecerActualizacion(info);
        pulsar(ultimoDialogo(), AlertDialog.BUTTON_POSITIVE);
        // Without permission to install packages, the user is sent to the unknown-sources setting
        // for this package. "revisado" is set to 0 so the offer comes back at the next start.
        Intent ajustes = shadowOf(p).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:" + app.getPackageName(), ajustes.getDataString());
        assertEquals(0, app.getSharedPreferences("app", Context.MODE_PRIVATE).getLong("revisado", -1));

        // Once installs are allowed, the "apk" path is resolved against BASE and downloaded
        // through DownloadManager.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        p.ofrecerActualizacion(info);
        pulsar(ultimoDialogo(), AlertDialog.BUTTON_POSITIVE);
        DownloadManager.Request req = ultimaDescarga(dm);
        assertEquals(Uri.parse(Principal.BASE + "descargas/MiSistema-5.apk"), shadowOf(req).getUri());
        // While the download is still pending nothing starts. Once it is marked successful, one
        // more second of looper time brings up the installer intent with the APK MIME type.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(p).getNextStartedActivity());
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent instalar = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());

        p.ofrecerActualizacion(info);
        pulsar(ultimoDialogo(), AlertDialog.BUTTON_POSITIVE);
        // A failed download ends in an error toast instead of the installer.
        shadowOf(ultimaDescarga(dm)).setStatus(DownloadManager.STATUS_FAILED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("No se pudo descargar la actualización.", ShadowToast.getTextOfLatestToast());
    }
}
