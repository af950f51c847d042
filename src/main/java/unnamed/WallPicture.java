/*
 * Builds a wall picture either from a server JSON object or from a saved Bundle, and writes it
 * back to a Bundle under the same keys, so pictures can be kept as a chain linked by "next". Both
 * constructors split the uploader's leading comment off the comment list into firstComment, and
 * writeToBundle hands it back to the comment chain, so every restore splits it the same way.
 * Pictures compare by id, highest first.
 */
package unnamed;

import android.os.Bundle;

import com.brivorio.activities.Brivorio_main;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data and some helper methods for a picture posted to the wall
 */
public final class WallPicture extends PictureModel implements Comparable
{
    /**
     * Initialize picture data by parsing a JSON response. This will not do very much verification
     * and will fail if the JSON doesn't have the appropriate fields
     *
     * @param jsonResponse The JSON object describing the picture
     * @throws org.json.JSONException If the JSON doesn't have the appropriate fields or there was some other JSON problem
     */
    public WallPicture (JSONObject jsonResponse)
            throws JSONException
    {
        super (jsonResponse) ;
        
        // org.json's getInt, getString and getJSONArray throw JSONException for a missing key, so
        // pictureId, url, comments and tag are required, while the has() tests make thumb_url,
        // accepted_time and accepted_answer optional.
        this.id = jsonResponse.getInt ("pictureId") ;
        
        this.imageUrl = jsonResponse.getString ("url") ;
	    this.thumbUrl = jsonResponse.has ("thumb_url") ?
	        jsonResponse.getString ("thumb_url") :
			null ;
	    this.acceptedTime = jsonResponse.has ("accepted_time") ?
			    jsonResponse.getString ("accepted_time") : null ;
	    // -1 stands for "no accepted answer" when the JSON has no accepted_answer field.
	    this.acceptedAnswerId = jsonResponse.has ("accepted_answer") ?
			    jsonResponse.getInt ("accepted_answer") : -1 ;
	    final JSONArray jsonComments = jsonResponse.getJSONArray ("comments") ;
	    final int len = jsonComments.length () ;
	    // Comments keep the server's order, since extractAcceptedComment looks only at the first
	    // one.
	    final List <Comment> comments = new ArrayList <Comment> (len) ;
	    for (int i = 0 ; i < len ; i ++) {
		    comments.add (new Comment (jsonComments.getJSONObject (i))) ;
	    }
	    this.comments = comments ;
	    // Must run after comments is assigned, because it removes the uploader's leading comment
	    // from that list and keeps it as firstComment.
	    this.firstComment = extractAcceptedComment () ;
	    
	    this.tag = jsonResponse.getString ("tag") ;
    }
    
    
    /**
     * Restore picture data from a Bundle
     *
     * @param bundle The Bundle to restore from
     * @throws WallException If the Bundle does not pass internal checks
     */
    public WallPicture (Bundle bundle)
            throws WallException
    {
        super (bundle) ;
        
        // url is the only key checked here. A bundle without it is rejected, and fromBundleChain
        // then skips that picture.
        if (! bundle.containsKey ("url")) { throw new WallException () ; }

        // getInt gives 0 for a missing pictureId, so such a bundle restores with id 0 rather than
        // failing.
        id = bundle.getInt("pictureId");
        this.imageUrl = bundle.getString ("url") ;
	    this.thumbUrl = bundle.containsKey ("thumb_url") ?
			    bundle.getString ("thumb_url") :
			    null ;
	    // Bundle.getString returns null and Bundle.getInt returns 0 when the key is absent.
	    this.acceptedTime = bundle.getString ("accepted_time") ;
	    // writeToBundle always writes accepted_answer, so a -1 taken from JSON comes back as -1; 0
	    // appears only for a bundle without the key.
	    this.acceptedAnswerId = bundle.getInt ("accepted_answer") ;
	    // writeToBundle hands firstComment to toBundleChain along with the list, so restoring
	    // re-extracts it rather than reading a separate key.
	    this.comments = Comment.parseBundleChain (bundle.getBundle ("comments")) ;
	    this.firstComment = extractAcceptedComment () ;
	    this.tag = bundle.getString ("tag") ;
    }
    
    
    /**
     * Parse a chain of picture bundles into a list, detecting any errors and ignoring them.
     *
     * @param firstPicture The first picture's bundle in the chain
     * @return A list of the parsed pictures
     */
    public static List <WallPicture> fromBundleChain (Bundle firstPicture)
    {
        List <WallPicture> pictures = new LinkedList <WallPicture>() ;
        
        // A null start returns an empty list; the walk ends when getBundle finds no "next" and
        // returns null.
        while (firstPicture != null) {
            try {
                WallPicture picture = new WallPicture (firstPicture) ;
                pictures.add (picture) ;
            } catch (WallException e) {
                //ignore
            }
            
            // Follows "next" even after a failed link, so one bad bundle drops only that picture,
            // not the rest of the chain.
            firstPicture = firstPicture.getBundle ("next") ;
        }
        
        return pictures ;
    }

	
	/**
	 * Remove the first comment from the list and return it if it was written by the uploader
	 */
	private Comment extractAcceptedComment ()
	{
		// With no list or an empty one, nothing is removed and firstComment stays null.
		if (comments == null) { return null ; }
		if (comments.isEmpty ()) { return null ; }
		
		// The uploader's comment counts as accepted only when it is the very first one.
		Comment firstComment = comments.get (0) ;
		if (! firstComment.fromUploader) { return null ; }
		
		// Removes from the list the constructor just assigned: [uploader, A, B] leaves comments as
		// [A, B] and returns the uploader's comment.
		comments.remove (0) ;
		return firstComment ;
	}
	
    
    @Override
    public final int getItemId ()
    {
        return id ;
    }
    
    @Override
    protected final String getPathPrefix ()
    {
        return PATH_PREFIX ;
    }
    
    @Override
    protected final void writeToBundle (Bundle bundle)
    {
        // Superclass keys go in first, into the same bundle; the keys written here must match
        // those the Bundle constructor reads.
        super.writeToBundle (bundle) ;
	
	    bundle.putInt ("pictureId", id);
        bundle.putString ("url", imageUrl);
        bundle.putBundle ("comments", Comment.toBundleChain (comments, firstComment)) ;
	    bundle.putString ("tag", tag) ;
	    bundle.putString ("accepted_time", acceptedTime) ;
	    bundle.putInt ("accepted_answer", acceptedAnswerId) ;

	    // Written only when present, so the containsKey test on restore gives back null.
	    if (thumbUrl != null) { bundle.putString ("thumb_url", thumbUrl) ; }
    }
    
    @Override
    protected final void onEdit (Brivorio_main activity,
            Callback onClose)
    {
        activity.showWallPostPhotoFragment (this) ;
    }
    
    @Override
    public final int getContentResId ()
    {
        return AppResources.Strings.brivorio_wall_image_type ;
    }

    
    @Override
    public final int compareTo (Object o)
    {
        // Throws ClassCastException if o is not a WallPicture.
        final WallPicture data = (WallPicture) o ;
        
        // Orders by descending id, so ids 5 and 3 sort as 5 then 3. Comparing rather than
        // subtracting avoids int overflow.
        return id > data.id ? -1 :
               id == data.id ? 0 :
               1 ;
    }


	/**
	 * Text of the uploader's leading comment: firstComment when set, otherwise the list's current
	 * first comment if the uploader wrote it.
	 */
	public final String getFirstComment ()
	{
		if (firstComment != null) {
			return firstComment.comment ;
		}

		// Returns "" rather than null when there is no uploader comment.
		if (comments == null) { return "" ; }
		if (comments.isEmpty ()) { return "" ; }

		Comment firstComment = comments.get (0) ;
		if (firstComment.fromUploader) {
			return firstComment.comment ;
		}

		return "" ;
	}
    
    
    private static final String PATH_PREFIX = "/picture/" ;

    /**
     * All but the last two fields are final and set once in a constructor; the comments list
     * itself can still change, as extractAcceptedComment shows.
     */
    public final int id ;
	public final String imageUrl ;
	public final String thumbUrl ;
	public final List <Comment> comments ;
	public final String tag ;
    public final Comment firstComment ;
	/**
	 * Left non-final, so they can be updated after construction.
	 */
	public String acceptedTime ;
	public int acceptedAnswerId ;
}
