/*
 * ListView that shows ResultElement entries and can cap its own height. setTranslist hands the
 * entries to the internal EntryAdapter. The adapter builds or reuses an EntryViewGroup for each
 * row and binds it with the data fragment obtained from Brivorio_main. setMaxHeight stores the cap
 * that onMeasure applies.
 */
package com.brivorio.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivorio.activities.Brivorio_main;
import com.brivorio.dictionary.EntryViewGroup;

import java.util.LinkedList;
import java.util.List;

import unnamed.BaseFragment;
import unnamed.DataFragmentProvider;
import unnamed.ListBaseAdapter;
import unnamed.ResultElement;

public class TranslationListView extends ListView
{
  private int maxHeight;
  
  private final EntryAdapter adapter = new EntryAdapter();
  
  final class EntryAdapter extends ListBaseAdapter
  {
    private LayoutInflater inflater;
    private boolean expanded;
    
    public EntryAdapter()
    {
      super(new LinkedList<Object>());
    }
    
    /**
     * Reuses convertView when it is an EntryViewGroup, otherwise asks the entry to inflate one;
     * with neither, returns null.
     */
    private View bindView(ResultElement entry, View v)
    {
      EntryViewGroup group = null;
      if (v != null && v instanceof EntryViewGroup)
      {
        group = (EntryViewGroup) v;
      }
      else if (inflater != null)
      {
        group = entry.createEntryView(inflater, TranslationListView.this);
      }
      
      if (group == null)
        return null;
      
      try
      {
        // If the data fragment is unavailable, the exception is swallowed: a reused row keeps its
        // old content and a new row stays unbound.
        BaseFragment dataFragment = Brivorio_main.requireDataFragment();
        entry.bindView(group, inflater, dataFragment);
        entry.setupDictionaryButton(group, expanded, dataFragment);
      }
      catch (DataFragmentProvider.DataFragmentException ex)
      {
        
        
      }
      
      return group;
    }

    @Override
    protected final View createItemView(Object item, View convertView, ViewGroup parent)
    {
      return bindView((ResultElement) item, convertView);
    }
    
    public final void setData(List<ResultElement> entries, LayoutInflater inflater, boolean expanded)
    {
      // The caller's list becomes the adapter's backing list by reference.
      this.items = entries;
      this.inflater = inflater;
      this.expanded = expanded;
      
      notifyDataSetChanged();
      // Scrolls back to the first row after each new data set.
      TranslationListView.this.setSelection(0);
    }
    
    @Override
    public final int getItemViewType(int position)
    {
      ResultElement entry = ((ResultElement) items.get(position));
      return entry.getViewType();
    }

    @Override
    public final int getViewTypeCount()
    {
      // getItemViewType must therefore return 0 or 1 for every entry, since ListView requires view
      // types below this count.
      return 2;
    }

  }
  
  public TranslationListView(Context context)
  {
    super(context);
    
    setupAdapter();
  }
  
  public TranslationListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    setupAdapter();
  }
  
  public TranslationListView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    setupAdapter();
  }
  
  private void setupAdapter()
  {
    setAdapter(adapter);
  }
  
  @Override
  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
  {
    int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    
    // Caps only when the offered height and the cap are both positive and the cap is smaller.
    // Offered 800 with maxHeight 500 becomes AT_MOST 500, while maxHeight 0 leaves the spec
    // untouched.
    if (maxHeight > 0 && this.maxHeight < maxHeight && this.maxHeight > 0)
      heightMeasureSpec = MeasureSpec.makeMeasureSpec (this.maxHeight, MeasureSpec.AT_MOST);
    
    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
  }
  
  public void setMaxHeight(int maxHeight)
  {
    this.maxHeight = maxHeight;
  }
  
  public void setTranslist(List<ResultElement> results, boolean openAbove)
  {
    LayoutInflater inflater = LayoutInflater.from(getContext()) ;
    // openAbove is passed as the adapter's expanded flag for the dictionary button.
    adapter.setData(results, inflater, openAbove);
  }
}
