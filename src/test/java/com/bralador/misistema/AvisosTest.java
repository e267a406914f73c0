/*
 * Tests the notification feature from the bridge to the system. Turning it on or off through
 * Puente schedules or cancels a periodic JobScheduler job and starts or stops the Atento service.
 * JSON bodies given to Suplentes.avisar for the device token must become notifications whose tap
 * opens Principal at a path, and must also reach the open page. The tests also cover the periodic
 * job ending, the persistent Atento mode with its wake lock, and restoring both after a boot
 * broadcast. Because app statics outlive a test, limpiar resets them before each one.
 */
package com.bralador.misistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Before
    public void limpiar() throws Exception {
        // Los estáticos de la app sobreviven entre pruebas en la misma JVM
        Avisos.bucle = false;
        Avisos.consultando = false;
        Principal.activa = null;
        Principal.visible = false;
        Suplentes.arrancar();
    }

    @Test
    public void enciendeYApagaLosAvisos() {
        Puente puente = PuenteTest.puente(PrincipalTest.abrir(null));
        puente.activarAvisos(true);
        assertTrue(puente.avisosActivos());
        JobInfo j = js.getPendingJob(Avisos.TRABAJO);
        // 15 minutes, 900000 ms. isPersisted means the job is kept across reboots.
        assertEquals(15 * 60 * 1000L, j.getIntervalMillis());
        assertTrue(j.isPersisted());
        assertEquals(AvisosJob.class.getName(), j.getService().getClassName());
        // Switching on also raises Avisos.bucle, which limpiar clears before the next test.
        assertTrue(Avisos.bucle);

        puente.activarAvisos(false);
        assertFalse(puente.avisosActivos());
        assertNull(js.getPendingJob(Avisos.TRABAJO));
        // Switching off stops Atento even though this test never started it.
        assertEquals(Atento.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void traeLosAvisosDelServidor() throws Exception {
        Principal p = PrincipalTest.abrir(null);
        String token = Avisos.token(app);
        // Fields in the body: t is the title, b the text, and u the path placed in the tap
        // intent's "url" extra. ts is the notification time and tag the notification tag; the id
        // looked up below is 1.
        Suplentes.avisar(token, "{\"t\":\"Pedido 12\",\"b\":\"Mesa 4\",\"u\":\"/pedidos/?ir=12\",\"ts\":1700000000000,\"tag\":\"pedidos\"}");
        Avisos.activar(app, true);
        // The answer is handled off the main thread, so the test polls for the notification
        // instead of checking at once.
        Suplentes.esperar(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getNotification("pedidos", 1);
        assertEquals(Avisos.CANAL, n.getChannelId());
        assertEquals("Pedido 12", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mesa 4", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1700000000000L, n.when);
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Principal.class.getName(), toque.getComponent().getClassName());
        assertEquals("/pedidos/?ir=12", toque.getStringExtra("url"));
        // The same notice is passed to the page through evaluateJavascript, guarded so a page
        // without msAvisoNativo ignores it.
        Suplentes.esperar(() -> String.valueOf(shadowOf(p.web).getLastEvaluatedJavascript()).contains("Pedido 12"));
        assertTrue(shadowOf(p.web).getLastEvaluatedJavascript().startsWith("window.msAvisoNativo&&msAvisoNativo({"));

        // Una respuesta que no es 200 no cambia nada; "activo": false apaga los avisos aquí también
        Avisos.prefs(app).edit().putString("token", "").commit();
        Avisos.consultar(app);
        assertTrue(Avisos.activos(app));
        Avisos.prefs(app).edit().putString("token", token).commit();
        Suplentes.avisar(token, "{\"activo\": false}");
        Avisos.consultar(app);
        assertFalse(Avisos.activos(app));
        assertNull(js.getPendingJob(Avisos.TRABAJO));
        // The notification shown earlier stays; switching off does not remove notifications
        // already posted.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void elTrabajoPeriodicoConsultaYTermina() throws Exception {
        // Only the stored flag is set, without going through Puente, so nothing has been scheduled
        // when the job runs.
        Avisos.prefs(app).edit().putBoolean("activos", true).commit();
        // These bodies carry tema instead of tag, and the lookups below use the tema value as the
        // notification tag.
        Suplentes.avisar(Avisos.token(app), "{\"t\":\"Reserva\",\"b\":\"Sábado 20 h\",\"tema\":\"reservas\",\"u\":\"/reservas/\"}");
        Suplentes.avisar(Avisos.token(app), "{\"t\":\"Pago\",\"tema\":\"pagos\",\"u\":\"/pagos/\"}");
        AvisosJob job = Robolectric.buildService(AvisosJob.class).create().get();
        // true means the work goes on after onStartJob returns and the job reports its end later.
        // A null parameters object is accepted.
        assertTrue(job.onStartJob(null));
        Suplentes.esperar(() -> shadowOf(job).getIsJobFinished());
        // A completed run asks for no reschedule.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // Los dos avisos de una misma respuesta abren cada uno su dirección
        assertEquals("/reservas/", shadowOf(shadowOf(nm).getNotification("reservas", 1).contentIntent).getSavedIntent().getStringExtra("url"));
        assertEquals("/pagos/", shadowOf(shadowOf(nm).getNotification("pagos", 1).contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void modoAtento() throws Exception {
        Puente puente = PuenteTest.puente(PrincipalTest.abrir(null));
        puente.activarAtento(true);
        // With notifications off, enabling Atento starts no service.
        assertNull("sin avisos no arranca", shadowOf(app).getNextStartedService());
        puente.activarAvisos(true);
        Avisos.bucle = true; // solo Atento consulta en esta prueba
        puente.activarAtento(true);
        assertTrue(puente.atento());
        assertEquals(Atento.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Suplentes.avisar(Avisos.token(app), "{\"t\":\"Pago\",\"b\":\"Recibido\",\"tag\":\"pagos\"}");
        // Creates Atento and delivers one start command with flags 0 and start id 1.
        ServiceController<Atento> c = Robolectric.buildService(Atento.class).create().startCommand(0, 1);
        Atento atento = c.get();
        // Atento must go to the foreground with its own id and channel and hold a wake lock while
        // it runs.
        assertEquals(Atento.ID, shadowOf(atento).getLastForegroundNotificationId());
        assertEquals(Atento.CANAL, shadowOf(atento).getLastForegroundNotification().getChannelId());
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        Suplentes.esperar(() -> shadowOf(nm).getNotification("pagos", 1) != null);

        puente.activarAvisos(false);
        assertEquals(Atento.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Fifteen seconds of looper time let Atento stop itself after notifications were turned
        // off. Destroying it must then release the wake lock.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(atento).isStoppedBySelf());
        c.destroy();
        assertFalse(wl.isHeld());
    }

    @Test
    public void alArrancarElTelefono() {
        // Both flags are read when the boot broadcast arrives: activos brings the job back and
        // atento also starts Atento. The second broadcast, with atento false, starts no service.
        Avisos.prefs(app).edit().putBoolean("activos", true).putBoolean("atento", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(js.getPendingJob(Avisos.TRABAJO));
        assertEquals(Atento.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Avisos.prefs(app).edit().putBoolean("atento", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
