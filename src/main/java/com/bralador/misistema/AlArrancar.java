/*
 * Restores background checking when its broadcast arrives: re-registers the periodic job, then
 * restarts the foreground service only when both switches are on.
 */
package com.bralador.misistema;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlArrancar extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Avisos.programar(context); // reprograma el sondeo tras un reinicio del teléfono
        if (Avisos.atento(context) && Avisos.activos(context)) Atento.iniciar(context);
    }
}
