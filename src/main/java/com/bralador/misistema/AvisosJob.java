/*
 * Runs one consultar per scheduled run on its own thread; returning true keeps the job open until
 * jobFinished reports it done without asking for a retry.
 */
package com.bralador.misistema;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Trabajo programado: consulta los avisos cada 15 minutos aun con la app
 *  cerrada. */
public class AvisosJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters p) {
        new Thread(new Runnable() {
            @Override public void run() {
                Avisos.consultar(getApplicationContext());
                jobFinished(p, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) { return true; }
}
