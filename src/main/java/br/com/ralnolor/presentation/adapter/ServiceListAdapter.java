/*
 * Shows the labels of the car_tab_mtn_type string array in a spinner in case-insensitive
 * alphabetical order, while each item's id remains the label's index in the array. The constructor
 * fills a sorted map once. getItem, getItemId and getPositionByItemId all iterate that map in key
 * order, so a spinner position can be turned into an array index and back. The map is not modified
 * after construction.
 */
package br.com.ralnolor.presentation.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import br.com.ralnolor.pro.R;

import java.util.Collection;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public final class ServiceListAdapter implements SpinnerAdapter {

	private Context mContext = null;
	/**
	 * Maps each label to its array index; iterating the keys gives the spinner's position order.
	 */
	private TreeMap<String, Integer> mServiceMap = null;

	public ServiceListAdapter(Context context) {
		mContext = context;
		mServiceMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

		if(mContext != null){
			String[] types = mContext.getResources().getStringArray(R.array.car_tab_mtn_type);

			for (int i = 0; i < types.length; i++){
				String type = types[i];

				// For labels that are equal apart from case, the map keeps the first key text but
				// takes the later index, so getCount can be below the array length. With a null
				// context nothing is loaded and getCount is 0.
				mServiceMap.put(type, i);
			}
		}
	}

	@Override
	public int getCount() {
		return mServiceMap.size();
	}

	@Override
	public Object getItem(int position) {
		String result = null;
		int currentPos = 0;

		for(String desc : mServiceMap.keySet()){
			if (currentPos++ == position){
				result = desc;
				break;
			}
		}

		return result;
	}

	@Override
	public long getItemId(int position) {
		long result = 0;
		int currentPos = 0;

		Set<Entry<String, Integer>> valSet = mServiceMap.entrySet();

		for (Entry<String, Integer> entry : valSet) {
            if (currentPos++ == position){
            	result = entry.getValue();
            	break;
            }
        }

		return result;
	}

	@Override
	public int getItemViewType(int position) {
		// Since we don't use different views, return a constant
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// First, let's try to recycle the view
		View theView = convertView;

		if(theView == null){
			// If we don't have a recycled view, inflate a new one
			LayoutInflater inflater = (LayoutInflater) mContext
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The root of simple_spinner_item is a TextView, as the cast below requires.
			theView = inflater.inflate(android.R.layout.simple_spinner_item, null);
		}

		((TextView) theView).setText((String) getItem(position));

		return theView;
	}

	@Override
	public int getViewTypeCount() {
		// Our list always contains only one view
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// The ID for each item never changes
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {

		View theView = convertView;

		if(theView == null){
			LayoutInflater inflater = (LayoutInflater) mContext
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
		}

		((TextView) theView).setTextSize(18);
		// Text size and vertical padding are reapplied on each call, so new and reused drop-down
		// rows match; horizontal padding keeps the layout's values.
		theView.setPadding(theView.getPaddingLeft(), 5, theView.getPaddingRight(), 5);
		((TextView) theView).setText((String) getItem(position));

		return theView;
	}

	/**
	 * Reverses getItemId by locating the position whose stored index equals itemId. With the
	 * example above, itemId 2 gives position 2 and itemId 0 gives 1. An unknown id falls back to
	 * 0, the first position.
	 */
	public int getPositionByItemId(long itemId){
		int result = 0;
		int currentPos = 0;

		Collection<Integer> valSet = mServiceMap.values();

		for (int value : valSet) {
            if (itemId == value){
            	result = currentPos;
            	break;
            }

            currentPos++;
        }

		return result;
	}

}
