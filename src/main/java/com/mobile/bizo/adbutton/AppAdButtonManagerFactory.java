/*
 * Supplies the ad-button config manager by casting the Application to AppLibraryApp. It therefore
 * throws ClassCastException in any app whose Application is not of that type.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

public class AppAdButtonManagerFactory implements IContentDataManagerFactory, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public ConfigDataManager getConfigDataManager(Application application) {
		return ((AppLibraryApp) application).getAppAdButtonManager();
	}
}
