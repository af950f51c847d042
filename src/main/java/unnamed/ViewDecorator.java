package unnamed;

import android.view.ViewGroup;

/**
 * This takes a ViewGroup and makes some changes to it
 */
public interface ViewDecorator
{
    /**
     * Take the view and modify it
     *
     * @param rootView The view to modify
     * @throws ViewNotFoundException When one of the views this modifies was not found
     */
    void decorate (ViewGroup rootView)
        throws ViewNotFoundException ;
}
