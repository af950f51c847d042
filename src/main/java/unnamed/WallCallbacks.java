package unnamed;

import java.util.List;

/**
 * Callbacks for loading pictures from the wall
 */
public final class WallCallbacks
{
    /**
     * These are used when retrieving a set of Pictures.
     */
    public static interface ListListener
    {
        /**
	     * This will run when pictures have been loaded.
	     *
         * @param pictures A list of Pictures that could be empty
         * @param hasMore Whether more pages may follow (the page was not empty)
         * @param page The page number of the request
         */
        void onPictures (List <WallPicture> pictures,
                boolean hasMore, int page) ;
    }
    
    
    /**
     * These are used when retrieving a single Picture
     */
    public static interface PictureListener
    {
        /**
	     * This will run when a picture has been loaded
	     *
         * @param picture The loaded picture
         */
        void onPicture (WallPicture picture) ;
    }
}
