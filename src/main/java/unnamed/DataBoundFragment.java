/*
 * Base for screens bound to a shared data fragment that the fragment manager holds under the tag
 * "dataFrag". getDataFragment finds that fragment or throws. The helpers forward results and views
 * to it and silently drop them when it can't be found. On each resume the subclass's page type is
 * stored in that fragment. For a Brivorio_main host, the page type then picks which navigation
 * button to highlight.
 */
package unnamed;

import android.app.FragmentManager;
import android.view.View;

import com.brivorio.activities.Brivorio_main;
import com.brivorio.activities.PageTypeButtonMap;

public abstract class DataBoundFragment extends KeepScreenFragment implements DataFragmentProvider {
    /**
     * Stored into the data fragment on resume; the highlight lookup indexes the button map with
     * the page type minus one, so type 1 reads the first entry.
     */
    protected abstract int getPageType();

    @Override
    public BaseFragment getDataFragment()
            throws DataFragmentProvider.DataFragmentException {
        // A detached fragment has no manager, which is treated the same as a missing data
        // fragment.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            throw new DataFragmentProvider.DataFragmentException();
        }

        BaseFragment datafragment = (BaseFragment)fragmentManager.findFragmentByTag("dataFrag");
        if (datafragment == null) {
            throw new DataFragmentException();
        }
        return datafragment;
    }

    protected void showContent(ResultElement detail) {
        try {
            getDataFragment().recordResult(detail, true);
        } catch (DataFragmentProvider.DataFragmentException e) {
        }
    }

    protected final void addViewToData(View view) {
        try {
            getDataFragment().setupView(view);
        } catch (DataFragmentProvider.DataFragmentException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Written before the highlight switch below, which reads the page type back through
            // the host.
            getDataFragment().pageType = getPageType();
        } catch (DataFragmentException dataFragmentException) {
        }

        if (getActivity() instanceof Brivorio_main) {
            Brivorio_main host = (Brivorio_main)getActivity();
            try {
                // maps the current page type to the navigation button to highlight
                switch (PageTypeButtonMap.pageTypeSwitchMap[((BaseFragment) host.getDataFragment()).pageType - 1]) {
                    // Map values 1 to 5 select the camera, gallery, analyser, dictionary and wall
                    // buttons; any other value clears the highlight.
                    case 1:
                        host.highlightButtons(host.findViewById(AppResources.Ids.to_camera));
                        break;
                    case 2:
                        host.highlightButtons(host.findViewById(AppResources.Ids.to_gallery));
                        break;
                    case 3:
                        host.highlightButtons(host.findViewById(AppResources.Ids.to_analyser));
                        break;
                    case 4:
                        host.highlightButtons(host.findViewById(AppResources.Ids.to_dictionary));
                        break;
                    case 5:
                        host.highlightButtons(host.findViewById(AppResources.Ids.to_wall));
                        break;
                    default:
                        host.highlightButtons(null);
                        break;
                }
            } catch (DataFragmentException dataFragmentException) {
                // With no data fragment reachable, no button stays highlighted.
                dataFragmentException.printStackTrace();
                host.highlightButtons(null);
            }
        }
    }
}
