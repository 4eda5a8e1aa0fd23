/*
 * Runs the jobs that RadarManager schedules on API 22 and later. The one-off location job, ID 2,
 * rebuilds a Location from its extras and sends it with no callback, and any other job ID
 * refreshes the geofences from the last known location. Each start first initializes RadarManager
 * from saved prefs, so the singleton has a context and a client even in a new process. Both paths
 * keep the job open and end it after a fixed delay, without waiting for the send or the geofence
 * results.
 */
package com.taltero.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

/**
 * Do not use.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public final class _RadarJobService extends JobService {

    /**
     * Created on the first start and reused after that; onStartJob runs on the main thread, so the
     * Handler posts to that thread's looper.
     */
    private Handler handler;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        RadarManager.getInstance().initialize(context, null);
        final _RadarJobService service = this;
        if (handler == null) {
            handler = new Handler();
        }
        if (params.getJobId() == 2) { // location
            RadarLogger.log(context, "location job started");
            RadarLogger.logRemote(context, "location job started");
            PersistableBundle data = params.getExtras();
            double latitude = data.getDouble("latitude");
            double longitude = data.getDouble("longitude");
            float accuracy = (float) data.getDouble("accuracy");
            boolean stopped = data.getBoolean("stopped");
            boolean foreground = data.getBoolean("foreground");
            // Only latitude, longitude and accuracy come through the extras; the provider name is
            // fixed, and no time is set.
            Location location = new Location("radar");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            RadarManager.getInstance().sendLocation(location, foreground, stopped, null);
            // jobFinished runs 10000 ms later whether or not the send has answered, and false asks
            // the scheduler not to reschedule the job.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context context = service.getApplicationContext();
                    RadarLogger.log(context, "location job finished");
                    RadarLogger.logRemote(context, "location job finished");
                    service.jobFinished(params, false);
                }
            }, 10000);
        } else { // update geofences
            RadarLogger.log(context, "geofence job started");
            RadarLogger.logRemote(context, "geofence job started");
            RadarManager.getInstance().updateGeofences(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context context = service.getApplicationContext();
                    RadarLogger.log(context, "geofence job finished");
                    RadarLogger.logRemote(context, "geofence job finished");
                    service.jobFinished(params, false);
                }
            }, 10000);
        }
        // Returning true tells the scheduler the work goes on after this method returns, until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Context context = getApplicationContext();
        RadarLogger.log(context, "job killed");
        RadarLogger.logRemote(context, "job killed");
        // Returning false means a job the system stops is not rescheduled.
        return false;
    }

}
