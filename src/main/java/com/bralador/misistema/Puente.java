/*
 * Lets a web page's JavaScript work with the phone through @JavascriptInterface methods that all
 * share one Principal. Calls arrive on the WebView's bridge thread rather than the UI thread.
 * Queries return a value from Avisos straight away. Actions that show dialogs or start activities
 * are posted with runOnUiThread, so the JavaScript call returns before they happen. guardarArchivo
 * decodes and writes on the bridge thread and posts only its toasts and the open-with chooser.
 */
package com.bralador.misistema;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// Puente entre el JavaScript de la página y el celular.
public class Puente {

    /**
     * Activity used as the Context for Avisos and the content resolver, and as the target of every
     * runOnUiThread post.
     */
    final Principal principal;

    Puente(Principal principal) {
        this.principal = principal;
    }

    // Permite que la página sepa qué versión de puente tiene.
    @JavascriptInterface
    public int version() { return 4; }

    // Pide al celular que imprima (abre el cuadro del sistema).
    @JavascriptInterface
    public void imprimir(final String titulo) {
        // The JavaScript call returns immediately; the print dialog opens later on the UI thread.
        principal.runOnUiThread(new Runnable() {
            public void run() { principal.imprimir(titulo); }
        });
    }

    // Fija la orientación de la pantalla.
    @JavascriptInterface
    public void orientacion(final String modo) {
        principal.runOnUiThread(new Runnable() {
            public void run() { principal.orientacion(modo); }
        });
    }

    // Abre un enlace en la app del celular que corresponda.
    @JavascriptInterface
    public void abrirExterno(final String url) {
        principal.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    principal.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                } catch (Exception e) {
                    // No hay app que abra ese enlace; no hay nada que hacer.
                }
            }
        });
    }

    // Pide buscar una actualización ahora mismo.
    @JavascriptInterface
    public void buscarActualizacion() {
        principal.runOnUiThread(new Runnable() {
            public void run() { principal.buscarActualizacion(true); }
        });
    }

    // Da el token de avisos de este dispositivo.
    @JavascriptInterface
    public String token() {
        // Runs on the bridge thread and its result goes back to JavaScript synchronously, unlike
        // the posted actions above.
        return Avisos.token(principal);
    }

    // Estado del permiso de notificaciones.
    @JavascriptInterface
    public String permisoAvisos() {
        return Avisos.permiso(principal);
    }

    // Muestra (otra vez) el permiso nativo de notificaciones.
    @JavascriptInterface
    public void pedirPermisoAvisos() {
        principal.runOnUiThread(new Runnable() {
            public void run() { principal.pedirPermisoAvisos(); }
        });
    }

    // ¿Están activos los avisos en este celular?
    @JavascriptInterface
    public boolean avisosActivos() {
        return Avisos.activos(principal);
    }

    // Activa o desactiva los avisos.
    @JavascriptInterface
    public void activarAvisos(boolean si) {
        // Not posted to the UI thread, so Avisos.activar runs on the calling bridge thread.
        Avisos.activar(principal, si);
    }

    // ¿Está activo el modo atento?
    @JavascriptInterface
    public boolean atento() {
        return Avisos.atento(principal);
    }

    // Activa o desactiva el modo atento.
    @JavascriptInterface
    public void activarAtento(boolean si) {
        Avisos.activarAtento(principal, si);
    }

    // Recibe un archivo (en texto base64) y lo guarda en Descargas.
    // Así el archivo sí llega, y se informa dónde quedó.
    @JavascriptInterface
    public void guardarArchivo(final String nombre, final String tipo, final String base64) {
        // Any exception below goes to the outer catch, including a null nombre, bad base64 or an
        // I/O error. If the failure comes after the public copy is written, that copy stays in
        // place while the failure toast still shows.
        try {
            // Limpia el nombre: quita/sustituye barras y caracteres raros.
            String limpio = nombre.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (limpio.isEmpty()) { limpio = "archivo"; }

            // El tipo (MIME) se necesita para que el teléfono o el usuario
            // sepan con qué abrirlo. Si la página no lo manda (o trae el
            // genérico "octet-stream"), lo deducimos de la extensión.
            String mime = tipo;
            if (mime == null || mime.isEmpty() || mime.equals("application/octet-stream")) {
                // Spaces are swapped only for the lookup, so "mi factura.PDF" yields "PDF", which
                // is lowercased to "pdf" before asking MimeTypeMap.
                String ext = MimeTypeMap.getFileExtensionFromUrl(limpio.replace(' ', '_'));
                String deducido = (ext == null) ? null
                        : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                // If no type is deduced, mime keeps the page's value, which may be null or
                // octet-stream.
                if (deducido != null) { mime = deducido; }
            }

            // The whole file is decoded into memory; invalid base64 throws
            // IllegalArgumentException into the outer catch.
            byte[] datos = Base64.decode(base64, Base64.DEFAULT);

            // 1) Copia pública en Descargas (para el usuario).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, limpio);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS);
                // If insert returns null, the public copy is skipped silently and the method goes
                // on to the app's own copy.
                Uri uri = principal.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    try (OutputStream out =
                        principal.getContentResolver().openOutputStream(uri)) {
                        out.write(datos);
                    }
                }
            } else {
                // Before Q this goes to the app's own external folder, not public Downloads, and
                // an existing file with the same name is overwritten.
                File carpeta = principal.getExternalFilesDir(
                        Environment.DIRECTORY_DOWNLOADS);
                if (carpeta != null) {
                    try (FileOutputStream out =
                        new FileOutputStream(new File(carpeta, limpio))) {
                        out.write(datos);
                    }
                }
            }

            // 2) Copia propia, lista para ABRIR.
            final Uri propio = Archivos.nuevo(principal, limpio);
            // The second copy is written to the File that Archivos maps propio to, so the viewer
            // intent opens propio instead of the public copy.
            try (FileOutputStream aPropio =
                new FileOutputStream(Archivos.archivo(principal, propio))) {
                aPropio.write(datos);
            }

            // Uses the same SDK check as the copy step, so the wording matches where the public
            // copy went.
            final String mensaje = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? "Guardado en Descargas: " + limpio
                    : "Archivo listo: " + limpio;

            // The Runnable can capture only a final variable, and mime may have been reassigned
            // above.
            final String tipoFinal = mime;
            principal.runOnUiThread(new Runnable() {
                public void run() {
                    // Avisa primero (deja la huella del archivo ya guardado)…
                    Toast.makeText(principal, mensaje, Toast.LENGTH_LONG).show();
                    // …y luego, como atajo, ofrece abrirlo DESDE LA COPIA PROPIA.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(propio, tipoFinal);
                        // Lets the chosen app read propio through this intent.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // A chooser is shown every time, rather than letting a default app open
                        // the file directly.
                        principal.startActivity(Intent.createChooser(i, "Abrir con"));
                    } catch (Exception e) {
                        // Nadie puede abrirlo: queda el aviso de arriba.
                    }
                }
            });

        } catch (Exception e) {
            // The exception is caught on the bridge thread, so the failure toast is posted to the
            // UI thread.
            principal.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(principal,
                        "No se pudo guardar el archivo.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
