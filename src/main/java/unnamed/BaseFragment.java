/*
 * Base for the app's page fragments: it holds per-page state, hands out a character recognizer,
 * caches database handles and moves between pages, while subclasses supply the lookup source,
 * views and result display. The recognizer is built on first need from the host activity, and
 * `getCharacterRecognizer` returns null if that fails. Read-only SQLite handles are opened once
 * per file name and kept in `databases` until `initDatabases` or `onDestroy` closes them all.
 * Results go through `recordResult`, which saves them to history before `showResult` displays
 * them. The instance is retained across configuration changes, so these caches outlive a single
 * activity.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivorio.activities.BaseApplication;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.BrivorioWithFileLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseFragment extends ActivityFragment
{
	private final String dataTag = "DataFragment";

	/**
	 * Page numbers 1 to 18, plus named aliases. Several names share a number, for example SEARCH
	 * and DICTIONARY are both 4, and PURCHASES and PURCHASE are both 7, so compare by value and
	 * not by name.
	 */
	public static final class ModeId {
		public static final int MODE_1     = 1;
		public static final int MODE_2     = 2;
		public static final int MODE_3     = 3;
		public static final int MODE_4     = 4;
		public static final int MODE_5     = 5;
		public static final int MODE_6     = 6;
		public static final int MODE_7     = 7;
		public static final int MODE_8     = 8;
		public static final int MODE_9     = 9;
		public static final int MODE_10     = 10;
		public static final int MODE_11     = 11;
		public static final int MODE_12     = 12;
		public static final int MODE_13     = 13;
		public static final int MODE_14     = 14;
		public static final int MODE_15     = 15;
		public static final int MODE_16     = 16;
		public static final int MODE_17     = 17;
		public static final int MODE_18     = 18;

		public static final int CAMERA = MODE_1;
		public static final int GALLERY = MODE_2;
		public static final int ANALYSER = MODE_3;
		public static final int DICTIONARY = MODE_4;
		public static final int WALL = MODE_5;
		public static final int WORDLIST = MODE_6;
		public static final int PURCHASE = MODE_7;
		public static final int WALL_POSTS = MODE_8;
		public static final int NEWS_LIST = MODE_9;
		public static final int TRANSLATOR = MODE_10;
		public static final int IMAGE_SELECTION = MODE_11;
		public static final int NONE = MODE_12;
		public static final int DRAW = MODE_15;
		public static final int SEARCH = DICTIONARY;
		public static final int PURCHASES = PURCHASE;
		public static final int word_lists = WORDLIST;
		public static final int ocrPageType = GALLERY;
		public static final int newsPageType = NEWS_LIST;
		public static final int NO_TYPE = NONE;

		/**
		 * Lists each number from 1 to 18 once, in order, so an alias never appears twice.
		 */
		private static final int[] values = new int[]{MODE_1, MODE_2, MODE_3, MODE_4, MODE_5, MODE_6, MODE_7,
				MODE_8, MODE_9, MODE_10, MODE_11, MODE_12, MODE_13, MODE_14, MODE_15, MODE_16, MODE_17, MODE_18};

		/**
		 * Hands out a copy, so callers that change the returned array leave the shared one intact.
		 */
		public static int[] values () { return values.clone (); }
	}

	public int modeId;

	public int pageType;

	public android.net.Uri pendingUri;

	public OrientationTracker orientationTracker;

	/** The orientation the OCR page is held in, or null for the preferred one. */
	public OrientationSetting orientationSetting;

	private boolean animateFragments = true;

	private CharacterRecognizer characterRecognizer;

	public final Map<String, SQLiteDatabase> databases = new HashMap<>();

	public boolean preferredSettings = false;

	public SurfaceSnapshot currentMode = null;
	public SurfaceSnapshot pendingSnapshot = null;

	protected boolean flagSet = false;

	/**
	 * Any IOException from the recognizer or classifier set-up reaches the caller. The result is
	 * the recognizer's character count, or 0 when its character list is null.
	 */
	public final int initRecognizer(final BrivorioWithFileLoader activity) throws IOException
	{
		final Context applicationContext = activity.getApplicationContext();
		characterRecognizer = CharacterRecognizer.getOrCreate(applicationContext, activity.getDictionary());
		MserClassifier.init(activity);
		if (characterRecognizer.characters == null)
		{
			return 0;
		}
		return characterRecognizer.characters.size();
	}

	public final List<? extends LanguageInfo> getSections()
	{
		return getLookupSource().getAllSections();
	}

	public abstract LookupSource getLookupSource();

	/**
	 * Return a character recognizer needed for OCR
	 *
	 * @return The recognizer to use, reused if available
	 */
	public final CharacterRecognizer getCharacterRecognizer()
	{
		// Builds the recognizer only while the field is still null. A failure is printed and null
		// is returned, so the next call tries again. A host that is not a BrivorioWithFileLoader
		// fails the cast with an uncaught ClassCastException.
		if (characterRecognizer == null) try
		{
			initRecognizer((BrivorioWithFileLoader) getHostActivity());
		}
		catch (final IOException | NoActivityException e)
		{
			e.printStackTrace();
		}
		return characterRecognizer;
	}

	public abstract CommentSender getCommentSender();

	public abstract ViewDecorator getViewDecorator();

	public abstract void onDataReady();

	/**
	 * Puts the new page in the fragment container and adds the swap to the back stack, so Back
	 * returns to this page.
	 */
	public final void replaceFragment(final Fragment nextFragment)
	{
		final FragmentTransaction beginTransaction = getFragmentManager().beginTransaction();
		if (animateFragments && !isPowerSaveEnabled())
		{
			int defaultAnimIn = AppResources.Animations.slide_in_from_right;
			int defaultAnimOut = AppResources.Animations.slide_out_to_left;
			int popupAnimIn = AppResources.Animations.slide_in_from_left;
			int popupAnimOut = AppResources.Animations.slide_out_to_right;
			// The arguments are enter, exit, pop-enter and pop-exit. Going forward slides the new
			// page in from the right, and Back reverses that. No animation is set when animations
			// are off or power save is on.
			beginTransaction.setCustomAnimations(defaultAnimIn, defaultAnimOut, popupAnimIn, popupAnimOut);
		}
		final int fragmentContainer = AppResources.Ids.fragment_container;
		beginTransaction.replace(fragmentContainer, nextFragment);
		beginTransaction.addToBackStack(null);
		beginTransaction.commit();
	}

	public abstract void setupView(final View view);

	public abstract void createViews(SearchFragment searchFragment, LayoutInflater inflater, ViewGroup container) throws DataFragmentProvider.DataFragmentException, ViewNotFoundException;

	public abstract void showResult(final ResultElement result);

	/**
	 * `isPowerSaveMode` exists only from API 21, so older devices report false. A missing host
	 * also reports false, and the page then animates.
	 */
	private boolean isPowerSaveEnabled()
	{
		if (Build.VERSION.SDK_INT < 21)
			return false;
		PowerManager powerManager;
		try
		{
			powerManager = (PowerManager) getHostActivity().getSystemService(Context.POWER_SERVICE);
		}
		catch (NoActivityException e)
		{
			return false;
		}
		return powerManager.isPowerSaveMode();
	}

	/**
	 * When saving is asked for, the entry is written to history before display. A missing host or
	 * a JSON error skips the history write, but the result is still shown.
	 */
	public final void recordResult(final ResultElement result, final boolean saveHistory)
	{
		if (saveHistory)
		{
			try
			{
				final WordListManager wordLists = WordListManager.getInstance();
				final BaseApplication application = (BaseApplication) getHostActivity().getApplication();
				wordLists.getHistory(application).addEntry(application, result);
			}
			catch (final NoActivityException | JSONException ignore)
			{
			}
		}
		showResult(result);
	}

	public final boolean isFlagSet()
	{
		return flagSet;
	}

	/**
	 * A cached handle is returned without needing a host. Otherwise the file must already exist in
	 * the app's database folder. It is opened read-only, so writes through the handle fail, and it
	 * is cached under the same name.
	 */
	@SneakyThrows
	public final SQLiteDatabase getDatabase(final String fileName)
	{
		final SQLiteDatabase sqLiteDatabase = databases.get(fileName);
		if (sqLiteDatabase != null)
			return sqLiteDatabase;
		final Activity host;
		try
		{
			host = getHostActivity();
		}
		catch (NoActivityException e)
		{
			throw new AbortException();
		}
		final File path = host.getApplicationContext().getDatabasePath(fileName);
		if (!path.exists())
		{
			throw new AbortException();
		}
		final SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		databases.put(fileName, openDatabase);
		return openDatabase;
	}

	public abstract DownloadItem[] getDownloadItems();

	/**
	 * Collects each section whose preference is true. The preference key is a string resource id,
	 * resolved through `getString`. If none is selected, the current section is saved as selected
	 * and returned. For example, with sections A, B and C and only B set, the result is [B]; with
	 * none set, it is [current].
	 */
	public final List<LanguageInfo> getSelectedLanguages() throws NoActivityException
	{
		final List<LanguageInfo> list = new LinkedList<>();
		final BrivorioActivity activity = getHostActivity();
		final Context applicationContext = activity.getApplicationContext();
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		for (final LanguageInfo languageInfo : getLookupSource().getAllSections())
		{
			if (sharedPreferences.getBoolean(getString(languageInfo.preferenceKey), false))
				list.add(languageInfo);
		}
		if (list.isEmpty())
		{
			final LanguageInfo currentSection = getLookupSource().getCurrentSection();
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			final String string = getString(currentSection.preferenceKey);
			edit.putBoolean(string, true);
			// `apply` writes in the background, so the returned list is correct even before the
			// preference reaches disk.
			edit.apply();
			list.add(currentSection);
		}
		return list;
	}

	public abstract void reloadData();

	public final void markFlagSet()
	{
		flagSet = true;
	}

	/**
	 * Closes the open database handles, so the next lookups open the files (re)copied since.
	 */
	public final void initDatabases()
	{
		for (final SQLiteDatabase sqLiteDatabase : databases.values())
		{
			if (sqLiteDatabase != null && sqLiteDatabase.isOpen())
			{
				sqLiteDatabase.close();
			}
		}
		// Once the map is empty, the next `getDatabase` call for each name reopens its file.
		databases.clear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			animateFragments = savedInstanceState.getBoolean("animate_fragments", true);
		}
		// A retained fragment skips `onCreate` and `onDestroy` when the activity is recreated, so
		// the cached databases and recognizer survive a rotation.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy()
	{
		for (final SQLiteDatabase sqLiteDatabase : databases.values())
		{
			if (sqLiteDatabase != null && sqLiteDatabase.isOpen())
			{
				sqLiteDatabase.close();
			}
		}
		// Handles are closed before the superclass runs, so none stay open once the fragment is
		// gone.
		databases.clear();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// The key must match the one read back in `onCreate`, where a missing value means true.
		outState.putBoolean("animate_fragments", animateFragments);
		super.onSaveInstanceState(outState);
	}
}
