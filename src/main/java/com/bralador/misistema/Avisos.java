/*
 * Manages notices for this phone: an anonymous token, two switches in the avisos preferences, and
 * three paths that call consultar. The activos preference gates everything: programar keeps a
 * persisted 15-minute job only while it is true, iniciarBucle runs an in-process loop on the main
 * handler, and atento also lets Atento run. consultar sends the token, shows each returned notice
 * through mostrar, hands it to a visible Principal, and turns everything off when the server says
 * so. The static bucle and consultando flags are shared by every caller in the process.
 */
package com.bralador.misistema;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisos al instante para Mi Sistema.
 *
 * Cada teléfono se registra con un token anónimo (se crea al primer uso y
 * no identifica a nadie).  Mientras la app está abierta se consulta el
 * servidor cada pocos segundos; con la app cerrada lo hace el trabajo
 * programado cada 15 minutos (el mínimo de Android).  Quien necesite
 * avisos instantáneos aun con la app cerrada lo consiente con una
 * notificación fija (ver Atento).
 */
public class Avisos {
    static final String CANAL = "avisos";
    static final int TRABAJO = 7001;
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * bucle marks that a loop is already posted, so only one runs per process; consultando stops a
     * new query from starting while the previous one is still running.
     */
    static boolean bucle, consultando;
    /** Request code of the next notice's PendingIntent: starts at the time the class loads. */
    static final AtomicInteger codigoToque = new AtomicInteger((int) System.currentTimeMillis());

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("avisos", Context.MODE_PRIVATE);
    }

    /** Token anónimo de este teléfono (se crea la primera vez). */
    static synchronized String token(Context c) {
        // Synchronized so two threads asking at once cannot each create and store a different
        // token.
        SharedPreferences p = prefs(c);
        String t = p.getString("token", null);
        if (t == null) {
            // 24 random bytes become 48 lowercase hex characters; b & 0xff turns a negative byte
            // such as -1 into 255, written "ff".
            byte[] azar = new byte[24];
            new SecureRandom().nextBytes(azar);
            StringBuilder sb = new StringBuilder();
            for (byte b : azar) sb.append(String.format("%02x", b & 0xff));
            t = sb.toString();
            p.edit().putString("token", t).apply();
        }
        return t;
    }

    static boolean activos(Context c) { return prefs(c).getBoolean("activos", false); }

    /** "granted" | "denied" | "default" — sin preguntar nada. */
    static String permiso(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean pedido = prefs(c).getBoolean("pedido", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the runtime permission decides, and a granted permission still reports
            // "denied" when notifications are switched off for the app.
            if (c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                return nm.areNotificationsEnabled() ? "granted" : "denied";
            return pedido ? "denied" : "default";
        }
        if (!nm.areNotificationsEnabled()) return "denied";
        // Below API 33 there is no runtime permission: with notifications enabled, the stored
        // pedido flag gives "granted" when true and "default" when false or never set.
        return pedido ? "granted" : "default";
    }

    static boolean atento(Context c) { return prefs(c).getBoolean("atento", false); }

    /** Enciende o apaga los avisos y ajusta el trabajo programado, el bucle y el servicio fijo. */
    static void activar(Context c, boolean on) {
        prefs(c).edit().putBoolean("activos", on).apply();
        // programar reads the flag just written, so the write must come first; programar cancels
        // the job when the flag is off and schedules it when on.
        programar(c);
        if (on) iniciarBucle(c);
        else Atento.detener(c);
    }

    /**
     * Enciende o apaga «Atento a los avisos».  El servicio solo arranca si
     * los avisos también están activos.
     */
    static void activarAtento(Context c, boolean on) {
        prefs(c).edit().putBoolean("atento", on).apply();
        if (on && activos(c)) Atento.iniciar(c);
        else Atento.detener(c);
    }

    /** Al abrir la app: canal, trabajo programado, bucle y servicio fijo. */
    static void alAbrirApp(Context c) {
        crearCanal(c);
        programar(c);
        iniciarBucle(c);
        if (atento(c) && activos(c)) Atento.iniciar(c);
    }

    /* ── Trabajo programado: con la app cerrada (mínimo de Android: 15 min) ── */
    static void programar(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!activos(c)) { js.cancel(TRABAJO); return; }
        // A job that is already pending is left alone, so calling this on every app opening does
        // not restart its 15-minute period.
        for (JobInfo j : js.getAllPendingJobs()) { if (j.getId() == TRABAJO) return; }
        // The period is 15 × 60 × 1000 = 900,000 ms, any network is required, and the job is
        // persisted so it survives a reboot.
        js.schedule(new JobInfo.Builder(TRABAJO, new ComponentName(c, AvisosJob.class))
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    /* ── Bucle rápido: app visible 8 s, oculta 30 s; un solo hilo a la vez ── */
    static void iniciarBucle(Context c) {
        // Returns at once if a loop already exists or notices are off, so repeated calls never
        // start a second loop.
        if (bucle || !activos(c)) return;
        bucle = true;
        final Context app = c.getApplicationContext();
        handler.post(new Runnable() {
            @Override public void run() {
                // The loop ends itself once activos turns false and clears bucle, so a later
                // iniciarBucle can start it again.
                if (!activos(app)) { bucle = false; return; }
                if (!consultando) {
                    consultando = true;
                    new Thread(new Runnable() {
                        @Override public void run() { try { consultar(app); } finally { consultando = false; } }
                    }).start();
                }
                // The next turn comes in 8000 ms while Principal is visible and 30000 ms
                // otherwise; it is posted even when the previous query is still running.
                handler.postDelayed(this, Principal.visible ? 8000 : 30000);
            }
        });
    }

    /* ── Consulta al servidor ── */
    static void consultar(Context c) {
        if (!activos(c)) return;
        try {
            HttpURLConnection cn = (HttpURLConnection)
                    new URL("https://avisos.example/api/avisos.php?t=" + token(c)).openConnection();
            cn.setConnectTimeout(10000);
            cn.setReadTimeout(15000);
            cn.setUseCaches(false);
            cn.setRequestProperty("User-Agent", "MiSistemaApp/" + BuildInfo.VERSION_CODE);
            // Any status other than 200 ends the attempt quietly, and the next cycle tries again.
            if (cn.getResponseCode() != 200) { cn.disconnect(); return; }
            String cuerpo;
            try { cuerpo = leerTodo(cn.getInputStream()); } finally { cn.disconnect(); }

            JSONObject r = new JSONObject(cuerpo);
            // El servidor indica que los avisos están apagados: se desactivan aquí también.
            if (!r.optBoolean("activo", true)) { activar(c, false); return; }

            // The m array holds the notices: if it is missing nothing is shown, and entries that
            // are not objects are skipped one by one.
            JSONArray m = r.optJSONArray("m");
            if (m == null) return;
            for (int i = 0; i < m.length(); i++) {
                JSONObject a = m.optJSONObject(i);
                if (a == null) continue;
                mostrar(c, a);
                Principal p = Principal.activa;
                // Besides getting a notification, each notice goes to the open screen, but only
                // while that screen is set and visible.
                if (p != null && Principal.visible) p.avisoEnPantalla(a);
            }
        } catch (Exception ignorar) {
            // Sin conexión o respuesta rara: se reintenta en el siguiente ciclo.
        }
    }

    /* ── Canal y notificación ── */
    static void crearCanal(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is returned early and never reconfigured, so these settings apply
        // only when the channel is first created.
        if (nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel canal = new NotificationChannel(CANAL, "Avisos del sistema",
                NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Pedidos, reservas, pagos y otros avisos de Mi Sistema");
        canal.enableVibration(true);
        canal.setVibrationPattern(new long[]{0, 220, 100, 220, 100, 320});
        canal.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        nm.createNotificationChannel(canal);
    }

    /** Muestra un aviso y su vibración.  Notificación con el tema como etiqueta:
     *  los avisos se apilan por tema y un aviso nuevo reemplaza al anterior. */
    static void mostrar(Context c, JSONObject a) {
        crearCanal(c);
        String titulo = a.optString("t", "Mi Sistema");
        String texto = a.optString("b", "");

        Intent abrir = new Intent(c, Principal.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        abrir.putExtra("url", a.optString("u", ""));
        // The request code goes up by one per notice and is kept to its low 31 bits, so it is never
        // negative; each notice, even two in the same millisecond, gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT does not overwrite the url extra of an earlier one.
        PendingIntent toque = PendingIntent.getActivity(c, codigoToque.getAndIncrement() & 0x7FFFFFFF,
                abrir, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CANAL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_aviso)
         .setContentTitle(titulo)
         .setContentText(texto)
         .setStyle(new Notification.BigTextStyle().bigText(texto))
         .setColor(0xFF22C55E)
         .setAutoCancel(true)
         .setContentIntent(toque)
         .setWhen(a.optLong("ts", System.currentTimeMillis()))
         .setShowWhen(true)
         .setCategory(Notification.CATEGORY_MESSAGE)
         .setPriority(Notification.PRIORITY_HIGH)
         .setDefaults(Notification.DEFAULT_ALL);

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag comes from tag, else tema, else "aviso", with the fixed id 1: a notice with the
        // same tag replaces the earlier one, while different tags stack.
        try { nm.notify(a.optString("tag", a.optString("tema", "aviso")), 1, b.build()); }
        catch (SecurityException sinPermiso) { /* sin permiso de notificación: nada que mostrar */ }
    }

    static String leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8192-byte chunks until read stops returning data, then decodes the whole body
        // at once as UTF-8, so multi-byte characters split across chunks stay intact.
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
