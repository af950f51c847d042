package com.brivorio.lm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivorio.activities.BrivorioWithFileLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.DbAssetCopier;

public class KenLM
{
	static
	{
		System.loadLibrary("kenlm");
	}

    public static native int loadModel(String path);

    public static void prepareAndLoadModel(final BrivorioWithFileLoader app)
    {
        // One cached model file in app-private storage under a fixed name, kept for whichever list
        // was last used.
        File modelFile = app.getFileStreamPath("model.kenlm");
        String name = app.getListName();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        String previousList = pref.getString("lm_pref", null);

        // The cached model belongs to another list: drop it so it is copied again from the assets
        if((previousList == null || !previousList.equals(name)) && modelFile.exists())
        {
            modelFile.delete();
        }

        // The current list is recorded before the copy is attempted.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lm_pref", name);
        editor.apply();

        // Copies the bundled asset only when no cached file exists. On an IOException the partial
        // file is removed and the method returns without loading any model.
        if(!modelFile.exists())
        {
            try
            {
                FileOutputStream fos = app.openFileOutput("model.kenlm", Context.MODE_PRIVATE);
                InputStream ins = app.getAssets().open("model.kenlm");

                DbAssetCopier.copyStream(ins, fos);
            }
            catch(IOException e){ modelFile.delete(); return; }
        }

        loadModel(modelFile.getAbsolutePath());
    }
}
