package com.bralador.misistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    Context app = RuntimeEnvironment.getApplication();

    Principal abrir(Intent intent) {
        return Robolectric.buildActivity(Principal.class, intent).setup().get();
    }

    @Test
    public void abreDesdeElLanzador() throws Exception {
        Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Principal.class.getName(), lanzar.getComponent().getClassName());
        Principal p = abrir(lanzar);
        assertEquals(Principal.INICIO, shadowOf(p.web).getLastLoadedUrl());
        Object puente = shadowOf(p.web).getJavascriptInterface("MiSistemaApp");
        assertEquals(4, ((Puente) puente).version());
        ActivityManager.TaskDescription td = ReflectionHelpers.getField(p, "mTaskDescription");
        assertEquals("Mi Sistema", td.getLabel());
        assertEquals(View.GONE, p.pantallaError.getVisibility());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(Avisos.CANAL));
        assertEquals("Mi Sistema", app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString());
    }
}
