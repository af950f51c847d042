/*
 * Rebuilds the app's data in the background and then picks the screen the activity opens on.
 * LoadFilesTask deletes the databases that subclasses list, closes the data fragment's handles,
 * copies the main and auxiliary databases, loads the language model and dictionary, and starts the
 * recognizer. It then calls onLoadComplete, and on the UI thread moves legacy word lists into the
 * WordListManager once. After the task, handleIntent reads the launching intent to choose a mode,
 * falling back to the default screen. finishLoad records the chosen config. The loadTask field is
 * shared with onDestroy and onCancelled, which lock on the activity to change it.
 */
package com.brivorio.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.brivorio.auxiliaryActivities.DatabasesActivity;
import com.brivorio.lm.KenLM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import android.database.sqlite.SQLiteDatabase;

import unnamed.BaseFragment;
import unnamed.DataFragmentProvider;
import unnamed.DbAssetCopier;
import unnamed.ListMigrationRunnable;
import unnamed.NullTextSpan;
import unnamed.PermissionHelper;
import unnamed.R;
import unnamed.TextSpan;
import unnamed.Dictionary;
import unnamed.WordList;
import unnamed.WordListDatabase;
import unnamed.WordListManager;
import unnamed.WordListPickerFragment;

/**
 * Subclasses supply the database and word list entries, the dictionary and the intent and URI
 * openers; this class fixes the order in which they are used.
 */
public abstract class BrivorioWithFileLoader extends BrivorioWithRatePopup implements BrivorioActivity.Callback
{
    /**
     * The running loader. startLoading sets it, onCancelled and finishLoad clear it, and onDestroy
     * cancels it.
     */
    private LoadFilesTask loadTask;
    /**
     * Compared with the string resources one, two and zero in applyDefaultScreen; a value that
     * matches none of them leaves config.modeId unchanged.
     */
    protected static String defaultScreen = "0";


    @Override
    protected final View getContentView()
    {
        return findViewById(R.id.activity_brivorio_main);
    }


    @Override
    public void onDestroy()
    {
        // Takes the same lock as onCancelled, so the null check and the cancel see one consistent
        // value of the field.
        synchronized (this)
        {
            if (loadTask != null && !loadTask.isCancelled())
            {
                // cancel(true) also interrupts the worker thread. loadFiles checks isCancelled
                // between steps and stops at the next check, and onPostExecute (handleIntent) is
                // then skipped.
                loadTask.cancel(true);
            }
        }

        super.onDestroy();
    }


    public final class LoadFilesTask extends AsyncTask<BaseFragment, Void, Void>
    {
        protected LoadFilesTask()
        {
        }


        /**
         * The steps run in a fixed order: delete the old databases, choose the fragment, close its
         * handles, copy fresh databases, then load the model, dictionary and recognizer that read
         * them.
         */
        private Void loadFiles(BaseFragment... config)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor e = prefs.edit();
            long s = System.currentTimeMillis();

            // delete the databases of all entries
            for (NullTextSpan db : BrivorioWithFileLoader.this.getDatabaseEntries())
            {
                // Each entry's text is the database name passed to deleteDatabase; word list infos
                // are deleted the same way below.
                BrivorioWithFileLoader.this.deleteDatabase(db.text);
            }

            for (TextSpan db : BrivorioWithFileLoader.this.getWordlistInfos())
            {
                BrivorioWithFileLoader.this.deleteDatabase(db.text);
            }

            BaseFragment dataFragment;

            // An empty execute() takes the fragment from getDataFragment. If that throws, the task
            // returns normally rather than cancelling, so onPostExecute still runs handleIntent
            // with nothing copied.
            if (config.length == 0)
            {
                try
                {
                    dataFragment = BrivorioWithFileLoader.this.getDataFragment();
                }
                catch (DataFragmentProvider.DataFragmentException e2)
                {
                    e2.printStackTrace();
                    return null;
                }
            }
            else
            {
                dataFragment = config[0];
            }

            // Cancellation is checked between each long step, so a cancelled task stops before it
            // starts the next copy or load.
            if (isCancelled())
            {
                return null;
            }

            // Open database handles are closed first, so the copies below are opened anew.
            dataFragment.initDatabases();

            if (isCancelled())
            {
                return null;
            }

            // Both copy steps share one preferences object and one editor.
            DbAssetCopier.copyMainDatabase(BrivorioWithFileLoader.this, dataFragment, prefs, e);

            if (isCancelled())
            {
                return null;
            }

            DbAssetCopier.copyAuxiliaryDatabases(BrivorioWithFileLoader.this, dataFragment, prefs, e);

            if (isCancelled())
            {
                return null;
            }

            // Runs on the worker thread so that the model and dictionary are loaded before
            // onLoadComplete is called, as its contract states.
            KenLM.prepareAndLoadModel(BrivorioWithFileLoader.this);
            BrivorioWithFileLoader.this.getDictionary();

            try
            {
                // An IOException here doesn't end the load; onLoadComplete and the list restore
                // still run.
                dataFragment.initRecognizer(BrivorioWithFileLoader.this);
            }
            catch (IOException e2)
            {
            }

            if (!isCancelled())
            {
                // Called on the worker thread, not the UI thread.
                onLoadComplete();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        BrivorioWithFileLoader context = BrivorioWithFileLoader.this;
                        WordListDatabase db = WordListDatabase.getInstance();
                        SQLiteDatabase wldb;
                        ArrayList<String> listNames;

                        try
                        {
                            // With no legacy database there is nothing to move; the method returns
                            // without setting the flag, so it is tried again on the next load.
                            wldb = db.openDatabase(context);
                            listNames = WordListDatabase.getWordListNames(wldb);
                        }
                        catch (WordListDatabase.DatabaseMissingException e)
                        {
                            return;
                        }

                        // An empty list set also returns without setting the flag.
                        if (listNames.isEmpty())
                        {
                            return;
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        // The flag is set only after a full pass, so lists are moved at most once.
                        if (prefs.getBoolean("legacy lists restored", false) == true)
                        {
                            return;
                        }

                        for (String name : listNames)
                        {
                            WordList wl;
                            try
                            {
                                // Each list opens its own handles; the summary supplies the list's
                                // date.
                                WordListDatabase.WordListSummary summary = db.getListInfo(db.openDatabase(context), name);

                                wl = new WordList(name, BaseApplication.getInstance().getAppContainer().getTitle(), summary.date);

                                SQLiteDatabase wordsDb = db.openDatabase(context);
                                List<String> words = db.getWords(wordsDb, name);
                                wordsDb.close();

                                for (String json : words)
                                {
                                    // Each stored JSON string becomes one id in the new list.
                                    wl.addId(json);
                                }
                            }
                            catch (JSONException | WordListDatabase.ListNotFoundException e)
                            {
                                // A list that is missing or won't parse is skipped for good,
                                // because the flag below is still set after the loop.
                                continue;
                            }
                            catch (WordListDatabase.DatabaseMissingException e)
                            {
                                continue;
                            }

                            try
                            {
                                WordListManager.getInstance().createList(wl, context, true);
                            }
                            catch (WordListManager.InvalidNameException e)
                            {
                                // A name the manager rejects is handed to the user with the legacy
                                // message; ListMigrationRunnable(db) carries the database for the
                                // follow-up step.
                                WordListManager.getInstance().reportBadName(context, wl, new ListMigrationRunnable(db), R.string.bad_name_message_legacy);
                            }
                        }

                        // The flag is set even when some lists were skipped or are still waiting
                        // on a rename.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("legacy lists restored", true);
                        // commit writes synchronously on the UI thread, so the flag is on disk
                        // before the runnable ends.
                        editor.commit();
                    }
                });
            }

            return null;
        }


        @Override
        protected final Void doInBackground(BaseFragment... params)
        {
            return loadFiles(params);
        }


        @Override
        protected final void onCancelled(Void aVoid)
        {
            synchronized (BrivorioWithFileLoader.this)
            {
                // Cleared under the same lock that onDestroy uses to read it.
                loadTask = null;
            }

            super.onCancelled(aVoid);
        }


        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param aVoid The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected final void onPostExecute(Void aVoid)
        {
            // Mode selection waits until the databases are in place.
            handleIntent();
            super.onPostExecute(aVoid);
        }
    }


    /**
     * Called when the language model and dictionary have been (re-)loaded
     */
    public abstract void onLoadComplete();


    protected final void startLoading(BaseFragment config)
    {
        // The config is passed as the only parameter, so loadFiles uses it instead of calling
        // getDataFragment.
        loadTask = new LoadFilesTask();
        loadTask.execute(config);
    }


    @Override
    public final void onFinished()
    {
        // Opens the databases screen and asks for a result with request code 11.
        startActivityForResult(new Intent(this, DatabasesActivity.class), 11);
    }


    public abstract List<NullTextSpan> getDatabaseEntries();


    public abstract List<TextSpan> getWordlistInfos();


    /**
     * Chooses the screen from defaultScreen alone, with no intent. A failed getDataFragment leaves
     * everything unchanged.
     */
    @Override
    protected final void queryPurchases()
    {
        try
        {
            BaseFragment config = getDataFragment();

            applyDefaultScreen(config);

            finishLoad(config);
        }
        catch (DataFragmentProvider.DataFragmentException e)
        {

        }
    }


    /**
     * Saves the config, marks a fragment as pending, and refreshes purchase state at once if
     * Brivorio_main.resumed2 is set.
     */
    private void finishLoad(BaseFragment config)
    {
        config.markFlagSet();
        Brivorio_main.fragmentPending = true;

        if (Brivorio_main.resumed2)
        {
            onPurchaseChanged();
        }

        loadTask = null;
    }

    /**
     * Three separate checks, not an else chain. For example, if defaultScreen equals the string
     * resource two, premium users get CAMERA and everyone else gets DICTIONARY.
     */
    private void applyDefaultScreen(BaseFragment config)
    {
        if (defaultScreen.equals(getResources().getString(R.string.one)))
            config.modeId = BaseFragment.ModeId.DRAW;
        if (defaultScreen.equals(getResources().getString(R.string.two)))
            config.modeId = isPremium() ? BaseFragment.ModeId.CAMERA : BaseFragment.ModeId.DICTIONARY;
        if (defaultScreen.equals(getResources().getString(R.string.zero)))
            config.modeId = BaseFragment.ModeId.DICTIONARY;
    }


    /**
     * Checks in this order: a translate extra, a shared or viewed image, then a data URI naming a
     * .ymwlist file. Any branch that sets revertToDictionary hands the choice to
     * applyDefaultScreen.
     */
    public void handleIntent()
    {
        try
        {
            Intent intent;
            BaseFragment config = getDataFragment();
            boolean revertToDictionary = false;
            intent = getIntent();

            String type = intent.getType();
            // The default is -1, and only values above zero count, so 0 is treated as absent.
            int from_translate = intent.getIntExtra("from_translate",-1);

            if(from_translate>0)
            {
                // DICTIONARY is set, but revertToDictionary also runs applyDefaultScreen. For
                // example, a defaultScreen equal to the string resource one replaces it with DRAW.
                config.modeId = BaseFragment.ModeId.DICTIONARY;
                onFinished();
                revertToDictionary = true;
            }
            else if (type != null && type.startsWith("image/"))
            {
                // Request code 4 ties this call to onRequestPermissionsResult. When permission is
                // not yet granted, the exception skips finishLoad, and that callback resumes the
                // flow.
                if (!PermissionHelper.getInstance().requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 4))
                {
                    throw new PermissionDeniedException();
                }

                // Without premium, a shared image only shows a message, and the default screen is
                // used.
                if (!isPremium())
                {
                    showMessage(R.string.opened_gallery_without_inapp_title, R.string.opened_gallery_without_inapp_message);
                    revertToDictionary = true;
                }
                else
                {
                    if (intent.getAction().equals(Intent.ACTION_VIEW))
                    {
                        if (openIntent(intent, false))
                            config.modeId = BaseFragment.ModeId.GALLERY;
                        else
                            revertToDictionary = true;
                    }
                    else if (intent.getAction().equals(Intent.ACTION_SEND))
                    {
                        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                        // An ACTION_SEND without a stream URI sets neither GALLERY nor the
                        // fallback, so modeId keeps whatever getDataFragment returned.
                        if (uri != null)
                        {
                            if (openUri(uri, false))
                                config.modeId = BaseFragment.ModeId.GALLERY;
                            else
                                revertToDictionary = true;
                        }
                    }
                    else
                    {
                        revertToDictionary = true;
                    }
                }
            }
            else
            {

                // intent must be an ymwlist file

                Uri uri = intent.getData();

                if (uri == null)
                {
                    revertToDictionary = true;
                }
                else
                {
                    String name = WordListPickerFragment.getDisplayName(getApplicationContext(), uri);

                    // A null display name and any other extension are both rejected.
                    if (name == null || !name.endsWith(".ymwlist"))
                    {
                        showMessage(R.string.wrong_file_title, R.string.wrong_file_message);
                        revertToDictionary = true;
                    }
                    else
                    {
                        config.modeId = BaseFragment.ModeId.WORDLIST;
                    }
                }
            }

            if (revertToDictionary)
            {
                applyDefaultScreen(config);
            }

            finishLoad(config);
        }
        catch (DataFragmentProvider.DataFragmentException | PermissionDeniedException e)
        {

        }
    }

    public abstract Dictionary getDictionary();


    public abstract boolean openUri(Uri uri, boolean fromThumbnail);


    public abstract String getListName();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 4 is the storage request made in handleIntent.
        if (requestCode == 4)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Once granted, handleIntent runs again and now passes the permission check.
                handleIntent();
            }
            else
            {
                showTextMessage(getString(R.string.need_permission_title), getString(R.string.need_permission_message, getAppLabel()));
                // On denial, the default screen is applied without the image.
                queryPurchases();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Thrown only to leave handleIntent early while the permission request is pending.
     */
    final class PermissionDeniedException extends Exception
    {

    }


    protected abstract boolean openIntent(Intent data, boolean fromThumbnail);
}
