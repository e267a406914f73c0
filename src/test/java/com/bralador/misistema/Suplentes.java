package com.bralador.misistema;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.shadows.ShadowLooper;

/** Arranca una vez el suplente de stubs/ (empresa.example y avisos.example) y le encola avisos. */
final class Suplentes {
    static Process servidor;

    static synchronized void arrancar() throws Exception {
        if (servidor != null && servidor.isAlive()) return;
        String dir = System.getProperty("suplentes");
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dir, "Servidor",
                dir + "/servidor.p12", "suplente", "stubs/empresa")
                .redirectErrorStream(true).redirectOutput(new File(dir, "servidor.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) { return; } catch (Exception aunNo) { Thread.sleep(100); }
        }
        throw new IllegalStateException("el suplente no escucha en 127.0.0.1:443");
    }

    /** POST al servidor de avisos: un aviso para el token, o {"activo": false}. */
    static void avisar(String token, String json) throws Exception {
        HttpURLConnection cn = (HttpURLConnection)
                new URL("https://avisos.example/api/avisos.php?t=" + token).openConnection();
        cn.setRequestMethod("POST");
        cn.setDoOutput(true);
        try (OutputStream out = cn.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        if (cn.getResponseCode() != 200) throw new IllegalStateException("POST " + cn.getResponseCode());
        cn.disconnect();
    }

    /** Deja correr el hilo principal (y los hilos de consulta) hasta que se cumpla, o 10 s. */
    static void esperar(BooleanSupplier listo) throws Exception {
        for (int i = 0; i < 100 && !listo.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Assert.assertTrue(listo.getAsBoolean());
    }
}
