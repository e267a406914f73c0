/*
 * Runs Suplentes.arrancar(), starts the activity named by the launch intent and lets about five
 * seconds pass. It then prints what the screen holds instead of asserting: the loaded address, the
 * offline panel state, any open dialog and every notification title.
 */
package com.bralador.misistema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** El arranque (mvn test -Parrancar): abre la app como su lanzador y dice qué muestra la pantalla. */
@RunWith(RobolectricTestRunner.class)
public class Arrancar {
    @Test
    public void arrancar() throws Exception {
        Suplentes.arrancar();
        Context c = RuntimeEnvironment.getApplication();
        Intent lanzar = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // The class comes from the launch intent rather than being named here, so the cast to
        // Principal fails if the launcher points to another activity.
        Principal p = (Principal) Robolectric.buildActivity(
                Class.forName(lanzar.getComponent().getClassName()).asSubclass(Activity.class), lanzar).setup().get();
        // Fifty rounds of 100 ms, five seconds in all. The real sleep gives background threads
        // time to answer, and idling the main looper by the same span runs whatever they posted.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("Dirección: " + shadowOf(p.web).getLastLoadedUrl());
        System.out.println("Panel sin conexión: " + (p.pantallaError.getVisibility() == View.VISIBLE ? "visible" : "oculto"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was already dismissed is skipped, so only one still on screen is reported.
        if (d != null && d.isShowing()) System.out.println("Diálogo: " + shadowOf(d).getTitle());
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notificación: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }
}
