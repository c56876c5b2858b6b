/*
 * Shows the labels of the car_tab_exp_type string array in a spinner, sorted alphabetically
 * without regard to case, while each item's id stays the label's index in that array. The
 * constructor loads the array once into a sorted map. getItem, getItemId and getPositionByItemId
 * all walk that map in key order, so they translate between spinner positions and array indexes in
 * both directions. The map is never changed after construction.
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

public final class ExpenseListAdapter implements SpinnerAdapter {

	private Context mContext = null;
	/**
	 * Keys are the labels and values their array index; the map's key order defines the spinner
	 * positions.
	 */
	private TreeMap<String, Integer> mExpenseMap = null;

	public ExpenseListAdapter(Context context) {
		mContext = context;
		mExpenseMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

		if(mContext != null){
			String[] types = mContext.getResources().getStringArray(R.array.car_tab_exp_type);

			for (int i = 0; i < types.length; i++){
				String type = types[i];

				// For labels that are equal apart from case, the map keeps the first key text but
				// the later index replaces its value, so getCount can be below the array length.
				// With a null context the map stays empty and getCount is 0.
				mExpenseMap.put(type, i);
			}
		}
	}

	@Override
	public int getCount() {
		return mExpenseMap.size();
	}

	@Override
	public Object getItem(int position) {
		String result = null;
		int currentPos = 0;

		for(String desc : mExpenseMap.keySet()){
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

		Set<Entry<String, Integer>> valSet = mExpenseMap.entrySet();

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
			// The simple_spinner_item layout's root is a TextView, which the cast below depends
			// on.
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
		// Size and top and bottom padding are set on every call, not only on inflation, so new and
		// reused rows look the same; left and right padding come from the layout.
		theView.setPadding(theView.getPaddingLeft(), 5, theView.getPaddingRight(), 5);
		((TextView) theView).setText((String) getItem(position));

		return theView;
	}

	/**
	 * Reverses getItemId by finding the position whose array index equals itemId. With the example
	 * above, itemId 0 gives position 2. An id that is not in the map gives 0, the first position.
	 */
	public int getPositionByItemId(long itemId){
		int result = 0;
		int currentPos = 0;

		Collection<Integer> valSet = mExpenseMap.values();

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
