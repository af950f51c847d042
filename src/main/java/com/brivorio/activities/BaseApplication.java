/*
 * Keeps the running Application in a static field from onCreate until onTerminate, and declares
 * the hooks subclasses supply: the data fragment, the app container and URL opening.
 */
package com.brivorio.activities;

import android.app.Activity;
import android.app.Application;

import unnamed.BaseFragment;
import unnamed.Labeled;

public abstract class BaseApplication extends Application {

	private static BaseApplication instance;

	/**
	 * Returns null before onCreate and after onTerminate.
	 */
	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public abstract BaseFragment getDataFragment();

    @Override
	public void onTerminate() {
		instance = null;
		super.onTerminate();
	}

	public abstract Labeled getAppContainer();

	public abstract void openUrl(Activity activity, String url);
}
