/*
 * Tests Puente, the object the WebView exposes to page scripts as "MiSistemaApp". Its methods are
 * called directly, as the page would call them, on a fresh Principal from PrincipalTest.abrir. The
 * tests cover printing, screen orientation, opening other apps, the notification token and
 * permission, and saving base64 data as a file. The Impresora shadow replaces PrintManager so a
 * print can be checked through its job name alone.
 */
package com.bralador.misistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PuenteTest.Impresora.class)
public class PuenteTest {
    Application app = RuntimeEnvironment.getApplication();

    /** Robolectric no tiene servicio de impresión: esta sombra anota el nombre del trabajo. */
    @Implements(PrintManager.class)
    public static class Impresora {
        /**
         * Static so the test can read it after the call. It keeps the last job name, even across
         * tests.
         */
        static String trabajo;
        @Implementation
        protected PrintJob print(String nombre, PrintDocumentAdapter adaptador, PrintAttributes atributos) {
            trabajo = nombre;
            return null;
        }
    }

    static Principal abrir() { return PrincipalTest.abrir(null); }

    static Puente puente(Principal p) {
        // The bridge is looked up by the name it is registered under in the WebView.
        return (Puente) shadowOf(p.web).getJavascriptInterface("MiSistemaApp");
    }

    @Test
    public void imprime() {
        Puente puente = puente(abrir());
        // The job name is trimmed, and a blank one falls back to the app name.
        puente.imprimir("  Ticket 18  ");
        assertEquals("Ticket 18", Impresora.trabajo);
        puente.imprimir(" ");
        assertEquals("Mi Sistema", Impresora.trabajo);
    }

    @Test
    public void orientacionQueSeGuarda() {
        Principal p = abrir();
        // The choice is stored: a newly opened activity starts with it too. "vertical" returns to
        // unspecified, letting the device decide, not to a fixed portrait.
        puente(p).orientacion("horizontal");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, abrir().getRequestedOrientation());
        puente(p).orientacion("vertical");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, p.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, abrir().getRequestedOrientation());
    }

    @Test
    public void abreFuera() {
        Principal p = abrir();
        puente(p).abrirExterno("https://maps.example/?q=tienda");
        Intent visto = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visto.getAction());
        assertEquals("https://maps.example/?q=tienda", visto.getDataString());
        // With activity checks on, an address no app can handle starts nothing and throws nothing.
        shadowOf(app).checkActivities(true);
        puente(p).abrirExterno("sinapp:nada");
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void tokenDeAvisos() {
        Puente puente = puente(abrir());
        String token = puente.token();
        // 48 lowercase hex characters, 24 bytes. A second call must return the same stored value.
        assertTrue(token, token.matches("[0-9a-f]{48}"));
        assertEquals(token, puente.token());
    }

    @Test
    public void permisoDeNotificaciones() {
        Principal p = abrir();
        Puente puente = puente(p);
        // Answers use the web Notification.permission words. "default" is before any request;
        // "denied" is after a request not yet granted, or when notifications are off in settings.
        assertEquals("default", puente.permisoAvisos());
        puente.pedirPermisoAvisos();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("denied", puente.permisoAvisos());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant is forwarded to the page's msPermisoAvisos callback as "granted".
        p.onRequestPermissionsResult(Principal.PEDIR_PERMISO_AVISOS,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.msPermisoAvisos&&msPermisoAvisos(\"granted\")", shadowOf(p.web).getLastEvaluatedJavascript());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("denied", puente.permisoAvisos());
    }

    /**
     * Saves the data and returns the MIME type of the view intent carried inside the chooser.
     */
    static String tipoGuardado(Principal p, String nombre, String tipo, String datos) {
        puente(p).guardarArchivo(nombre, tipo, datos);
        ShadowLooper.idleMainLooper();
        return shadowOf(p).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType();
    }

    @Test
    public void guardaArchivoDeLaPagina() throws Exception {
        Principal p = abrir();
        String datos = Base64.encodeToString("hola".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // The slash in the name becomes an underscore, and the generic octet-stream type is
        // replaced by the one for the .PDF extension.
        puente(p).guardarArchivo("Caja/Marzo.PDF", "application/octet-stream", datos);
        ShadowLooper.idleMainLooper();
        assertEquals("Guardado en Descargas: Caja_Marzo.PDF", ShadowToast.getTextOfLatestToast());
        // One copy goes to the public Downloads collection through MediaStore. Another goes into
        // the app's own folder and is offered through an "Abrir con" chooser.
        ShadowContentResolver.InsertStatement publica = shadowOf(p.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, publica.getUri());
        assertEquals("Caja_Marzo.PDF", publica.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", publica.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", publica.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Intent elegir = shadowOf(p).getNextStartedActivity();
        assertEquals("Abrir con", elegir.getStringExtra(Intent.EXTRA_TITLE));
        Intent ver = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.bralador.misistema.archivos/Caja_Marzo.PDF"), ver.getData());
        assertEquals("application/pdf", ver.getType());
        File propia = Archivos.archivo(p, ver.getData());
        assertEquals("hola", new String(Files.readAllBytes(propia.toPath()), StandardCharsets.UTF_8));

        // Sin tipo se deduce de la extensión, aun con espacios y en mayúsculas; el tipo de la página se respeta
        assertEquals("application/pdf", tipoGuardado(p, "mi factura.PDF", "", datos));
        assertEquals("text/markdown", tipoGuardado(p, "notas.txt", "text/markdown", datos));

        // This data is expected to be rejected, which shows the failure toast.
        puente(p).guardarArchivo("malo.pdf", "application/pdf", "aG9sYQ=");
        ShadowLooper.idleMainLooper();
        assertEquals("No se pudo guardar el archivo.", ShadowToast.getTextOfLatestToast());
    }
}
