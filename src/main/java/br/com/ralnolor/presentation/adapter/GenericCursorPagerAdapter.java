/*
 * Base for pagers that show one page per cursor row: subclasses supply the page layout and fill it
 * from the cursor, while this class positions the cursor, inflates or reuses page views, and maps
 * row ids to page positions and back. destroyItem keeps the last removed page and instantiateItem
 * hands it out once, so at most one view waits for reuse. swapCursor together with POSITION_NONE
 * makes the pager rebuild every page when the data changes.
 */
package br.com.ralnolor.presentation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class GenericCursorPagerAdapter extends PagerAdapter {

	private Context mContext = null;
	private Cursor mCursor = null;
	private ViewGroup mRecycledView = null;

	public GenericCursorPagerAdapter(Context context, Cursor cursor){
		mContext = context;
		mCursor = cursor;
	}

	/**
	 * Returns the previous cursor without closing it; the caller decides what to do with it.
	 */
	public Cursor swapCursor(Cursor newCursor){
		Cursor result = mCursor;
		mCursor = newCursor;
		// Inform the view of this change
		notifyDataSetChanged();

		return result;
	}

	/**
	 * Counts rows from the first until the "_id" column equals itemId. Example: ids 5, 7, 9 and
	 * itemId 7 give 1, and an unknown id gives the row count, 3. The cursor is left on its first
	 * row.
	 */
	public int getItemPosition(long itemId){
		int result = 0;

		if(mCursor != null && mCursor.moveToFirst()){

			do{
				if (mCursor.getLong(mCursor.getColumnIndex("_id")) == itemId){
					break;
				}else{
					result++;
				}
			}while(mCursor.moveToNext());

			mCursor.moveToFirst();
		}

		return result;
	}

	public long getItemId(int position){
		long result = 0;

		if(mCursor != null && mCursor.getCount() > 0){
			// Reads the row's "_id" and then returns the cursor to its first row; with no rows the
			// result is 0.
			mCursor.moveToPosition(position);
			result = mCursor.getLong(mCursor.getColumnIndex("_id"));
			mCursor.moveToFirst();
		}

		return result;
	}

	private ViewGroup getRecycledView() {

		ViewGroup result = null;

		if (mRecycledView != null) {
			// Clear recycled view
			result = mRecycledView;
			mRecycledView = null;
		}

		return result;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewGroup item = null;

		if (mCursor != null) {
			mCursor.moveToPosition(position);

			// Try to use a recycled view
			item = getRecycledView();

			if (item == null) {
				// Recycled view is null, inflate a new one
                item = (ViewGroup) LayoutInflater.from(mContext).inflate(getItemResource(), container, false);
            }

			initializeItemView(item, mCursor);

			// Index 0 places the page at the start of the container's children.
			container.addView(item, 0);

			// Repositions the cursor after the subclass hook, which receives the shared cursor and
			// may move it.
			mCursor.moveToPosition(position);
		}

		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Remove the layout from the pager
		container.removeView((ViewGroup) object);

		// Keep this view for future recycling
		mRecycledView = (ViewGroup) object;
	}

	@Override
	public int getCount() {
		return mCursor != null ? mCursor.getCount() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

	/*
	 * Returning POSITION_NONE makes the pager recreate its pages
	 * whenever notifyDataSetChanged() is called
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public abstract int getItemResource();
	public abstract void initializeItemView(ViewGroup layout, Cursor cursor);
}
