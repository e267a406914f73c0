/*
 * Keeps a foreground service that asks the server for notices every 15 seconds while both the
 * atento and activos preferences are true. When iniciar starts it, onStartCommand promotes it with
 * a fixed notification, takes a partial wake lock once and restarts the vuelta loop on the
 * main-thread handler. Each turn of vuelta checks both preferences again and stops the service
 * when either is off. onDestroy removes the pending turn and releases the wake lock.
 */
package com.bralador.misistema;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Servicio en primer plano «Atento a los avisos».
 *
 * Mientras está arrancado, Mi Sistema revisa los avisos cada 15 segundos
 * aunque el usuario cierre la app (tras una notificación fija).
 */
public class Atento extends Service {
    static final String CANAL = "atento";
    static final int ID = 7002;

    final Handler handler = new Handler(Looper.getMainLooper());
    PowerManager.WakeLock wakeLock;
    /**
     * True while a query started by vuelta is running, so a slow request is skipped over rather
     * than stacked; the thread clears it in finally even when consultar throws.
     */
    boolean consultando;

    final Runnable vuelta = new Runnable() {
        @Override public void run() {
            if (Avisos.atento(Atento.this) && Avisos.activos(Atento.this)) {
                if (!consultando) {
                    consultando = true;
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try { Avisos.consultar(getApplicationContext()); }
                            finally { consultando = false; }
                        }
                    }).start();
                }
                // The next turn is posted whether or not a query was started, so the 15000 ms
                // rhythm holds even when a request takes longer.
                handler.postDelayed(this, 15000);
            } else {
                stopSelf();
            }
        }
    };

    static void iniciar(Context c) {
        Intent i = new Intent(c, Atento.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignorado) {
            // Android 12+ puede negar iniciar un servicio en primer plano desde
            // segundo plano; se reintenta al abrir la app.
        }
    }
    static void detener(Context c) { c.stopService(new Intent(c, Atento.class)); }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int arranque) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once; its minimum importance keeps the fixed
            // notification quiet.
            if (nm.getNotificationChannel(CANAL) == null) {
                NotificationChannel canal = new NotificationChannel(CANAL,
                        "Atento a los avisos", NotificationManager.IMPORTANCE_MIN);
                canal.setDescription("Aviso fijo mientras Mi Sistema revisa los avisos con la app cerrada");
                canal.setShowBadge(false);
                nm.createNotificationChannel(canal);
            }
        }

        Intent abrir = new Intent(this, Principal.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent toque = PendingIntent.getActivity(this, ID, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_aviso)
         .setContentTitle("Mi Sistema está atento a los avisos")
         .setContentText("Los pedidos y avisos llegan al instante, también con la app cerrada.")
         .setOngoing(true)
         .setContentIntent(toque)
         .setPriority(Notification.PRIORITY_MIN);

        Notification n = b.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the data-sync service type is passed along with the foreground call.
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, n);
        }

        // CPU despierta entre consultas: si no, la red se apaga con la pantalla.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "misistema:atento");
            // With reference counting off, the single release in onDestroy frees the lock.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }

        // Removing before posting keeps a single loop when the service gets repeated start
        // commands, such as one from each call to iniciar.
        handler.removeCallbacks(vuelta);
        handler.post(vuelta);
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(vuelta);
        // isHeld avoids releasing a lock that is not held, and clearing the field lets a later
        // onStartCommand acquire a new one.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }
}
