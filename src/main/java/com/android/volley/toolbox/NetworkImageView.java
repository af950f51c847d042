package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import unnamed.NetworkImageListener;

/**
 * Shows an image fetched through an ImageLoader, keeping at most one outstanding request in
 * imageContainer and showing the default image while the URL is empty or changing.
 */
public class NetworkImageView extends ImageView {
   
    private String imageUrl;
 
    private int defaultImageResId;

    private int errorImageResId;
 
    private ImageLoader imageLoader;
 
  
    private ImageContainer imageContainer;

    public NetworkImageView(Context context) {
    this(context, null, 0);
  }
 
  public NetworkImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

 
  public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   *  URL of the image to be loaded.
   */
  public void setImageUrl(String url, ImageLoader imageLoader) {
    imageUrl = url;
  
    this.imageLoader = imageLoader;
    
    // Tries to load at once, outside a layout pass; if the view has no size yet, the load is
    // retried from onLayout.
    loadImageIfNeeded(false);
  }

  public void setDefaultImageResId(int defaultImage) {
    defaultImageResId = defaultImage;
  }

  public void setErrorImageResId(int errorImage) {
    errorImageResId = errorImage;
  }

  /**
   * isInLayoutPass is handed to the listener so it can tell a call from onLayout apart from one
   * made by setImageUrl.
   */
  private void loadImageIfNeeded(final boolean isInLayoutPass) {
    int width = getWidth();
    int height = getHeight();
    ScaleType scaleType = getScaleType();
 
    /*
     *  A dimension given as wrap_content is treated as unknown. Nothing is loaded while the
     *  view has no size, unless both dimensions are wrap_content.
     */

    boolean wrapWidth = false, wrapHeight = false;
    if (getLayoutParams() != null) {
  
      wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
      wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
    }
 
    if (width == 0 && height == 0 && !(wrapWidth && wrapHeight)) {
      return;
  
    }
 

    if (TextUtils.isEmpty(imageUrl)) {
      // Cancel any pending requests.
      if (imageContainer != null) {
        imageContainer.cancelRequest();
        // Cleared so that a later non-empty URL is not matched against the cancelled request.
        imageContainer = null; 
      }
 
      showDefaultImage();
  
      return;
    }

 
    // A container for the same URL means the image is already loaded or on its way, so nothing is
    // requested again.
    if (imageContainer != null && imageContainer.getRequestUrl() != null) {
      // if the URL to be fetched is different from the old one, cancel the request
      // and set the defaut image.
      if (imageContainer.getRequestUrl().equals(imageUrl)) {
        return;
      } else {
        imageContainer.cancelRequest();
        showDefaultImage();

      }
    }

  
    // A wrap_content side is sent as 0, so neither the request nor the cache key is sized by that
    // side.
    if (wrapWidth) {
      width = 0;
    }
    if (wrapHeight) {
      height = 0;
    }

    ImageListener listener = new NetworkImageListener(this, isInLayoutPass);
    // The loader keys its cache and in-flight requests by size, scale type and URL, so requests
    // for the same image share one network request.
    ImageContainer newImageContainer = imageLoader.get(imageUrl, listener, width, height, scaleType);


    // Stored on a cache hit too, so the URL check above also holds for images served from the
    // cache.
    imageContainer = newImageContainer;
  }

 
  /**
   * A resource id of 0 means no default image, and the view is cleared instead.
   */
  private void showDefaultImage() {
    if (defaultImageResId != 0) {
      setImageResource(defaultImageResId);
    } else {
      setImageBitmap(null);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The view's size is only known after layout, so this is where a deferred load starts.
    loadImageIfNeeded(true);
  }

   
    
  @Override
  protected void onDetachedFromWindow() {
    if (imageContainer != null) {
   
      imageContainer.cancelRequest();
    
      setImageBitmap(null);
    
      // Nulled so that the URL check cannot skip the load when the view is attached again.
      imageContainer = null;
    }
 
    super.onDetachedFromWindow();
  }
    
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
 
    invalidate();
  }

    public static int getDefaultImageResId(NetworkImageView view)
    {
        return view.defaultImageResId;
    }

  /**
   * Returns the ID of the resource to be shown when the image fails to load.
   */
    public static int getErrorImageResId(NetworkImageView view)
    {
        return view.errorImageResId; 
    }
}
