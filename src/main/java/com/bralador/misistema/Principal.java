/*
 * Hosts one WebView that shows the site under BASE and wraps it with native services. onCreate
 * builds a frame holding the WebView with a hidden offline panel on top of it, configures the view
 * through prepararWeb, and then either restores saved state or loads the address taken from the
 * launching intent. The WebViewClient and WebChromeClient send link decisions, load errors, script
 * dialogs, file picking and downloads back into this activity's methods. Native results reach the
 * page through evaluateJavascript calls to optional window functions. The static activa and
 * visible fields expose the current instance, and a main-thread Handler carries work back from
 * background threads and polls the update download.
 */
package com.bralador.misistema;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class Principal extends Activity {

    /**
     * Ends with a slash, so the relative paths appended to it in direccionDe, buscarActualizacion
     * and descargarActualizacion must not start with one.
     */
    static final String BASE = "https://empresa.example/";

    /**
     * Host that abrirFuera treats as internal: the exact host or any subdomain of it, matched with
     * a leading dot, so a host that merely ends in the same letters does not count.
     */
    static final String DOMINIO = "empresa.example";

    /**
     * Fallback start page, used whenever an intent has no usable url extra or the target would
     * leave the site.
     */
    static final String INICIO = BASE + "ingresar/?app=1&origen=apk";

    /**
     * Request codes. PEDIR_ARCHIVO is matched in onActivityResult and PEDIR_PERMISO_AVISOS in
     * onRequestPermissionsResult, so each value must stay distinct.
     */
    static final int PEDIR_ARCHIVO = 1;
    static final int PEDIR_PERMISO_AVISOS = 2;

    /**
     * Latest instance, set in onCreate and onResume. onDestroy clears it only if it still points
     * to that same instance, so destroying an older activity does not wipe a newer one.
     */
    static Principal activa;

    /**
     * True only between onResume and onPause.
     */
    static boolean visible;

    WebView web;
    View pantallaError;
    /**
     * subida holds the pending file-chooser callback until it is answered, after which it is reset
     * to null. fotoUri is the camera output for the current pick and is null when no camera option
     * is offered. cargoAlgo becomes true once any page other than about:blank finishes loading.
     */
    ValueCallback<Uri[]> subida;
    Uri fotoUri;
    boolean cargoAlgo;

    /**
     * Bound to the main looper, so runnables posted from the update thread or from avisoEnPantalla
     * touch views on the UI thread.
     */
    final Handler manejador = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        activa = this;

        // Applied before any views are built, so a saved landscape lock is in place from the first
        // layout.
        aplicarOrientacionGuardada();

        // The TaskDescription constructor that takes a resource id exists only from API 28. Older
        // versions need the icon decoded into a Bitmap first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setTaskDescription(new ActivityManager.TaskDescription(
                getString(R.string.app_name),
                R.mipmap.ic_launcher,
                0xFF07060D));
        } else {
            setTaskDescription(new ActivityManager.TaskDescription(
                getString(R.string.app_name),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                0xFF07060D));
        }

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFF07060D);
        web = new WebView(this);
        raiz.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the WebView, so it draws on top and covers the page whenever it is visible.
        pantallaError = crearPantallaError();
        pantallaError.setVisibility(View.GONE);
        raiz.addView(pantallaError, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(raiz);

        prepararWeb();

        // restoreState runs after prepararWeb, so restored pages already have the clients and the
        // bridge. When there is nothing to restore, getUrl stays null and the intent's address is
        // loaded; a recreated activity keeps its page instead.
        if (guardado != null) web.restoreState(guardado);
        if (web.getUrl() == null) web.loadUrl(direccionDe(getIntent()));

        Avisos.alAbrirApp(this);

        // Buscar actualizacion en segundo plano (como mucho una vez cada 6 horas).
        buscarActualizacion(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void prepararWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        // Appends a marker to the engine's default agent string instead of replacing it, so the
        // standard tokens are kept.
        s.setUserAgentString(s.getUserAgentString() + " MiSistemaApp/" + BuildInfo.VERSION_CODE);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies from other origins are accepted for this view too, and they feed the Cookie
        // header that descargar forwards.
        cm.setAcceptThirdPartyCookies(web, true);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Puente JS: la web consulta y pide cosas nativas via window.MiSistemaApp.
        web.addJavascriptInterface(new Puente(this), "MiSistemaApp");

        // Both overloads delegate to abrirFuera, so old and new API levels behave the same.
        // Returning false keeps the load inside the WebView.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return abrirFuera(req.getUrl().toString());
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return abrirFuera(url);
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // Writes cookies to storage after every finished page, so the session survives if
                // the process is killed.
                CookieManager.getInstance().flush();
                if (!"about:blank".equals(url)) cargoAlgo = true;
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only a failed main-frame load shows the offline panel; failed images or scripts
                // are ignored. Nothing here hides the panel on a later success; only the
                // Reintentar button does.
                if (req.isForMainFrame()) mostrarError(true);
            }
        });

        // Replaces the default script dialogs with native AlertDialogs. Each handler returns true
        // to claim the dialog, and every way of closing it calls confirm or cancel on resultado,
        // so the page's script resumes.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                return elegirArchivo(cb, params);
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String mensaje, JsResult resultado) {
                // Not cancelable, so Aceptar is the only exit and confirm is always reached.
                new AlertDialog.Builder(Principal.this)
                    .setMessage(mensaje)
                    .setCancelable(false)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { resultado.confirm(); }
                    })
                    .show();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String mensaje, JsResult resultado) {
                // Back or an outside tap goes to the cancel listener, so the script sees the same
                // false as pressing Cancelar.
                new AlertDialog.Builder(Principal.this)
                    .setMessage(mensaje)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface d) { resultado.cancel(); }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { resultado.cancel(); }
                    })
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { resultado.confirm(); }
                    })
                    .show();
                return true;
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String mensaje, String valorPorDefecto, JsPromptResult resultado) {
                final EditText campo = new EditText(Principal.this);
                campo.setSingleLine(true);
                if (valorPorDefecto != null) campo.setText(valorPorDefecto);
                // Converts 20 dp to pixels. At density 2.0 that is 40 px on the sides and 20 px
                // (pad / 2) on top.
                int pad = (int) (20 * getResources().getDisplayMetrics().density);
                FrameLayout cont = new FrameLayout(Principal.this);
                cont.setPadding(pad, pad / 2, pad, 0);
                cont.addView(campo);
                new AlertDialog.Builder(Principal.this)
                    .setMessage(mensaje)
                    .setView(cont)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface d) { resultado.cancel(); }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { resultado.cancel(); }
                    })
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // Sends the field's text; an empty field confirms an empty string
                            // rather than cancelling.
                            resultado.confirm(campo.getText().toString());
                        }
                    })
                    .show();
                return true;
            }
        });

        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
                descargar(url, userAgent, contentDisposition, mimeType);
            }
        });
    }

    boolean abrirFuera(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();

        boolean interno = scheme.equals("https") && (host.equals(DOMINIO) || host.endsWith("." + DOMINIO));
        if (interno) return false;

        // These schemes carry in-page content or script, so they stay in the WebView.
        if (scheme.equals("blob") || scheme.equals("data") || scheme.equals("about") || scheme.equals("javascript")) {
            return false;
        }

        try {
            // For intent: URIs, clearing the component and selector and adding BROWSABLE means
            // resolution depends only on activities that accept browsable intents, not on a named
            // class. If nothing matches, the browser_fallback_url extra opens when present. It
            // returns true in both cases.
            if (scheme.equals("intent")) {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String fallback = intent.getStringExtra("browser_fallback_url");
                    if (fallback != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
                }
                return true;
            }
            // Every other address, such as tel:, mailto:, plain http or another host, goes to the
            // system viewer. A failure only shows a toast, and the method still returns true, so
            // the WebView never loads it.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, "No hay una app para abrir este enlace.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Turns the url extra into a full address. Example: "/pedidos/?ir=5" loses the slash and
     * becomes BASE + "pedidos/?ir=5", which is internal and is returned. Anything beginning with
     * "http" counts as absolute. An outside address is launched by abrirFuera as a side effect,
     * and INICIO is returned.
     */
    String direccionDe(Intent intent) {
        String url = intent == null ? null : intent.getStringExtra("url");
        if (url == null || url.length() == 0) return INICIO;
        if (url.startsWith("/")) url = url.substring(1);
        if (!url.startsWith("http")) url = BASE + url;
        if (abrirFuera(url)) return INICIO;
        return url;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent);
        String destino = intent.getStringExtra("url");
        // Without a url extra the current page is left untouched.
        if (destino == null || destino.length() == 0) return;
        String nueva = direccionDe(intent);
        String actual = web.getUrl();
        // Si ya estamos en la misma pagina, solo navegar al ?ir= de forma nativa
        String rutaNueva = Uri.parse(nueva).getPath();
        String rutaActual = actual == null ? null : Uri.parse(actual).getPath();
        // Only the paths are compared; host and query are ignored. Example: current /panel/?a=1
        // and new /panel/?ir=ventas share a path, so only "ventas" is passed to the page. If the
        // new address has no ir, nothing happens at all.
        if (rutaActual != null && rutaNueva != null && rutaActual.equals(rutaNueva)) {
            String ir = Uri.parse(nueva).getQueryParameter("ir");
            if (ir != null) {
                // JSONObject.quote yields a quoted, escaped string that is also a valid JavaScript
                // literal. The window.msIrNativo&& guard skips the call when the page does not
                // define the function.
                web.evaluateJavascript("window.msIrNativo&&msIrNativo(" + JSONObject.quote(ir) + ")", null);
            }
        } else {
            web.loadUrl(nueva);
        }
    }

    View crearPantallaError() {
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER);
        caja.setBackgroundColor(0xFF07060D);
        // Converts 24 dp to pixels for the padding, so the spacing is the same physical size on
        // every screen density.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        caja.setPadding(pad, pad, pad, pad);

        TextView titulo = new TextView(this);
        titulo.setText("Sin conexi\u00f3n a internet");
        titulo.setTextColor(0xFFFFFFFF);
        titulo.setTextSize(22);
        titulo.setGravity(Gravity.CENTER);

        TextView detalle = new TextView(this);
        detalle.setText("Revisa tu WiFi o datos m\u00f3viles y vuelve a intentar.");
        detalle.setTextColor(0xCCFFFFFF);
        detalle.setTextSize(15);
        detalle.setGravity(Gravity.CENTER);
        detalle.setPadding(0, pad / 2, 0, pad);

        Button reintentar = new Button(this);
        reintentar.setText("Reintentar");
        reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                mostrarError(false);
                String actual = web.getUrl();
                // A null, about: or data: address would not reach the site on reload, so the start
                // page is loaded instead.
                if (actual == null || actual.startsWith("about:") || actual.startsWith("data:")) {
                    web.loadUrl(INICIO);
                } else {
                    web.reload();
                }
            }
        });
        caja.addView(titulo);
        caja.addView(detalle);
        caja.addView(reintentar);
        return caja;
    }

    void mostrarError(boolean mostrar) {
        pantallaError.setVisibility(mostrar ? View.VISIBLE : View.GONE);
    }

    /**
     * Any earlier callback is answered with null first, so the WebView is never left waiting on
     * it. The method always returns true, claiming the request even when the picker fails to open.
     */
    boolean elegirArchivo(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams params) {
        if (subida != null) subida.onReceiveValue(null);
        subida = cb;
        fotoUri = null;

        String[] tipos = params.getAcceptTypes();
        boolean imagenes = true;
        // Camera capture is offered when the accept list is null, empty or starts with an empty
        // entry. Otherwise it is offered only if some entry starts with "image" or mentions
        // .jpg/.png. Example: ["application/pdf"] gives false and no camera.
        if (tipos != null && tipos.length > 0 && tipos[0].length() > 0) {
            imagenes = false;
            for (String t : tipos) {
                if (t.startsWith("image") || t.contains(".jpg") || t.contains(".png")) imagenes = true;
            }
        }

        Intent galeria = params.createIntent();
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            galeria.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent camara = null;
        if (imagenes) {
            // The timestamp in the name gives each capture its own file.
            fotoUri = Archivos.nuevo(this, "foto_" + System.currentTimeMillis() + ".jpg");
            camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camara.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
            // Grant flags apply to the intent's data and ClipData, not to extras, so the Uri is
            // also put in ClipData for the camera app to be allowed to write it.
            camara.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            camara.setClipData(ClipData.newRawUri("", fotoUri));
        }

        Intent elegido = camara;
        // With capture requested, the camera opens directly. Otherwise a chooser over the gallery
        // intent opens, with the camera added as an extra option.
        boolean soloCamara = camara != null && params.isCaptureEnabled();
        if (!soloCamara) {
            elegido = Intent.createChooser(galeria, "Elegir foto o archivo");
            if (camara != null) elegido.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camara});
        }

        try {
            startActivityForResult(elegido, PEDIR_ARCHIVO);
        } catch (Exception e) {
            // The callback is answered with null and released, so the next chooser request can
            // proceed.
            subida.onReceiveValue(null);
            subida = null;
            Toast.makeText(this, "No se pudo abrir la galer\u00eda ni la c\u00e1mara.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        if (pedido != PEDIR_ARCHIVO) {
            super.onActivityResult(pedido, resultado, datos);
            return;
        }
        // No pending callback means the result is stale, so it is dropped.
        if (subida == null) return;
        Uri[] res = null;
        // Results are gathered in priority order: ClipData items other than fotoUri, then the
        // single getData Uri, then the camera file if Archivos.tamano reports it non-empty.
        // Cancel, or no match, sends null, which the WebView treats as nothing chosen.
        if (resultado == RESULT_OK) {
            ArrayList<Uri> lista = new ArrayList<Uri>();
            if (datos != null && datos.getClipData() != null) {
                for (int i = 0; i < datos.getClipData().getItemCount(); i++) {
                    Uri u = datos.getClipData().getItemAt(i).getUri();
                    if (u != null && !u.equals(fotoUri)) lista.add(u);
                }
            }
            if (lista.isEmpty() && datos != null && datos.getData() != null) lista.add(datos.getData());
            if (lista.isEmpty() && fotoUri != null && Archivos.tamano(this, fotoUri) > 0) lista.add(fotoUri);
            if (!lista.isEmpty()) res = lista.toArray(new Uri[0]);
        }
        subida.onReceiveValue(res);
        subida = null;
    }

    void descargar(String url, String userAgent, String disposicion, String mimeType) {
        // Non-http addresses such as blob: or data: are ignored.
        if (!url.startsWith("http")) return;
        try {
            String nombre = URLUtil.guessFileName(url, disposicion, mimeType);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager fetches outside the WebView, so the session cookie and user agent
            // are copied onto the request.
            req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            req.addRequestHeader("User-Agent", userAgent);
            req.setMimeType(mimeType);
            req.setTitle(nombre);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(this, "Descargando " + nombre + "\u2026", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // On any failure the address goes to abrirFuera, which launches an external app only
            // for addresses outside DOMINIO; for an address inside it a toast tells of the failure.
            if (!abrirFuera(url)) Toast.makeText(this, "No se pudo descargar el archivo.", Toast.LENGTH_LONG).show();
        }
    }

    void imprimir(String trabajo) {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        // A null or blank job name falls back to "Mi Sistema"; otherwise the name is trimmed.
        String nombre = (trabajo == null || trabajo.trim().isEmpty()) ? "Mi Sistema" : trabajo.trim();
        pm.print(nombre, web.createPrintDocumentAdapter(nombre), new PrintAttributes.Builder().build());
    }

    /**
     * Only the exact string "horizontal" locks sensor landscape. Any other value, null included,
     * unlocks and stores false. The choice is saved in the "app" preferences for
     * aplicarOrientacionGuardada to reapply on the next onCreate.
     */
    void orientacion(String modo) {
        boolean horizontal = "horizontal".equals(modo);
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("horizontal", horizontal).apply();
        setRequestedOrientation(horizontal ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    void aplicarOrientacionGuardada() {
        boolean horizontal = getSharedPreferences("app", MODE_PRIVATE).getBoolean("horizontal", false);
        // Acts only when the stored value is true, so false leaves the default orientation in
        // force.
        if (horizontal) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    // Pide el permiso de notificaciones (Android 13+) para los avisos.
    void pedirPermisoAvisos() {
        // Records in the Avisos preferences that a request was made, before the dialog appears.
        Avisos.prefs(this).edit().putBoolean("pedido", true).apply();
        // Below API 33, or when the permission is already granted, the current state is reported
        // at once without a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PEDIR_PERMISO_AVISOS);
        } else {
            responderPermiso();
        }
    }

    @Override
    public void onRequestPermissionsResult(int pedido, String[] permisos, int[] resultados) {
        // Reports the state for granted and denied answers alike, reading it again through
        // Avisos.permiso instead of using the resultados array.
        if (pedido == PEDIR_PERMISO_AVISOS) responderPermiso();
    }

    void responderPermiso() {
        web.evaluateJavascript("window.msPermisoAvisos&&msPermisoAvisos(" + JSONObject.quote(Avisos.permiso(this)) + ")", null);
    }

    // Pasa un aviso a la web en el hilo principal.
    void avisoEnPantalla(final JSONObject p) {
        manejador.post(new Runnable() {
            @Override
            public void run() {
                // Checks web for null because the runnable may run after onDestroy has cleared it.
                // p.toString() is a JSON object literal, so it can be placed directly into the
                // script.
                if (web != null) web.evaluateJavascript("window.msAvisoNativo&&msAvisoNativo(" + p.toString() + ")", null);
            }
        });
    }

    void buscarActualizacion(final boolean forzar) {
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        long ahora = System.currentTimeMillis();
        // Skips the check when fewer than 6 h (21,600,000 ms) have passed since "revisado", unless
        // forzar is set. The stamp is written before the request, so a failed check also waits the
        // full interval. With no stamp stored, the default 0 makes the first check always run.
        if (!forzar && ahora - prefs.getLong("revisado", 0) < 6L * 60 * 60 * 1000) return;
        prefs.edit().putLong("revisado", ahora).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The timestamp parameter makes every URL distinct, which together with
                    // setUseCaches(false) avoids a cached copy.
                    URL url = new URL(BASE + "descargas/app.json?v=" + System.currentTimeMillis());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setUseCaches(false);
                    final JSONObject info;
                    try { info = new JSONObject(Avisos.leerTodo(conn.getInputStream())); } finally { conn.disconnect(); }
                    // Offers the update only when the server's versionCode exceeds this app's
                    // BuildInfo.VERSION_CODE. A missing field gives 0, and nothing is shown. The
                    // dialog is posted to the main thread because it cannot be built on this thread.
                    if (info.optInt("versionCode", 0) > BuildInfo.VERSION_CODE) {
                        manejador.post(new Runnable() { @Override public void run() { ofrecerActualizacion(info); } });
                    }
                } catch (Exception ignorar) {
                    // Sin red o servidor caido: se ignora.
                }
            }
        }).start();
    }

    void ofrecerActualizacion(final JSONObject info) {
        // Avoids showing a dialog on an activity that is already closing, or already destroyed, as
        // the old instance is when the screen rotates during the check.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
            .setTitle("Nueva versi\u00f3n de Mi Sistema")
            .setMessage("Hay una versi\u00f3n nueva de la app (" + info.optString("versionName") + ").\n\n"
                + info.optString("notas", "Mejoras y correcciones."))
            .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { descargarActualizacion(info); }
            })
            .setNegativeButton("Despu\u00e9s", null)
            .show();
    }

    void descargarActualizacion(final JSONObject info) {
        // Without permission to install packages on API 26+, "revisado" is reset to 0 so the next
        // unforced check runs at once. The settings screen opens and nothing is downloaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(this, "Permite a Mi Sistema instalar actualizaciones y vuelve a la app.", Toast.LENGTH_LONG).show();
            getSharedPreferences("app", MODE_PRIVATE).edit().putLong("revisado", 0).apply();
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
            return;
        }
        try {
            String urlApk = BASE + info.optString("apk", "descargas/MiSistema.apk");
            // The file goes in the app's own downloads folder and is named by versionCode. A
            // leftover copy with the same name is deleted first.
            File destino = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "MiSistema-" + info.optInt("versionCode") + ".apk");
            if (destino.exists()) destino.delete();
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(urlApk));
            req.setTitle("Mi Sistema " + info.optString("versionName"));
            req.setMimeType("application/vnd.android.package-archive");
            req.setDestinationUri(Uri.fromFile(destino));
            final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            final long id = dm.enqueue(req);
            Toast.makeText(this, "Descargando la actualizaci\u00f3n\u2026", Toast.LENGTH_SHORT).show();
            // Polls every 1000 ms by reposting the same runnable. Success or failure ends the
            // loop, and so does -1 when the query finds no row, as after the download is
            // cancelled; any other state schedules another check.
            manejador.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sondear el estado de la descarga y abrir el instalador al terminar.
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
                    int estado = -1;
                    if (c != null) {
                        if (c.moveToFirst()) estado = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        c.close();
                    }
                    if (estado == DownloadManager.STATUS_SUCCESSFUL) {
                        Intent inst = new Intent(Intent.ACTION_VIEW);
                        // Opens the installer with the content Uri from DownloadManager and a read
                        // grant, so the installer can read the file.
                        inst.setDataAndType(dm.getUriForDownloadedFile(id), "application/vnd.android.package-archive");
                        inst.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(inst);
                        } catch (Exception e) {
                            Toast.makeText(Principal.this, "Abre la descarga para instalar.", Toast.LENGTH_LONG).show();
                        }
                    } else if (estado == DownloadManager.STATUS_FAILED) {
                        Toast.makeText(Principal.this, "No se pudo descargar la actualizaci\u00f3n.", Toast.LENGTH_LONG).show();
                    } else if (estado != -1) {
                        manejador.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            web.loadUrl(BASE + "descargar/"); // plan B: abrir la web de descargas
        }
    }

    /**
     * While the offline panel is shown, Back sends the task to the background instead of moving
     * through history hidden under the panel. At the first page it also backgrounds the task
     * rather than finishing, which keeps the WebView session.
     */
    @Override
    public void onBackPressed() {
        if (pantallaError.getVisibility() == View.VISIBLE) {
            moveTaskToBack(true);
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        activa = this;
        web.onResume();
        // Called on every resume as well as in onCreate, so a first launch runs it twice.
        Avisos.alAbrirApp(this);
    }

    @Override
    protected void onPause() {
        visible = false;
        // Flushes cookies before pausing, so they are stored even if the process is killed in the
        // background.
        CookieManager.getInstance().flush();
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        // Saves the WebView's back and forward list into the bundle that onCreate passes to
        // restoreState.
        web.saveState(estado);
    }

    @Override
    protected void onDestroy() {
        // web is set to null after destroy, which is what the null check in avisoEnPantalla relies
        // on.
        if (activa == this) activa = null;
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
