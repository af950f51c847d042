/*
 * Reads document ids from an FTS translation table that match a caller-supplied where clause,
 * shortest translation first, and returns them without repeats in that order. A QueryException
 * yields an empty IdCollection instead of propagating, and the cursor is closed on both the empty
 * and the non-empty path.
 */
package unnamed;

import android.database.Cursor;

import android.database.sqlite.SQLiteDatabase;

/**
 * Queries translation table
 *
 */
public class TranslationFtsQuery {
	private final String ftsTableName="translation_fts";
	protected final String wordIndexTable="word_indices";
	protected final String idsColumn="ids";
	protected final String translationColumn="translation";
	protected final String priorityColumn="priority";
	protected final String docidColumn="docid";
	protected final String[] ftsColumns= new String[]{ translationColumn, docidColumn};
	protected final String[] ftsColumnsWithPriority= new String[] {translationColumn, docidColumn, priorityColumn};
	
	protected final IdCollection queryIds(SQLiteDatabase db, String whereClause, String[] selectionArgs)
	{
		try {
			// order by translation length so the shortest translations come first
			String orderBy = String.format("length(%s)", translationColumn);
			Cursor ftsCursor = DatabaseQueries.queryTable(db, ftsTableName, ftsColumns, whereClause, selectionArgs, orderBy);
			IdCollection result = new IdCollection();
			// A clause that matches nothing gives an empty collection. Each docid joins ids only
			// the first time seenIds meets it, so docids 7, 3, 7 give ids 7, 3.
			if (ftsCursor != null && ftsCursor.getCount()!= 0) {
				ftsCursor.moveToFirst();
				int docidIndex = ftsCursor.getColumnIndexOrThrow(docidColumn);
				while(!ftsCursor.isAfterLast()) {
					Integer vocabularyId = ftsCursor.getInt(docidIndex);
					if (!result.seenIds.contains(vocabularyId)) {
						result.seenIds.add(vocabularyId);
						result.ids.add(vocabularyId);
					}
					ftsCursor.moveToNext();
				}
				ftsCursor.close();
			} else {
				if (ftsCursor != null)
					ftsCursor.close();
			}
			return result;
		} catch (DatabaseQueries.QueryException e) {
			return new IdCollection();
		}
	}
}
