/*
 * Binds each refueling row of a cursor to a list item showing date, mileage, fuel type, cost,
 * price, volume, consumption and how full the tank was filled. getView reads the row through
 * getItem, turns it into a Refueling, formats numbers with the decimal pattern from
 * MeasurementUnits and converts consumption to the chosen unit. Volume is derived as cost divided
 * by price. It also sets the tank-level image for partial refuelings, which needs the car's tank
 * volume, fetched once and cached. swapCursor replaces the data and asks the list to redraw.
 */
package br.com.ralnolor.presentation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralnolor.controller.CarController;
import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.core.Car;
import br.com.ralnolor.core.Refueling;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.MeasurementUnits;

public class RefuelingListAdapter extends BaseAdapter {

	private RefuelingController mRefController = null;
	private MeasurementUnits 	mMeasurementUnits = null;
	private Car                 mCar = null;
	/**
	 * These view fields are reassigned on every getView call, so they only refer to the row bound
	 * last.
	 */
	private TextView 			mLblRefuelDateValue = null;
	private TextView 			mLblRefuelMileageValue = null;
	private TextView 			mLblRefuelTypeValue = null;
	private TextView 			mLblRefuelCostValue = null;
	private TextView 			mLblRefuelPriceValue = null;
	private TextView 			mLblRefuelVolumeValue = null;
	private TextView 			mLblRefuelMPGValue = null;
	private ImageView           mImgRefuelIsFull = null;
	private Context 			mContext = null;
	private Cursor 				mCursor = null;
	/**
	 * Format pattern for every decimal value shown; the constructor replaces this default with the
	 * one from MeasurementUnits.
	 */
	private String              mDecimalDigits = "%.2f";

	public RefuelingListAdapter(Context context, Cursor cursor){
		mContext = context;
		mCursor = cursor;
		mRefController = new RefuelingController(mContext);
		mMeasurementUnits = new MeasurementUnits(mContext);
		mDecimalDigits =  mMeasurementUnits.getNumberOfDecimalDigits();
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
		// Returns the cursor itself, moved to the row, so it reflects that row only until the
		// cursor moves again. It returns null when there is no cursor or the position is out of
		// range.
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

		View refuelingView = convertView;

		if(refuelingView == null){
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflate the list item according to the refueling cursor
			refuelingView = inflater.inflate(
					R.layout._fragment_refueling_list_item, parent, false);
		}

		if(refuelingView != null){

			mLblRefuelDateValue    = (TextView) refuelingView.findViewById(R.id.lblRefuelDateValue);
			mLblRefuelMileageValue = (TextView) refuelingView.findViewById(R.id.lblRefuelMileageValue);
			mLblRefuelTypeValue    = (TextView) refuelingView.findViewById(R.id.lblRefuelTypeValue);
			mLblRefuelCostValue    = (TextView) refuelingView.findViewById(R.id.lblRefuelCostValue);
			mLblRefuelPriceValue   = (TextView) refuelingView.findViewById(R.id.lblRefuelPriceValue);
			mLblRefuelVolumeValue  = (TextView) refuelingView.findViewById(R.id.lblRefuelVolumeValue);
			mLblRefuelMPGValue     = (TextView) refuelingView.findViewById(R.id.lblRefuelMPGValue);
			mImgRefuelIsFull       = (ImageView) refuelingView.findViewById(R.id.imgRefuelIsFull);

			Cursor cursor = (Cursor) getItem(position);

			if (cursor != null) {

				Refueling refueling = RefuelingController.fillRefueling(cursor);

				String localizedDate = DateFormat.getDateFormat(mContext).format(refueling.getDate());
				mLblRefuelDateValue.setText(localizedDate);

				mLblRefuelMileageValue.setText(String.valueOf(refueling.getMileage()));

				String[] fuelType = mContext.getResources().getStringArray(R.array.car_tab_gas_fuel_type_array);
				// The fuel type is used as an index into both the name array and the color array,
				// so it must be in range for each.
				mLblRefuelTypeValue.setText(fuelType[refueling.getFuelType()]);

				//Define the text color based on the fuel type selected
				int color = mContext.getResources().getIntArray(R.array.car_tab_gas_fuel_color_array)[refueling.getFuelType()];
				mLblRefuelTypeValue.setTextColor(color);

				String localizedCost = String.format(mDecimalDigits, refueling.getCost());
				mLblRefuelCostValue.setText(localizedCost);

				String localizedPrice = String.format(mDecimalDigits, refueling.getPrice());
				mLblRefuelPriceValue.setText(localizedPrice);

				// Example: a cost of 100 at a price of 4 gives a volume of 25.
				float volume = refueling.getCost()/refueling.getPrice();
				String localizedVolume = String.format(mDecimalDigits, volume);
				mLblRefuelVolumeValue.setText(localizedVolume);

				Float refuelingMPG = mRefController.getRefuelingCurrentMPG(refueling);

				// A null or non-positive consumption shows the not-available text instead.
				if(refuelingMPG!= null && refuelingMPG > 0f){

					//Check if the user prefers to use European or UK Imperial units
					if(mMeasurementUnits.useEuropeanMPG()){

						// European units take precedence over UK ones; if neither is chosen, the
						// value is shown as the controller returned it.
						refuelingMPG = mMeasurementUnits.metricToEuropeanMpg(refuelingMPG);
					}else if(mMeasurementUnits.useUKImperialMPG()){
						refuelingMPG = mMeasurementUnits.getUKImperialMpg(refuelingMPG);
					}

					String localizedMPG = String.format(mDecimalDigits, refuelingMPG);
					mLblRefuelMPGValue.setText(localizedMPG);

				}else{

					mLblRefuelMPGValue.setText(R.string.not_avaliable);
				}

				if(refueling.isFull()){
					//Set ImageLevel to 9 (filled tank)
					mImgRefuelIsFull.setImageLevel(9);
				}else{

					//Retrieve the current car information (only the first time)
					//in order to access the car tanks volume
					if(mCar == null){

						CarController carServices = new CarController(mContext);
						// Fetched only for the first non-full row drawn, then reused for every
						// later row whatever car id it carries.
						mCar = carServices.getCarById(refueling.getCarId());
					}

					//The maximum number of levels is 10 (from 0-9) accordingly
					//we should warn the user graphically that a specific refueling
					//wasn't filled up compared with the tank size
					int level = Math.round((volume / mCar.getTankVolume()) * 9);

					mImgRefuelIsFull.setImageLevel(level);
				}

				//At last, initialize the proper unit of measure fields
				initializeUOMLabels(refuelingView);
			}
		}

		return refuelingView;
	}

	/**
	 * Fills a row's volume and consumption unit captions from the current unit settings, with the
	 * consumption unit in lower case.
	 */
	private void initializeUOMLabels(View rootView){

		TextView lblRefuelVolume = (TextView) rootView.findViewById(R.id.lblRefuelVolume);
		lblRefuelVolume.setText(mContext.getString(R.string.car_unit_fuel_volume,
				mMeasurementUnits.getVolumeUnity()));

		TextView lblRefuelMPG = (TextView) rootView.findViewById(R.id.lblRefuelMPG);
		lblRefuelMPG.setText(mContext.getString(R.string.car_tab_gas_consumption_abbreviation,
				mMeasurementUnits.getConsumptionUnity().toLowerCase()));
	}
}
