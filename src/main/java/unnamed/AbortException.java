package unnamed;

/** Thrown when a database is absent or the fragment has no activity (BaseFragment.getDatabase). */
public class AbortException extends DataException {
}
