/*
 * Robolectric tests for Archivos and the content provider behind its URIs. Each file is created
 * with Archivos.nuevo and written through the File that Archivos.archivo maps its URI to. It is
 * then read, typed and deleted through the app's ContentResolver, as another app would use it.
 * Other checks cover names that try to leave the storage folder and the removal of files older
 * than two days when a new one is created.
 */
package com.bralador.misistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {
    Context app = RuntimeEnvironment.getApplication();
    ContentResolver cr = app.getContentResolver();

    /**
     * Writes the text as UTF-8 into the file behind a provider URI, replacing any content. It
     * returns that File so callers can change its modification time.
     */
    File escribir(Uri uri, String texto) throws Exception {
        File f = Archivos.archivo(app, uri);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(texto.getBytes(StandardCharsets.UTF_8)); }
        return f;
    }

    @Test
    public void compartePorElProveedor() throws Exception {
        Uri uri = Archivos.nuevo(app, "recibo 7.pdf");
        // The space is percent-encoded in the URI, yet the DISPLAY_NAME column below must give the
        // name back decoded.
        assertEquals("content://com.bralador.misistema.archivos/recibo%207.pdf", uri.toString());
        escribir(uri, "recibo");
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("recibo 7.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Six is the UTF-8 byte length of "recibo", so SIZE reports the stored bytes.
            assertEquals(6, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = cr.openInputStream(uri)) {
            assertEquals("recibo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("application/pdf", cr.getType(uri));
        // The type follows the extension whatever its case. A name with no extension falls back to
        // application/octet-stream.
        assertEquals("image/jpeg", cr.getType(Uri.parse("content://com.bralador.misistema.archivos/foto.JPG")));
        assertEquals("application/octet-stream", cr.getType(Uri.parse("content://com.bralador.misistema.archivos/sin")));
        // delete reports how many files it removed: 1 the first time, then 0 once the file is
        // gone.
        assertEquals(1, cr.delete(uri, null, null));
        assertFalse(Archivos.archivo(app, uri).exists());
        assertEquals(0, cr.delete(uri, null, null));
    }

    @Test
    public void losNombresQuedanEnLaCarpeta() throws Exception {
        File carpeta = Archivos.carpeta(app);
        // The expected result keeps no slash and no leading dot. An empty name becomes "archivo",
        // and letters, digits, spaces, parentheses, hyphens, underscores and dots pass unchanged.
        assertEquals("_.._.._secreto", Archivos.limpiar("../../secreto"));
        assertEquals("archivo", Archivos.limpiar(""));
        assertEquals("Factura (2)-mayo_1.pdf", Archivos.limpiar("Factura (2)-mayo_1.pdf"));
        // Encoded slashes and bare or encoded ".." segments must still map to a file directly
        // inside the folder. The path is used as the assertion message so a failure shows which
        // one broke.
        for (String ruta : new String[]{"..%2F..%2Fshared_prefs%2Favisos.xml", "..", "%2E%2E"}) {
            File f = Archivos.archivo(app, Uri.parse("content://" + Archivos.AUTORIDAD + "/" + ruta));
            assertEquals(ruta, carpeta, f.getParentFile());
        }
    }

    @Test
    public void retiraLosDeMasDeDosDias() throws Exception {
        long ahora = System.currentTimeMillis();
        File viejo = escribir(Archivos.nuevo(app, "viejo.pdf"), "v");
        // One minute past the two-day limit, while the next file is one minute short of it. The
        // third nuevo call is what triggers the removal.
        viejo.setLastModified(ahora - 2L * 24 * 3600 * 1000 - 60000);
        File reciente = escribir(Archivos.nuevo(app, "reciente.pdf"), "r");
        reciente.setLastModified(ahora - 2L * 24 * 3600 * 1000 + 60000);
        Archivos.nuevo(app, "nuevo.pdf");
        assertFalse(viejo.exists());
        assertTrue(reciente.exists());
    }
}
