package com.taltero.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

@RequiresApi(22)
public final class _RadarJobService extends JobService {

    private Handler mHandler;
    final static int JOB_ID_GEOFENCES = 1;
    final static int JOB_ID_LOCATION = 2;
    /**
     * 15 * 60000 = 900000 ms, which is 15 minutes.
     */
    final static int JOB_PERIOD = 15 * 60000;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        final Context context = getApplicationContext();
        // The system can start this job in a process where the app has not run yet, so the core is
        // initialized before any other call.
        RadarCore.getInstance().initialize(context, null);

        final _RadarJobService service = this;

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Any job ID other than JOB_ID_LOCATION runs the geofence refresh.
        if (jobParameters.getJobId() == JOB_ID_LOCATION) {

            RadarLog.debug(context, "location job started");
            RadarLog.info(context, "location job started");

            PersistableBundle extras = jobParameters.getExtras();
            double latitude = extras.getDouble("latitude");
            double longitude = extras.getDouble("longitude");
            // PersistableBundle has no float getter, so accuracy travels as a double. Missing
            // extras read as 0 or false.
            float accuracy = (float) extras.getDouble("accuracy");
            boolean forceForeground = extras.getBoolean("foreground");
            boolean stopped = extras.getBoolean("stopped");

            Location location = new Location("radar");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);

            RadarCore.getInstance().updateLocation(location, forceForeground, stopped, null);

            // Keep the job alive for a while so the update can complete
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context context = service.getApplicationContext();
                    RadarLog.debug(context, "location job finished");
                    RadarLog.info(context, "location job finished");
                    // false means the job is not rescheduled as a retry.
                    service.jobFinished(jobParameters, false);
                }
            }, 10000);

        } else {

            RadarLog.debug(context, "geofence job started");
            RadarLog.info(context, "geofence job started");

            RadarCore.getInstance().refreshGeofences((Location) null);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context context = service.getApplicationContext();
                    RadarLog.debug(context, "geofence job finished");
                    RadarLog.info(context, "geofence job finished");
                    service.jobFinished(jobParameters, false);
                }
            }, 10000);

        }

        // true tells JobScheduler the work goes on after this method returns. jobFinished is
        // called from the delayed runnables 10 seconds later.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Context context = getApplicationContext();
        RadarLog.debug(context, "job killed");
        RadarLog.info(context, "job killed");

        // false means a stopped job is not rescheduled.
        return false;
    }
}
