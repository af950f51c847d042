/*
 * Headless fragment that forwards its host activity's lifecycle callbacks as Lifecycle events.
 * attachTo adds at most one instance per activity under a fixed tag. Each callback calls super
 * first and then dispatches. Events reach an activity implementing LifecycleRegistryOwner, or a
 * LifecycleOwner whose lifecycle is a LifecycleRegistry, and are dropped for any other activity.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public final class LifecycleReportFragment extends Fragment {

    private LifecycleReportFragment.EventSink sink;

    public static void attachTo(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        Fragment fragment = manager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag");
        if (fragment == null) {
            manager.beginTransaction().add(new LifecycleReportFragment(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Running pending transactions makes the add take effect now, so a second attachTo
            // right after finds the tag instead of adding a duplicate.
            manager.executePendingTransactions();
        }
    }

    private void dispatchEvent(Lifecycle.Event event) {
        Activity activity = this.getActivity();
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
        } else if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ON_CREATE is sent from onActivityCreated, after the host activity's own onCreate has
        // run.
        this.dispatchEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.dispatchEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.dispatchEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.dispatchEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.dispatchEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.dispatchEvent(Lifecycle.Event.ON_DESTROY);
        this.sink = null;
    }

    interface EventSink {
    }
}
