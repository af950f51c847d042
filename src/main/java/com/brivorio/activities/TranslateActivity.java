/*
 * An abstract base for activities that are launched with text to translate. It builds its data
 * fragment and then copies the bundled databases, and in onCreate it adds a TranslatorFragment
 * whose "query" argument is the intent's EXTRA_TEXT. Subclasses provide getResultElement to turn a
 * query into a result.
 */
package com.brivorio.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import unnamed.AppResources;
import unnamed.BaseFragment;
import unnamed.DbAssetCopier;
import unnamed.ResultElement;
import unnamed.TranslatorFragment;

/**
 * A BrivorioActivity that takes query data from its launching intent.
 */
public abstract class TranslateActivity extends BrivorioLaunchableActivity
        implements BrivorioActivity.Callback {

    @Override
    protected final BaseFragment createDataFragment() {
        // onDataReady is called on the fragment before the main and then the auxiliary databases
        // are copied, in that order.
        BaseFragment baseFragment = super.createDataFragment();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // One editor is shared by both copy calls so that they write through the same preferences.
        SharedPreferences.Editor prefsEditor = prefs.edit();

        baseFragment.onDataReady();
        DbAssetCopier.copyMainDatabase(this,
                baseFragment,
                prefs,
                prefsEditor);
        DbAssetCopier.copyAuxiliaryDatabases(this,
                baseFragment,
                prefs,
                prefsEditor);

        return baseFragment;
    }

    public abstract ResultElement getResultElement(String query);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getDataFragment();

        setContentView(AppResources.Layouts.translator_layout);

        // After the activity is recreated, the container already holds a restored fragment, so a
        // second one is not added.
        if (getFragmentManager().findFragmentById(AppResources.Ids.fragment_container) == null) {
            // Null when the intent has no EXTRA_TEXT; it is passed on as is.
            String query = getIntent().getStringExtra(Intent.EXTRA_TEXT);

            TranslatorFragment fragment = new TranslatorFragment();

            Bundle args = new Bundle();
            args.putString("query", query);
            fragment.setArguments(args);

            getFragmentManager()
                    .beginTransaction()
                    .add(AppResources.Ids.fragment_container, fragment)
                    .commit();

        }
    }
}
