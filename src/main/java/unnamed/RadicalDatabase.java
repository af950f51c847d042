package unnamed;

import android.database.Cursor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import android.database.sqlite.SQLiteDatabase;

/**
 * Looks up the radicals of a kanji, and kanji by their radicals. Subclasses supply the database
 * name, and the ordering and columns for multi-radical searches.
 */
public abstract class RadicalDatabase 
{
	protected final String radicalInfoTable = "radical_information";
	private final String radicalSearchTable = "radical_search";
	protected final String kanjiColumn = "kanji";
	protected final String radicalsColumn = "radicals";
	private final String kanjisColumn = "kanjis";
	private final String radicalColumn = "radical";
	private final String otherRadicalsColumn = "other_radicals";
	
	private final String[] infoColumns = {kanjiColumn,  radicalsColumn};
    private final String[] searchColumns = {radicalColumn, kanjisColumn, otherRadicalsColumn};


	
	public abstract String getDatabaseName();
	
	/** 
	 * Given a kanji retrieves a string of 
	 * radicals that it consists of
	 * @param dataFragment Provider of the database
	 * @param kanji Character with the radicals 
	 * @return String with radicals
	 */
	public final String getRadical(BaseFragment dataFragment, char kanji) throws BadKeyException
	{
		String result = "";
		SQLiteDatabase radicalInfoDatabase = dataFragment.getDatabase(getDatabaseName());
		
		Cursor cursor = null;
		
         
		try
		{
			// Query failures surface as BadKeyException and the cause is not kept.
			cursor = DatabaseQueries.queryTable(
					radicalInfoDatabase, radicalInfoTable, 
					infoColumns, kanjiColumn+"=?", 
					new String[]{String.valueOf(kanji)}, null);
		}
		catch (DatabaseQueries.QueryException e)
		{
			throw new BadKeyException();
		}
		
		try
		{
			// A kanji with no row is reported as BadKeyException rather than as an empty string.
			cursor.moveToFirst();
			if (cursor.isAfterLast())
			{
				throw new BadKeyException();
			}
			result = cursor.getString(cursor.getColumnIndex(radicalsColumn));
		}
		finally
		{
			// The cursor is closed even when the lookup throws.
			cursor.close();
		}
		return result;
	}

	/**
	 * Searches for kanji by radical elements
	 * @param db the database to query
	 * @param searchRadicals list of search radicals
	 * @param kanjis list that will carry kanji results
	 * @param otherRadicals set that will carry the radicals of the results
	 */
	public final void searchKanji(SQLiteDatabase db, List<String> searchRadicals, List<String> kanjis, SortedSet<String> otherRadicals)
	{
		String querySelection = "";
		String[] queryFilters;
		Cursor cursor = null;

		// A single radical reads one precomputed row from the search table. Several radicals
		// instead match each kanji's radical string.
		if (searchRadicals.size() == 1) 
		{
			String queryRadical = searchRadicals.get(0);
			queryFilters = new String[] {queryRadical};
			querySelection = radicalColumn+"=?";

			try
			{
				cursor = DatabaseQueries.queryTable(db, radicalSearchTable, searchColumns, querySelection, queryFilters, null);
			}
			catch (DatabaseQueries.QueryException e)
			{
				return;
			}

			if (cursor != null && cursor.getCount() != 0)
			{
				try
				{
					cursor.moveToFirst();
					String kanjisResult = cursor.getString(cursor.getColumnIndex(kanjisColumn));
					String radicalsResult = cursor.getString(cursor.getColumnIndex(otherRadicalsColumn));
					// This path appends to the output collections without clearing them first.
					splitChars(kanjisResult, kanjis);
					splitChars(radicalsResult, otherRadicals);

				}
				finally
				{
					cursor.close();
				}
				return;
			}
			else 
			{
				if (cursor != null) 
				{
					cursor.close();
				}
				return;
			}
		}
		else
		{
			// The multi-radical path starts from empty outputs.
			kanjis.clear();
			otherRadicals.clear();
			queryFilters = new String[searchRadicals.size()];

			int filterIndex = 0;
			// This flag skips the AND separator before the first condition.
			boolean and = false;
			for (String searchRadical : searchRadicals)
			{
				if (and)
				{
					querySelection += " AND ";
				}
				// Each radical must appear somewhere in the string. For example, radicals a and b
				// give "radicals LIKE ? AND radicals LIKE ?" with filters %a% and %b%.
				querySelection+=radicalsColumn + " LIKE ?";
				queryFilters[filterIndex++] = "%" + searchRadical + "%";
				and = true;
			}

			try
			{
				// The loop below reads columns named kanji and radicals, so getColumns must
				// include them.
				cursor = DatabaseQueries.queryTable(db, radicalInfoTable, getColumns(), querySelection, queryFilters, getOrderBy());
			}
			catch (DatabaseQueries.QueryException e)
			{
				return;
			}
			
			if (cursor != null && cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				String kanji;
				String radicals;
				int radicalsIndex = cursor.getColumnIndex("radicals");
				int kanjiIndex = cursor.getColumnIndex("kanji");
				while (!cursor.isAfterLast())
				{
					kanji = cursor.getString(kanjiIndex);
					kanjis.add(kanji);
					radicals = cursor.getString(radicalsIndex);
					// Each row's radicals are split into single entries, and the sorted set merges
					// duplicates across rows.
					Collections.addAll(otherRadicals, radicals.split(""));
					cursor.moveToNext();
				}
				cursor.close();
			}
			else
			{
				if (cursor != null)
				{
					cursor.close();
				}
				return;
			}
		}
		
	}
	
	protected abstract String getOrderBy();
	protected abstract String[] getColumns();
	
	/**
	 * Adds each UTF-16 char on its own, so a character outside the BMP becomes two entries.
	 */
	private static void splitChars(String str, Collection<String> list)
	{
		for (int i = 0; i < str.length(); i++)
		{
			list.add(Character.toString(str.charAt(i)));
		}		
	}
	
}
