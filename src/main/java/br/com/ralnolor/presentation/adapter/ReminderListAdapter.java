/*
 * Binds reminder rows from a cursor to list items showing when each reminder is due, its details,
 * and an icon level chosen by its type. getView moves the cursor through getItem, builds a
 * Reminder with ReminderController.fillReminder and composes the due text from the mileage, the
 * date, or both. swapCursor replaces the rows and asks the list to redraw.
 */
package br.com.ralnolor.presentation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralnolor.controller.ReminderController;
import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.MeasurementUnits;

public class ReminderListAdapter extends BaseAdapter {

	/**
	 * Reassigned in every getView call, so these refer only to the last bound row's views.
	 */
	private TextView 		mLblReminderWhenValue = null;
	private TextView 		mLblReminderDetailValue = null;
	private ImageView  		mImgReminderType = null;
	private Context 		mContext = null;
	private Cursor 			mCursor = null;

	public ReminderListAdapter(Context context, Cursor cursor){
		mContext = context;
		mCursor = cursor;
	}

	/**
	 * Returns the old cursor without closing it.
	 */
	public Cursor swapCursor(Cursor cursor){
		Cursor result = mCursor;
		mCursor = cursor;
		// Inform the view of this change
		notifyDataSetChanged();

		return result;
	}

	@Override
	public int getCount() {
		return mCursor != null ? mCursor.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the cursor moved to the row, or null when there is no cursor or the position is
		// out of range.
		return mCursor != null && mCursor.moveToPosition(position) ? mCursor : null;
	}

	@Override
	public long getItemId(int position) {
		// A missing cursor or an out-of-range position gives 0.
		return mCursor != null && mCursor.moveToPosition(position)
				? mCursor.getLong(mCursor.getColumnIndex("_id")) : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View reminderView = convertView;

		if(reminderView == null){
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflate the list item according to the pending reminders cursor
			reminderView = inflater.inflate(
					R.layout._fragment_reminder_list_item, parent, false);
		}

		if(reminderView != null){

			mLblReminderWhenValue   = (TextView) reminderView.findViewById(R.id.lblReminderWhenValue);
			mLblReminderDetailValue = (TextView) reminderView.findViewById(R.id.lblReminderDetailValue);
			mImgReminderType        = (ImageView) reminderView.findViewById(R.id.imgReminderType);

			Cursor cursor = (Cursor) getItem(position);

			if (cursor != null) {
				Reminder reminder = ReminderController.fillReminder(cursor);

				// Example: mileage 5000 and a date give "5000 <distance unit> <conjunction>
				// <date>", while mileage 0 and no date leave the text empty.
				String when = "";

				//When the reminder is based on Mileage then include it in the list item
				if(reminder.getMileage() > 0){
					// Units are read again for each row that has a mileage.
					MeasurementUnits units = new MeasurementUnits(mContext);
					when += String.format("%s %s", reminder.getMileage(), units.getDistanceUnityCode());
				}

				//When the reminder is based on Date then include the date in the list item
				if(reminder.getDate() != null){

					if(reminder.getMileage() > 0){
						when += " " + mContext.getString(R.string.exclusive_field_conjunction) + " ";
					}

					String localizedDate = DateFormat.getDateFormat(mContext).
							format(reminder.getDate());

					when += localizedDate;
				}

				mLblReminderWhenValue.setText(when);

				// The "[auto_oil]" marker in stored details is replaced with the localized
				// automatic oil reminder text; any other details are shown as stored.
				if(!TextUtils.isEmpty(reminder.getDetails()) &&
						reminder.getDetails().contains("[auto_oil]")){

					String details = reminder.getDetails().replace("[auto_oil]",
							mContext.getString(R.string.car_tab_rem_auto_oil_reminder));

					mLblReminderDetailValue.setText(details);

				}else{

					mLblReminderDetailValue.setText(reminder.getDetails());
				}

				// The type's numeric value selects the icon level, so the drawable's levels have
				// to line up with the type values.
				mImgReminderType.setImageLevel(reminder.getType().getValue());
			}
		}

		return reminderView;
	}
}
