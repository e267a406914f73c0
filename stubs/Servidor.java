/*
 * Suplente de los dos servidores que la app no alcanza aquí, por HTTPS en 127.0.0.1:443:
 * - empresa.example: sirve los archivos de la carpeta dada (descargas/app.json...) por su ruta; 404 si falta.
 * - avisos.example/api/avisos.php?t=TOKEN: guarda avisos por token. Un POST con un aviso en JSON lo encola;
 *   un POST con {"activo": false} apaga ese token. El GET entrega una vez los avisos encolados y su estado.
 * Uso: java Servidor <almacén PKCS12> <clave> <carpeta del sitio>. Termina cuando se cierra su entrada.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servidor {
    static final Map<String, List<String>> pendientes = new HashMap<>();
    static final Set<String> apagados = new HashSet<>();
    static Path sitio;

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, args[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        sitio = Paths.get(args[2]).toAbsolutePath().normalize();

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Servidor::atender);
        s.start();
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    static void atender(HttpExchange x) throws IOException {
        try {
            String host = x.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            if (host.equals("avisos.example") && x.getRequestURI().getPath().equals("/api/avisos.php")) avisos(x);
            else if (host.equals("empresa.example")) archivo(x);
            else responder(x, 404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    static void archivo(HttpExchange x) throws IOException {
        Path f = sitio.resolve(x.getRequestURI().getPath().substring(1)).normalize();
        if (!f.startsWith(sitio) || !Files.isRegularFile(f)) {
            responder(x, 404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String tipo = f.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
        responder(x, 200, tipo, Files.readAllBytes(f));
    }

    static synchronized void avisos(HttpExchange x) throws IOException {
        String token = null;
        String consulta = x.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            if (par.startsWith("t=")) token = URLDecoder.decode(par.substring(2), StandardCharsets.UTF_8);
        }
        if (token == null || token.isEmpty()) {
            responder(x, 400, "text/plain", "falta el token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> cola = pendientes.computeIfAbsent(token, t -> new ArrayList<>());
        if (x.getRequestMethod().equals("POST")) {
            String aviso = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (aviso.replaceAll("\\s", "").equals("{\"activo\":false}")) apagados.add(token);
            else cola.add(aviso);
            responder(x, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String cuerpo = "{\"activo\":" + !apagados.contains(token) + ",\"m\":[" + String.join(",", cola) + "]}";
        cola.clear();
        responder(x, 200, "application/json", cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    static void responder(HttpExchange x, int estado, String tipo, byte[] cuerpo) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        x.sendResponseHeaders(estado, cuerpo.length);
        x.getResponseBody().write(cuerpo);
    }
}
