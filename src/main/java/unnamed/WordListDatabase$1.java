package unnamed;

public final class WordListDatabase$1 implements Runnable
{
    final WordListDatabase wordListDatabase;

    public WordListDatabase$1(WordListDatabase wordlistdb) {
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
