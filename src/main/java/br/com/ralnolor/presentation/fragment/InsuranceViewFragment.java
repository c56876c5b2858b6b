/*
 * Shows one car's insurance records, one per page in a swipeable pager that a cursor loader fills,
 * and passes add and edit requests to the host activity through a contract interface.
 * configureFragment stores the car id and an optional record id as arguments, onCreate reads them,
 * saved state can override them, and onActivityCreated builds the adapter and starts the loader.
 * When the cursor arrives, onLoadFinished swaps it into the adapter and, if a record id is
 * pending, jumps to that page once. Each page points the fragment's shared label fields at its own
 * views before filling them. Delete removes the record on the current page after the user
 * confirms.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.InsuranceController;
import br.com.ralnolor.core.Insurance;
import br.com.ralnolor.presentation.adapter.GenericCursorPagerAdapter;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.InsuranceModel;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

/**
 * Fragment that the user can view the details of a insurance 
 *
 */
public class InsuranceViewFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, IConfigurableFragment {

    /**
     * Car whose records are listed; -1 until set by arguments or saved state, and used for the
     * loader and for every content URI built here.
     */
    private long mCarId = -1;
    /**
     * Record to show once data loads; values of zero or less mean no jump, and onLoadFinished
     * resets it to -1 after using it.
     */
    private long mCurrentItemId = -1;
    private InsurancePagerAdapter mAdapter = null;

    /**
     * The label fields are re-pointed at each new page by initializePageView and written straight
     * after by fillData, so between pages they refer to the most recently built page.
     */
    private TextView mLblInsuranceDateValue = null;
    private TextView mLblCompanyNameValue = null;
    private TextView mLblInsuranceCostValue = null;
    private TextView mLblInsuranceIDValue = null;
    private TextView mLblInsuranceValidityDateValue = null;
    private TextView mLblInsuranceEmergencyNumberValue = null;
    private TextView mLblInsuranceDetailValue = null;
    private ViewPager mPagerInsurance = null;

    private MeasurementUnits mMeasurementUnits = null;

    /**
     * Format pattern for the cost; the two-decimal default is replaced in onActivityCreated with
     * the user's setting.
     */
    private String mDecimalDigits = "%.2f";

    public InsuranceViewFragment() {

    }

    /**
     * The host activity must implement this; onAttach enforces it and the menu handler casts the
     * activity to it.
     */
    public interface IInsuranceViewFragmentContract {
        void onNewInsuranceRequested(Uri carInfoUri);

        void onEditInsuranceRequested(Uri insuranceUri);
    }

    /**
     * Expects path segment 1 to be the car id and, when there are more than three segments,
     * segment 3 to be the record id; for example segments [a, 5, b, 12] give car 5 and record 12.
     * Ids of zero or less are not stored, so the -1 defaults remain, and a non-numeric segment
     * throws NumberFormatException. It must run before the fragment is added, because setArguments
     * is used.
     */
    @Override
    public void configureFragment(Uri contentUri) {
        long carId = -1;
        long itemId = -1;
        Bundle bundle = new Bundle();

        if (contentUri != null) {
            carId = Long.parseLong(contentUri.getPathSegments().get(1));

            if (contentUri.getPathSegments().size() > 3) {
                itemId = Long.parseLong(contentUri.getPathSegments().get(3));
            }
        }

        if (carId > 0)
            bundle.putLong("vehicle_id", carId);

        if (itemId > 0)
            bundle.putLong("item_id", itemId);

        setArguments(bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing here at attach time means the later casts in onOptionsItemSelected cannot fail.
        if (!(activity instanceof IInsuranceViewFragmentContract)) {
            throw new ClassCastException(activity.toString() + "must implement IInsuranceViewFragmentContract");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey("vehicle_id")) {
                mCarId = bundle.getLong("vehicle_id");
            }

            if (bundle.containsKey("item_id")) {
                mCurrentItemId = bundle.getLong("item_id");
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout._fragment_insurance_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state uses the key car_id, not the argument key vehicle_id, and it is read without
        // a default, so a missing key gives 0. The item id falls back to the value taken from the
        // arguments.
        if (savedInstanceState != null) {
            mCarId = savedInstanceState.getLong("car_id");
            mCurrentItemId = savedInstanceState.getLong("item_id", mCurrentItemId);
        }

        mMeasurementUnits = new MeasurementUnits(getActivity());
        mDecimalDigits = mMeasurementUnits.getNumberOfDecimalDigits();

        // The adapter starts with no cursor; onLoadFinished supplies one.
        mAdapter = new InsurancePagerAdapter(getActivity(), null);
        mPagerInsurance = (ViewPager) getView().findViewById(R.id.pagerInsurance);
        mPagerInsurance.setAdapter(mAdapter);

        // Loader 0 ignores args; onCreateLoader builds its query from mCarId.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the record now on screen, so onSaveInstanceState and the next onLoadFinished
        // return to the same page.
        mCurrentItemId = mAdapter.getItemId(mPagerInsurance.getCurrentItem());
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("InsuranceViewFragment", "Starting to control the insurance for car with id " + mCarId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("car_id", mCarId);
        outState.putLong("item_id", mCurrentItemId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_insurance_view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        IInsuranceViewFragmentContract contractListener =
                (IInsuranceViewFragmentContract) getActivity();

        switch (item.getItemId()) {
            case R.id.menu_insurance_view_add:
                // Add passes the car's insurance URI; edit, below, appends the current page's
                // record id to that URI.
                contractListener.onNewInsuranceRequested(InsuranceModel.getContentUri(mCarId));
                break;

            case R.id.menu_insurance_view_edit:
                long id = mAdapter.getItemId(mPagerInsurance.getCurrentItem());
                contractListener.onEditInsuranceRequested(ContentUris.withAppendedId(
                                InsuranceModel.getContentUri(mCarId),
                                id));
                break;

            case R.id.menu_insurance_view_delete:
                showConfirmDeleteDialog();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs a count query each time the menu is prepared, and hides edit and delete when the
        // car has no records, so those actions only run when a current page exists.
        InsuranceController insuranceController = new InsuranceController(getActivity());
        boolean hasInsurance = (insuranceController.getInsuranceCount(mCarId) > 0);

        menu.findItem(R.id.menu_insurance_view_delete).setVisible(hasInsurance);
        menu.findItem(R.id.menu_insurance_view_edit).setVisible(hasInsurance);
    }

    /**
     * A null insurance leaves the labels untouched. The cost uses mDecimalDigits in the default
     * locale; with "%.2f", 1234.5 becomes "1234.50", or "1234,50" where a comma is the decimal
     * separator.
     */
    private void fillData(Insurance insurance) {
        if (insurance != null) {
            Calendar calDate = Calendar.getInstance();
            calDate.setTime(insurance.getDate());
            Calendar calDueDate = Calendar.getInstance();
            calDueDate.setTime(insurance.getDueDate());

            updateInsuranceDate(calDate);
            updateInsuranceDueDate(calDueDate);

            String localizedCost = String.format(mDecimalDigits, insurance.getCost());
            mLblInsuranceCostValue.setText(localizedCost);
            mLblCompanyNameValue.setText(insurance.getCompanyName());
            mLblInsuranceDetailValue.setText(insurance.getDetails());
            mLblInsuranceEmergencyNumberValue.setText(insurance.getEmergencyNumber());
            mLblInsuranceIDValue.setText(insurance.getInsuranceId());
        }

    }

    /**
     * Acts on the page showing when the user confirms, not on the page where the menu was opened.
     * The toast appears after the controller call returns.
     */
    private void deleteInsurance() {
        InsuranceController insuranceController = new InsuranceController(getActivity());

        long insuranceId = mAdapter.getItemId(mPagerInsurance.getCurrentItem());

        insuranceController.deleteInsurance(insuranceId, mCarId);

        Toast.makeText(getActivity(),
                R.string.car_tab_ins_delete_text,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the device's short date format, so the same date can read differently on other devices.
     */
    private void updateInsuranceDate(Calendar calendar) {
        String localizedDate = DateFormat.getDateFormat(getActivity()).format(calendar.getTime());

        mLblInsuranceDateValue.setText(localizedDate);
    }

    private void updateInsuranceDueDate(Calendar calendar) {
        String localizedDate = DateFormat.getDateFormat(getActivity()).format(calendar.getTime());

        mLblInsuranceValidityDateValue.setText(localizedDate);
    }

    private void initializePageView(ViewGroup view) {
        mLblInsuranceDateValue = (TextView) view.findViewById(R.id.lblInsuranceDateValue);
        mLblCompanyNameValue = (TextView) view.findViewById(R.id.lblInsuranceCompanyNameValue);
        mLblInsuranceIDValue = (TextView) view.findViewById(R.id.lblInsuranceIDValue);
        mLblInsuranceCostValue = (TextView) view.findViewById(R.id.lblInsuranceCostValue);
        mLblInsuranceValidityDateValue = (TextView) view.findViewById(R.id.lblInsuranceValidityDateValue);
        mLblInsuranceEmergencyNumberValue = (TextView) view.findViewById(R.id.lblInsuranceEmergencyNumberValue);
        mLblInsuranceDetailValue = (TextView) view.findViewById(R.id.lblInsuranceDetailValue);
    }

    /**
     * The No button has no listener, so it only closes the dialog; deletion happens only through
     * the Yes callback.
     */
    private void showConfirmDeleteDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_delete)
                .setMessage(R.string.user_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteInsurance();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        InsuranceController insuranceController = new InsuranceController(getActivity());

        // Creates a new controller on each call and returns its loader for the current car's list.
        return insuranceController.getInsuranceListLoader(mCarId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap first so page positions match the new data before any jump.
        mAdapter.swapCursor(data);

        // With no records the pager is hidden, and the menu hides edit and delete to match.
        if (data.getCount() <= 0) {
            mPagerInsurance.setVisibility(View.GONE);
        } else {
            mPagerInsurance.setVisibility(View.VISIBLE);

            // Jumps without animation and only once; clearing the id stops later reloads, such as
            // those after a delete, from jumping back to that record.
            if (mCurrentItemId > 0) {
                mPagerInsurance.setCurrentItem(mAdapter.getItemPosition(mCurrentItemId), false);
                mCurrentItemId = -1;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the loader can release it.
        mAdapter.swapCursor(null);
    }

    /**
     * Builds each page from the page layout and binds it from the cursor row passed in for that
     * page.
     */
    private class InsurancePagerAdapter extends GenericCursorPagerAdapter {

        public InsurancePagerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public int getItemResource() {
            return R.layout._fragment_insurance_view_page;
        }

        @Override
        public void initializeItemView(ViewGroup viewPage, Cursor cursor) {

            // The labels must be bound to this page before fillData, because fillData writes
            // through the shared label fields.
            InsuranceViewFragment.this.initializePageView(viewPage);

            InsuranceViewFragment.this.fillData(InsuranceController.fillInsurance(cursor));
        }
    }
}
