/*
 * Collects R's style ids under one class: a day and a night variant of the auxiliary and intent
 * chooser styles.
 */
package unnamed;

import com.brivorio.hanyou.R;

/** The style resources named by this class's callers: the ids are R's. */
public final class Styles {
    public static final int AuxiliaryStyleDay = R.style.AuxiliaryStyleDay;
    public static final int AuxiliaryStyleNight = R.style.AuxiliaryStyleNight;
    public static final int IntentChooserStyleDay = R.style.IntentChooserStyleDay;
    public static final int IntentChooserStyleNight = R.style.IntentChooserStyleNight;
}
