package de.prinorel.android;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a wrapper for an ArrayAdapter which asynchronously updates the items from a data source specified in 
 * getNewItems().
 * 
 * @param <T> Type of object in dataset
 */
public abstract class ChangeableArrayAdapter<T> extends ArrayAdapter<T> {

  private final int resourceId;
  
  /**
   * Creates an ChangeableArrayAdapter
   * 
   * @param context The context
   * @param resource Layout resource for the inflated view
   */
  public ChangeableArrayAdapter(Context context, int resource) {
    super(context, resource, 0, new ArrayList<T>());
    this.resourceId = resource;
    // Auto-notify is off so setItems can clear and re-add all items and then notify once, instead
    // of once per change.
    setNotifyOnChange(false);
    
    // This runs inside the constructor, so an override of getInitialItems runs before the
    // subclass's own fields are initialised.
    List<T> items = getInitialItems();
    if (items != null) {
      setItems(items);
    }
  }
  
  /**
   * Called directly at construction of adapter. If something different from null is returned,
   * setItems() is called with that. Default implementation simply returns null.
   * 
   * @return null or initial items
   */
  protected List<T> getInitialItems() {
    return null;
  }

  public void triggerRefresh() {
    AsyncTask<Void, Void, List<T>> asyncTask = new AsyncTask<Void, Void, List<T>>() {
      @Override
      protected List<T> doInBackground(Void... objects) {
        return getNewItems();
      }

      @Override
      protected void onPostExecute(List<T> updated) {
        // A null result from getNewItems leaves the current items unchanged.
        if (updated != null) {
          // onPostExecute runs on the UI thread, so adapter data is only replaced there.
          setItems(updated);
        }
      }
    };
    asyncTask.execute((Void) null);
  }
  
  public void setItems(List<T> itemList) {
    this.clear();
    for (T item : itemList) {
      this.add(item);
    }
    this.notifyDataSetChanged();
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    T data = getItem(position);
    // Recycled views skip inflation and prepareInflatedView, so setViewContent must set every part
    // of the view each time.
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      convertView = inflater.inflate(resourceId, null);
      prepareInflatedView(convertView);
    }
    setViewContent(position, convertView, data);
    return convertView;
  }

  /**
   * Called whenever a new view is inflated. Default implementation does nothing.
   */
  protected void prepareInflatedView(View newView) {
  }
  
  /**
   * Gets a list of new items which should be used as adapter data. Will get called from async task and so 
   * runs off the GUI thread.
   */
  protected abstract List<T> getNewItems();
  
  /**
   * Sets the content of the inflated view.
   */
  protected abstract void setViewContent(int position, View view, T data);
}
