package com.mobile.bizo.content;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Travels as a Serializable intent extra to the service and inside alarm PendingIntents, so the
 * factory and listener fields must be Serializable too.
 */
public class ContentHelper implements Serializable {
    public static interface ContentDataListener extends Serializable {
        
        /**
         * Called to perform additional work on obtained content (for example check if it is enough
         * and modify if needed)
         * 
         * @param context
         * @param manager the manager performing download of content
         * @param obtainedEntries obtained entries of content, at this moment it's not yet persisted - you should modify it if
         *            needed in method and return again
         * @return returns modified list of entries
         */
        public List<Map<String, String>> onContentObtained(Context context, ConfigDataManager manager, List<Map<String, String>> obtainedEntries);

        /**
         * Called to perform additional work immediately after content is persisted.
         * 
         * @param context
         * @param manager the manager performing download of content
         * @param entries entries which were persisted
         */
        public void onContentPersisted(Context context, ConfigDataManager manager, List<Map<String, String>> entries);

        /**
         * Called when downloading of content failed.
         * 
         * @param context
         * @param manager
         */
        public void onConfigDownloadingFailed(Context context, ConfigDataManager manager);
    }
    
    /**
     * Pending alarms hold serialized helpers; an incompatible class change makes them fail to
     * deserialize, which the service only logs.
     */
    private static final long serialVersionUID = 1L;
    
    private static final String LAST_DOWNLOAD_TIME_KEY = "lastDownloadTime";

    public static final String CONTENT_PREFERENCES_NAME_PREFIX = "contentPreferences_";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final long DEFAULT_TIME_GAP_AFTER_SUCCESSFUL_DOWNLOADING = 24 * 60 * 60 * 1000L; // default is to perform downloading once a day
    
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms.
     */
    public static final long DEFAULT_TIME_GAP_AFTER_FAILED_DOWNLOADING = 1 * 60 * 60 * 1000L; // default is to perform another downloading after hour delay
    
    public static final int DEFAULT_CONTENT_DOWNLOADING_SERVICE_REQUEST_CODE = 123421;
    
    /**
     * Default time to next alarm fired when successful download
     */
    private long timeGapAfterSuccessfulDownloading = DEFAULT_TIME_GAP_AFTER_SUCCESSFUL_DOWNLOADING;
    
    /**
     * Default time to next alarm fired when unsuccessful download
     */
    private long timeGapAfterFailedDownloading = DEFAULT_TIME_GAP_AFTER_FAILED_DOWNLOADING;
    
    /**
     * Distinguishes the preferences of different ContentHelpers
     */
    private int id;
    
    /**
     * Used by ContentDownloadingService to obtain the ConfigDataManager
     */
    private IContentDataManagerFactory contentManagerFactory;

    /**
     * Helpers sharing a request code share one PendingIntent, so their alarms replace each other.
     */
    private int contentDownloadingServiceRequestCode = DEFAULT_CONTENT_DOWNLOADING_SERVICE_REQUEST_CODE;

    private ContentDataListener contentDataListener;
    
    public ContentHelper(int id, IContentDataManagerFactory contentManagerFactory) {
        this.id = id;
        this.contentManagerFactory = contentManagerFactory;
    }

    public void setTimeGapAfterSuccessfulDownloading(long timeGapAfterSuccessfulDownloadingInMillis) {
        this.timeGapAfterSuccessfulDownloading = timeGapAfterSuccessfulDownloadingInMillis;
    }

    public void setTimeGapAfterFailedDownloading(long timeGapAfterFailedDownloadingInMillis) {
        this.timeGapAfterFailedDownloading = timeGapAfterFailedDownloadingInMillis;
    }

    public int getContentDownloadingServiceRequestCode() {
        return contentDownloadingServiceRequestCode;
    }

    /**
     * Set custom requestCode for pending intents.
     * 
     * WARNING: call this only before calling startContentDownloadingService()!
     */
    public void setContentDownloadingServiceRequestCode(int contentDownloadingServiceRequestCode) {
        this.contentDownloadingServiceRequestCode = contentDownloadingServiceRequestCode;
    }

    public void setContentDataListener(ContentDataListener contentDataListener) {
        this.contentDataListener = contentDataListener;
    }
    
    public ContentDataListener getContentDataListener() {
    	return contentDataListener;
    }
    
    /**
     * Call only in DownloadingService thread.
     * 
     * @param app
     * @return
     */
    public ConfigDataManager getContentDataManager(Application app) {
        return contentManagerFactory.getConfigDataManager(app);
    }
    
    protected Intent createContentDownloadingServiceIntent(Context context, boolean disableNotification) {
        Intent i = new Intent(context, ContentDownloadingService.class);
        
        i.putExtra(ContentDownloadingService.CONTENT_HELPER_EXTRA_KEY, this);
        i.putExtra(ContentDownloadingService.DISABLE_NOTIFICATION_KEY, disableNotification);
        
        return i;
    }
    
    private PendingIntent getServicePendingIntent(Context context) {
        Intent i = createContentDownloadingServiceIntent(context, false);
        
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with this code but replaces its
        // extras with this helper's current state. Alarm runs never disable notifications.
        return PendingIntent.getService(context, contentDownloadingServiceRequestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * This can be called by Activity to start ContentDownloadingService immediately (for example starting app) using
     * {@link Context#startService(Intent)}.
     * 
     * @param context
     */
    public void startContentDownloadingService(Context context) {
        startContentDownloadingService(context, false);
    }
    
    /**
     * This can be called by Activity to start ContentDownloadingService immediately (for example starting app) using
     * {@link Context#startService(Intent)}.
     * 
     * @param context
     */
    public void startContentDownloadingService(Context context, boolean disableNotification) {
        // The service still checks the time gap and any running download, so calling this often
        // does not force extra downloads.
        context.startService(createContentDownloadingServiceIntent(context, disableNotification));
    }
    
    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(CONTENT_PREFERENCES_NAME_PREFIX + id, Context.MODE_PRIVATE);
    }
    
    public boolean isNextDownloadingNecessary(Context context) {
        long currTime = System.currentTimeMillis();
        
        // With no saved time the default 0 makes the check pass, so the first run always
        // downloads.
        long lastDownloadTime = getSharedPreferences(context).getLong(LAST_DOWNLOAD_TIME_KEY, 0L);
        
        // Uses the success gap even after failures. If the clock moved back before the saved time
        // the difference is negative and downloading waits.
        return currTime - lastDownloadTime >= timeGapAfterSuccessfulDownloading;
    }
    
    private void saveLastDownloadTime(Context context, long lastDownloadTime) {
        // commit writes synchronously, so the time is stored before the alarm below is set.
        getSharedPreferences(context).edit().putLong(LAST_DOWNLOAD_TIME_KEY, lastDownloadTime).commit();
    }
    
    /**
     * Sets the alarm for the time the next downloading is due, a success gap after the last
     * successful one; should be called only by DownloadingService.
     * 
     * @param context
     */
    public void scheduleDueDownloading(Context context) {
        long lastDownloadTime = getSharedPreferences(context).getLong(LAST_DOWNLOAD_TIME_KEY, 0L);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, lastDownloadTime + timeGapAfterSuccessfulDownloading, getServicePendingIntent(context));
    }
    
    /**
     * This setups next alarm for downloading, should be called only by DownloadingService.
     * 
     * @param context
     * @param successfulPersist whether the last downloading succeeded
     */
    public void scheduleNextDownloading(Context context, boolean successfulPersist) {
        long currTime = System.currentTimeMillis();
        // Failure at 12:00 with default gaps schedules 13:00; success schedules 12:00 the next
        // day.
        long timeDelay = successfulPersist ? timeGapAfterSuccessfulDownloading : timeGapAfterFailedDownloading;

        if (successfulPersist) {
            // Only successes are recorded, so the gate in isNextDownloadingNecessary keeps passing
            // until a download persists.
            saveLastDownloadTime(context, currTime);
        }
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // RTC_WAKEUP follows wall-clock time and wakes the device; setting it replaces any earlier
        // alarm for the same PendingIntent, so one alarm per request code is pending.
        am.set(AlarmManager.RTC_WAKEUP, currTime + timeDelay, getServicePendingIntent(context));
    }
}
