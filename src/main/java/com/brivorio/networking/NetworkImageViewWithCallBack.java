/*
 * ImageView that loads through Volley's NetworkImageView and reports results through two runnables
 * posted to the view's message queue. A delivered bitmap is kept for getBitmap and triggers
 * doneCallback. A request for resource id -1, which the constructor sets as the default image id,
 * triggers callback instead of loading anything. setImageUrl clears the kept bitmap before each
 * new load.
 */
package com.brivorio.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class NetworkImageViewWithCallBack extends NetworkImageView
{
  
  private Bitmap bitmap; 
  Runnable callback;
  private Runnable doneCallback;
  
  public NetworkImageViewWithCallBack(Context context)
  { 
    this(context, null);
  }
 
  public NetworkImageViewWithCallBack(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public NetworkImageViewWithCallBack(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // -1 is the sentinel that setImageResource turns into a post of callback rather than a
    // resource load.
    setDefaultImageResId(-1);
  }
  
  public Bitmap getBitmap()
  {
    return bitmap;
  }
  
  public void setCallback(Runnable r)
  {
    callback = r;
  }
  
  public void setDoneCallback(Runnable r)
  {
    doneCallback = r;
  }
  
  @Override
  public void setImageBitmap(Bitmap bm)
  {
    super.setImageBitmap(bm);
    bitmap = bm;
    if (doneCallback != null)
      post(doneCallback);
  }
  
  @Override
  public void setImageResource(int r)
  {
    if (r != -1)
      super.setImageResource(r);
    else if (callback != null)
      post(callback);
  }
  
  @Override
  public void setImageUrl(String url, ImageLoader imageLoader)
  {
    bitmap = null;
    super.setImageUrl(url, imageLoader);
  }
}
