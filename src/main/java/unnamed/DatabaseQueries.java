/*
 * Wraps SQLiteDatabase.query so callers get either a non-null Cursor or a checked QueryException.
 * Both query methods turn a null cursor into a QueryException with a short message. They wrap any
 * SQLiteException in a QueryException whose message adds a text description of the table, columns,
 * where clause, arguments and, for the limited form, the limit.
 */
package unnamed;

import android.database.Cursor;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public final class DatabaseQueries {
	public static Cursor queryTable(SQLiteDatabase database, String table, String[] columns, String query, String[] args,
			String orderBy) throws QueryException {
		try {
			Cursor cursor = database.query(table, columns, query, args, null, null, orderBy);
			if (cursor == null) {
				throw new QueryException("Null cursor");
			}
			return cursor;
		} catch (SQLiteException e) {
			throw new QueryException(e, table, columns, query, args);
		}
	}
	public static Cursor queryTableWithLimit(SQLiteDatabase database, String table, String[] columns, String query, String[] args,
			String orderBy, String limit) throws QueryException {
		try {
			Cursor cursor = database.query(table, columns, query, args, null, null, orderBy, limit);
			if (cursor == null) {
				throw new QueryException("Null cursor");
			}
			return cursor;
		} catch (SQLiteException e) {
			throw new QueryException(e, table, columns, query, args, limit);
		}
	}
	
	/**
	 * The details text is built only by the two constructors that take an SQLiteException. The
	 * string-only constructor leaves it null, so getMessage then ends with a line reading null.
	 */
	public final static class QueryException extends Exception {
		private String details;
		public QueryException(String string) {
			super(string);
		}
		public QueryException(SQLiteException e, String table, String[] columns, String whereClause, String[] args)
		{
			super(e);
			describeQuery(table, columns, whereClause, args);
			details += "})";
		}
		public QueryException(SQLiteException e, String table, String[] columns, String whereClause, String[] args, String limit)
		{
			super(e);
			describeQuery(table, columns, whereClause, args);
			details += ("}, "+ limit+")");
		}
		/**
		 * Starts details afresh and leaves it open after the argument list, so each caller must
		 * append its own closing text. For table t, columns {a, b}, where x=? and args {1}, it
		 * builds "Error executing query( t, { a b }, x=?, { 1 ", and the short constructor then
		 * adds "})".
		 */
		private void describeQuery(String table, String[] columns,
				String whereClause, String[] args) {
			 details = "Error executing query( " + table + ", { "; 
			if (columns != null) {
				for (String arrayElement : columns) {
					details += arrayElement+ " ";
				}
			}
			details += ("}, "+ whereClause+", { ");
			if (args != null) {
				for (String arrayElement : args) {
					details += arrayElement+ " ";
				}
			}
			
		}
		public final String getMessage()
		{
			// With a wrapped SQLiteException, super.getMessage() is that exception's toString(),
			// as Throwable(cause) sets it, and details follows on a new line.
			return super.getMessage() + "\n"+ details;
		}
	}
}
