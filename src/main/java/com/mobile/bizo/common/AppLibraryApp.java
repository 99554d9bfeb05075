/*
 * Sets up app-wide services when the process starts. When attached to its base context it can
 * start ACRA crash reporting in silent mode and store the installer package name in the default
 * shared preferences. In onCreate it preloads AsyncTask and, if the ad button is enabled, starts
 * downloading ad button content. Ad button data flows from a lazily built ConfigDataManager and a
 * content helper, and falls back to built-in entries when no config data parses. Subclasses change
 * behaviour through the protected hooks.
 */
package com.mobile.bizo.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.adbutton.AppAdButtonDefaultData;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

public class AppLibraryApp extends Application {

    /**
     * Null until the first getAppAdButtonManager call, which creates it once under the instance
     * lock.
     */
    protected ConfigDataManager appAdButtonManager;

    public String[] getAdsConfigAddresses() {
        return AdsWindowActivity.DEFAULT_CONFIG_ADDRESSES;
    }

    public String[] getMoreAppsConfigAddresses() {
        return MoreAppsActivity.DEFAULT_CONFIG_ADDRESSES;
    }

    protected String getAcraFormUri() {
        return "https://collector.tracepot.com/YOUR_TRACEPOT_APP_ID";
    }

    /**
     * Returning false skips both the ACRA setup and the installer record in attachBaseContext.
     */
    protected boolean isACRAEenabled() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        asyncTaskNoClassDefFoundWorkaround();

        // The default hook returns false, so the download only starts when a subclass enables it.
        if (isAppAdButtonEnabled()) {
            checkForAppButtonAds();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Running this in attachBaseContext rather than onCreate makes crash reporting active
        // before onCreate runs.
        if (isACRAEenabled()) {
            //enable auto crash reporting
            initACRA();

            // store InstallerPackageName
            PackageManager pm = getPackageManager();
            String installationSource = pm.getInstallerPackageName(this.getPackageName());
            // The installer can be null, for instance when the app was installed from a
            // development machine, so a fixed string keeps the preference non-null.
            if(installationSource == null) installationSource = "unknown";

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("InstallerPackageName", installationSource).apply();
        }
    }

    private void asyncTaskNoClassDefFoundWorkaround() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {}
    }

    /**
     * Subclasses pick the report target by overriding configureACRA.
     */
    protected void initACRA() {
        ACRA.init(this, configureACRA());
    }

    protected ConfigurationBuilder configureACRA() {
        return configureACRAFormUri();
    }

    protected ConfigurationBuilder configureACRAFormUri() {
        return new ConfigurationBuilder(this)
                .setFormUri(getAcraFormUri())
                .setReportingInteractionMode(ReportingInteractionMode.SILENT);
    }

    /**
     * Builds a configuration that sends JSON reports with PUT and basic auth; nothing here calls
     * it, so a subclass must return it from configureACRA.
     */
    protected ConfigurationBuilder configureACRAlyzer(String formUri, String formUserName, String formPwd) {
        return new ConfigurationBuilder(this)
                .setHttpMethod(HttpSender.Method.PUT)
                .setReportType(HttpSender.Type.JSON)
                .setFormUri(formUri)
                .setFormUriBasicAuthLogin(formUserName)
                .setFormUriBasicAuthPassword(formPwd);

    }

    /**
     * The extra download configuration saves each "icon" file into getAppAdButtonGfxDir and
     * records its path under "icon_filepath".
     */
    public synchronized ConfigDataManager getAppAdButtonManager() {
        if(appAdButtonManager == null) {
            ConfigDataManager.ConfigListsAddresses cla = new ConfigDataManager.ConfigListsAddresses(getAppAdButtonConfigListsAddresses(), getAppAdButtonDefaultConfigAddresses());
            appAdButtonManager = new ConfigDataManager(getApplicationContext(), cla,"appAdButton");
            appAdButtonManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("icon", getAppAdButtonGfxDir(), true) {
                @Override
                public String getDownloadFilePersistanceLabel() {
                    return "icon_filepath";
                }
            });
        }
        return appAdButtonManager;
    }

    public void checkForAppButtonAds() {
        ContentHelper contentHelper = getAppAdButtonContentHelper();
        // The helper shown is never null, but an override may return null to turn off the
        // download.
        if(contentHelper != null) {
            contentHelper.startContentDownloadingService(this, true);
        }
    }

    public AppAdButtonContentHelper getAppAdButtonContentHelper() {
        return new AppAdButtonContentHelper(getAppAdButtonContentId());
    }

    public AppAdButtonData getRandomAppAdButtonData() {
        AppAdButtonContentHelper contentHelper = getAppAdButtonContentHelper();
        if(contentHelper != null){
            List<AppAdButtonData> list = contentHelper.parseDataFromConfig(this);

            // A config that parses to null or to no items falls back to the built-in ads, so with
            // an empty config one of the two defaults is returned.
            if(list == null || list.isEmpty()) {
                list = getAdButtonDefaultAds();
            }
            if(list != null && !list.isEmpty()) {
                // Shuffling reorders the list in place, so the first item is a random pick; null
                // comes back only when both sources are empty.
                Collections.shuffle(list);
                return list.get(0);
            }
        }

        return null;
    }

    protected int getAppAdButtonContentId() {
        return 10;
    }

    protected File getAppAdButtonGfxDir() {
        File result = new File(getFilesDir(), "appAdButton");
        // The mkdirs result is ignored; it does nothing when the directory already exists.
        result.mkdirs();
        return result;
    }

    protected String[] getAppAdButtonConfigListsAddresses() {
        return new String[] {
                "http://config.example/more_apps/tattooAppAdButtonConfigList.txt"
        };
    }

    protected String[] getAppAdButtonDefaultConfigAddresses() {
        return new String[] {
                "http://config.example/more_apps/tattooAppAdButton.txt"
        };
    }

    protected boolean isAppAdButtonEnabled() {
        return false;
    }

    /**
     * Each call builds a new list, so shuffling it in getRandomAppAdButtonData leaves later calls
     * unaffected.
     */
    protected List<AppAdButtonData> getAdButtonDefaultAds() {
        List<AppAdButtonData> result = new ArrayList<AppAdButtonData>();

        // FaceChanger
        result.add(new AppAdButtonDefaultData(1024, AppData.Type.MARKET, "market://details?id=com.mobile.bizo.funny.facechanger", R.drawable.ad_button_face_changer, R.string.ad_button_face_changer, "com.mobile.bizo.funny.facechanger"));

        // LoveTattoo
        result.add(new AppAdButtonDefaultData(1025, AppData.Type.MARKET, "market://details?id=com.mobile.bizo.lovetattoo", R.drawable.ad_button_love, R.string.ad_button_love, "com.mobile.bizo.lovetattoo"));

        return result;
    }
}
