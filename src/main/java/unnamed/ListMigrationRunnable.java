/*
 * A Runnable that holds a WordListDatabase and does nothing when run.
 */
package unnamed;

public final class ListMigrationRunnable implements Runnable
{
    /**
     * Set once in the constructor and never read in this class.
     */
    final WordListDatabase wordListDatabase;

    public ListMigrationRunnable(WordListDatabase wordlistdb) {
        wordListDatabase = wordlistdb;
    }

    /**
     * Does nothing when run and only keeps the helper reference.
     */
    @Override
    public final void run()
    {
    }
}
