/*
 * Keeps a static list of ReadinessListener objects, each held at most once, so other code can find
 * one that reports ready or ask every BrivorioWithIntentChooser among them to refresh its content
 * fragment.
 */
package unnamed;

import com.brivorio.activities.BrivorioWithIntentChooser;

import java.util.LinkedList;
import java.util.List;

public final class CallbackRegistry {

	private static final List<ReadinessListener> listeners = new LinkedList<ReadinessListener>();

	/**
	 * Scans in registration order and returns the first ready listener, or null when the list is
	 * empty or none is ready.
	 */
	public static ReadinessListener findReady() {
		for (final ReadinessListener rl : listeners) {
			if (rl.isReady()) {
				return rl;
			}
		}

		return null;
	}

	public static void notifyAllActivities() {
		for (ReadinessListener rl : listeners) {
			// Only BrivorioWithIntentChooser listeners are refreshed; others are skipped.
			if (rl instanceof BrivorioWithIntentChooser) ((BrivorioWithIntentChooser) rl).refreshContentFragment();
		}
	}

	public static void register(ReadinessListener rl) {
		if (!listeners.contains(rl)) listeners.add(rl);
	}

	public static void unregister(ReadinessListener rl) {
		if (listeners.contains(rl)) listeners.remove(rl);
	}
}
