package unnamed;

public abstract class ClosableFragment extends MessageFragment {
    /**
     * Always dismissible. The method is final, so subclasses can't return to KeepScreenFragment's
     * false.
     */
    @Override
    public final boolean isDismissible() {
        return true;
    }
}
