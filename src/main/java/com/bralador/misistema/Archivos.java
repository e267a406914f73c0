/*
 * Keeps shared files in a compartidos folder under the app cache and serves them to other apps
 * through content URIs with this provider's authority. nuevo first deletes files older than two
 * days, then builds a URI from the cleaned name. archivo maps any URI back to a File in that
 * folder by its cleaned last segment. openFile, query and delete all go through that same mapping,
 * so a name only ever points inside the folder. The folder itself is the only record of which
 * files exist.
 */
package com.bralador.misistema;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Proveedor de archivos compartidos.
 *
 * Los archivos se guardan en caché/compartidos; el que lleve más de dos
 * días se retira al entregar el siguiente.
 */
public class Archivos extends ContentProvider {
    static final String AUTORIDAD = "com.bralador.misistema.archivos";

    static File carpeta(Context c) {
        File dir = new File(c.getCacheDir(), "compartidos");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** El nombre no admite rutas ni caracteres raros. */
    static String limpiar(String nombre) {
        // Every character other than a letter, digit, dot, underscore, space, parenthesis or
        // hyphen becomes an underscore, so "../a/b.pdf" becomes ".._a_b.pdf", and the leading-dot
        // rule then makes it "_.._a_b.pdf"; null or empty gives "archivo".
        String limpio = (nombre == null ? "" : nombre).replaceAll("[^A-Za-z0-9._ ()-]", "_");
        if (limpio.startsWith(".")) limpio = "_" + limpio;
        return limpio.isEmpty() ? "archivo" : limpio;
    }

    /** Retira los archivos con más de dos días y genera la URI de uno nuevo. */
    static Uri nuevo(Context c, String nombre) {
        File[] viejos = carpeta(c).listFiles();
        if (viejos != null) {
            for (File f : viejos) {
                // Age is measured from last modification; 2 × 24 × 3600 × 1000 = 172,800,000 ms,
                // and the 2L literal keeps the product in long arithmetic.
                if (System.currentTimeMillis() - f.lastModified() > 2L * 24 * 3600 * 1000) f.delete();
            }
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTORIDAD)
                .appendPath(limpiar(nombre)).build();
    }

    static File archivo(Context c, Uri uri) {
        return new File(carpeta(c), limpiar(uri.getLastPathSegment()));
    }

    static long tamano(Context c, Uri uri) {
        File f = archivo(c, uri);
        return f.exists() ? f.length() : 0;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        return ParcelFileDescriptor.open(archivo(getContext(), uri), ParcelFileDescriptor.parseMode(modo));
    }

    @Override
    public String getType(Uri uri) {
        String nombre = uri.getLastPathSegment();
        int punto = nombre == null ? -1 : nombre.lastIndexOf('.');
        String tipo = punto < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(nombre.substring(punto + 1).toLowerCase());
        return tipo != null ? tipo : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] argumentos, String orden) {
        File f = archivo(getContext(), uri);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The size is read from the file on each query, so a file that does not exist reports size
        // 0.
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return archivo(getContext(), u).delete() ? 1 : 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
