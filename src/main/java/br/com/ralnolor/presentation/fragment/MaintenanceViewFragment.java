/*
 * Shows one car's maintenance records in a swipeable pager, one record per page, loaded by a
 * cursor loader keyed by the car id. The car id and an optional record to show first come from a
 * content URI through configureFragment and reach onCreate as arguments; saved state keeps them
 * across recreation. onPause stores the current page's record id so the next load can return to
 * that page. The inner adapter binds each page's views into the fragment's label fields and fills
 * them from the cursor row. The options menu adds, edits or deletes (after a confirmation) the
 * record on the current page, and hands add and edit to the host activity through the nested
 * contract that onAttach requires.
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
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.controller.MaintenanceController;
import br.com.ralnolor.core.Maintenance;
import br.com.ralnolor.presentation.adapter.GenericCursorPagerAdapter;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.MaintenanceModel;
import br.com.ralnolor.util.ImprovedCalendar;
import br.com.ralnolor.util.MeasurementUnits;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class MaintenanceViewFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, IConfigurableFragment {

    /**
     * Car whose maintenances are listed; it is read by the loader, the menu and the delete action,
     * and -1 means none was given in the arguments.
     */
    private long mCarId = -1;
    /**
     * Id of the record to show once the next load finishes; values of 0 or less mean no page is
     * preselected, and onLoadFinished sets it back to -1 after using it.
     */
    private long mCurrentItemId = -1;
    // Adapter
    private MaintenancePagerAdapter mAdapter = null;


    // Panel views
    private TextView mLblMaintenanceDateValue = null;
    /**
     * These label fields always point at the views of the page most recently set up by the
     * adapter, since initializePageView overwrites them for every page it initializes.
     */
    private TextView mLblDateDiff = null;
    private TextView mLblServiceTypeValue = null;
    private TextView mLblMaintenanceCostValue = null;
    private TextView mLblMileageValue = null;
    private TextView mLblMaintenanceDetailValue = null;
    private TextView mLblMaintenanceLocationValue = null;
    /**
     * Pager whose current position picks the record that edit and delete act on.
     */
    private ViewPager mPagerMaintenance = null;
    // Measurement units manager
    private MeasurementUnits mMeasurementUnits = null;
    /**
     * Format pattern for the cost, replaced by the measurement units setting in onActivityCreated;
     * with "%.2f" a cost of 12.5 is shown with two decimals.
     */
    private String mDecimalDigits = "%.2f";
    /*
     * (non-Javadoc)
     *
     * @see
     * br.com.ralnolor.presentation.fragment.IConfigurableFragment#configureFragment
     * (android.net.Uri)
     */
    @Override
    public void configureFragment(Uri contentUri) {
        // Both ids start at -1, so a null URI or one without an item segment leaves them out of
        // the arguments below.
        long carId = -1;
        long itemId = -1;
        Bundle args = new Bundle();

        if (contentUri != null) {
            // The second path segment holds the car id, so the URI needs at least two segments and
            // numeric values; for segments [x, 5, y, 12] this reads car 5 and, below, item 12.
            carId = Long.parseLong(contentUri.getPathSegments().get(1));
            if (contentUri.getPathSegments().size() > 3) {
                itemId = Long.parseLong(contentUri.getPathSegments().get(3));
            }
        }
        // Only positive ids are put in the arguments, so onCreate keeps its -1 defaults otherwise.
        if (carId > 0) {
            args.putLong("vehicle_id", carId);
        }
        if (itemId > 0) {
            args.putLong("item_id", itemId);
        }
        setArguments(args);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.actionbarsherlock.app.SherlockFragment#onAttach(android.app.
     * Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onOptionsItemSelected casts the activity to this contract, so the check here makes a
        // host without it fail at attach time and not on a menu tap.
        if (!(activity instanceof IMaintenanceViewFragmentContract)) {
            throw new ClassCastException(activity.toString()
                    + " must implement IMaintenanceViewFragmentContract");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Argument keys are "vehicle_id" and "item_id", while saved state uses "car_id" and
            // "item_id".
            if (args.containsKey("vehicle_id")) {
                mCarId = args.getLong("vehicle_id");
            }
            if (args.containsKey("item_id")) {
                mCurrentItemId = args.getLong("item_id");
            }
        }
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.
     * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout._fragment_maintenance_view, container,
                false);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onActivityCreated(android.
     * os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // The car id and the page shown, as onPause left it, come back after recreation.
            mCarId = savedInstanceState.getLong("car_id");
            // The item id falls back to the argument value when the saved bundle lacks it.
            mCurrentItemId = savedInstanceState.getLong("item_id", mCurrentItemId);
        }
        // Measurement units manager
        mMeasurementUnits = new MeasurementUnits(getActivity());

        // Amount of decimal places for maintenance costs
        // values
        mDecimalDigits =
                mMeasurementUnits.getNumberOfDecimalDigits();


        // The adapter starts with no cursor; onLoadFinished swaps in the loaded one.
        mAdapter = new MaintenancePagerAdapter(getActivity(), null);
        mPagerMaintenance = (ViewPager) getView().findViewById(
                R.id.pagerMaintenance);
        mPagerMaintenance.setAdapter(mAdapter);

        // Started only after the car id is restored and the adapter exists, because onCreateLoader
        // reads mCarId and onLoadFinished uses mAdapter and the pager.
        getLoaderManager().initLoader(0, null, this);

    }

    /*
     * (non-Javadoc)
     *
     * @see com.actionbarsherlock.app.SherlockFragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the id of the visible record so onSaveInstanceState stores it and the next
        // onLoadFinished selects the same page again.
        mCurrentItemId =
                mAdapter.getItemId(mPagerMaintenance.getCurrentItem());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.actionbarsherlock.app.SherlockFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("MaintenanceViewFragment",
                "Starting to control the maintenance for car with id "
                        + mCarId);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onSaveInstanceState(android
     * .os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match what onActivityCreated reads back.
        outState.putLong("car_id", mCarId);
        outState.putLong("item_id", mCurrentItemId);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.actionbarsherlock.app.SherlockFragment#onCreateOptionsMenu
     * (com.actionbarsherlock.view.Menu,
     * com.actionbarsherlock.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_maintenance_view, menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onOptionsItemSelected(com
     * .actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; others take the superclass result.
        boolean result = true;
        IMaintenanceViewFragmentContract contractListener =
                (IMaintenanceViewFragmentContract) getActivity();
        switch (item.getItemId()) {
            case R.id.menu_maintenance_view_add:
                // Add passes the car's maintenance URI without an item id.
                contractListener.onNewMaintenanceRequested(MaintenanceModel
                        .getContentUri(mCarId));
                break;
            case R.id.menu_maintenance_view_edit:
                // Edit appends the current page's record id to the car's maintenance URI.
                long maintenanceId = mAdapter.getItemId(mPagerMaintenance.getCurrentItem());
                contractListener.onEditMaintenanceRequested(ContentUris.withAppendedId(
                        MaintenanceModel.getContentUri(mCarId), maintenanceId));
                break;
            case R.id.menu_maintenance_view_delete:
                // Deletion waits for the user's answer in the dialog.
                showConfirmDeleteDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onPrepareOptionsMenu(com
     * .actionbarsherlock.view.Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A new controller is made on each call, so the count reflects the data at that moment.
        MaintenanceController maintenanceController =
                new MaintenanceController(getActivity());
        long maintenanceCount = maintenanceController
                .getMaintenanceCount(mCarId);
        boolean hasMaintenances = maintenanceCount > 0;
        // Edit and delete act on the current page, so they are shown only while the car has
        // maintenances. The count is queried each time the menu is prepared.
        menu.findItem(R.id.menu_maintenance_view_delete)
                .setVisible(hasMaintenances);
        menu.findItem(R.id.menu_maintenance_view_edit).setVisible(
                hasMaintenances);
    }

    /**
     * Updates the maintenance information on panel
     *
     * @param maintenance
     */
    private void fillData(Maintenance maintenance) {
        // A null record leaves the page's labels unchanged.
        if (maintenance != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(maintenance.getDate());
            updateMaintenanceDate(cal);
            String costValue =
                    String.format(mDecimalDigits, maintenance.getCost());
            mLblMaintenanceCostValue.setText(costValue);
            mLblServiceTypeValue.setText(getResources().getStringArray(
                    R.array.car_tab_mtn_type)[(int) maintenance.getTypeId()]);
            mLblMileageValue.setText(String.valueOf(maintenance.getMileage()));

            // Location and detail keep the not-available text set in initializePageView unless the
            // record has a non-empty value.
            if (!TextUtils.isEmpty(maintenance.getMaintenanceLocation())) {
                mLblMaintenanceLocationValue.setText(maintenance
                        .getMaintenanceLocation());
            }
            if (!TextUtils.isEmpty(maintenance.getMaintenanceDetail())) {
                mLblMaintenanceDetailValue.setText(maintenance
                        .getMaintenanceDetail());
            }

        }
    }

    private void deleteMaintenance() {
        MaintenanceController maintenanceController =
                new MaintenanceController(getActivity());
        // Deletes the record on the current page, for the car given as well.
        long maintenanceId = mAdapter.getItemId(mPagerMaintenance.getCurrentItem());
        maintenanceController.deleteMaintenance(maintenanceId,
                mCarId);
        Toast.makeText(getActivity(),
                R.string.car_tab_mtn_delete_text, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Updates the maintenance date and the difference from current date.
     *
     * @param cal
     */
    private void updateMaintenanceDate(Calendar cal) {
        String date =
                DateFormat.getDateFormat(getActivity()).format(cal.getTime());

        mLblMaintenanceDateValue.setText(date);
        ImprovedCalendar today =
                new ImprovedCalendar(System.currentTimeMillis());
        ImprovedCalendar maintenanceDate =
                new ImprovedCalendar(cal.getTimeInMillis());
        // The day count selects the label text below: 1 gives the yesterday text, 3 is formatted
        // into the plural text, 0 gives the today text, and a negative count leaves the label as
        // it was.
        long dateDiff = maintenanceDate.diffDayPeriods(today);

        if (dateDiff > 0) {
            if (dateDiff == 1) {
                mLblDateDiff
                        .setText(getString(R.string.car_tab_view_date_diff_yesterday));
            } else {
                mLblDateDiff.setText(getString(
                        R.string.car_tab_view_date_diff_plural, dateDiff));
            }
        } else if (dateDiff == 0) {
            mLblDateDiff.setText(R.string.car_tab_view_date_diff_today);
        }
    }

    /**
     * Update the UI of the maintenance's page.
     *
     * @param page
     */
    private void initializePageView(ViewGroup page) {
        // Unit labels are set first; the value labels are then looked up in this page and stored
        // in the fields that fillData writes to.
        initializeUOMLabels(page);
        mLblMaintenanceDateValue = (TextView) page
                .findViewById(R.id.lblMaintenanceDateValue);
        mLblDateDiff = (TextView) page.findViewById(R.id.lblDateDiff);
        mLblServiceTypeValue = (TextView) page
                .findViewById(R.id.lblServiceTypeValue);
        mLblMaintenanceCostValue = (TextView) page
                .findViewById(R.id.lblMaintenanceCostValue);
        mLblMileageValue = (TextView) page.findViewById(R.id.lblMileageValue);
        mLblMaintenanceDetailValue = (TextView) page
                .findViewById(R.id.lblMaintenanceDetailValue);
        // Default text that fillData replaces only when the record has a detail.
        mLblMaintenanceDetailValue.setText(R.string.not_avaliable);
        mLblMaintenanceLocationValue = (TextView) page
                .findViewById(R.id.lblMaintenanceLocationValue);
        mLblMaintenanceLocationValue.setText(R.string.not_avaliable);
    }

    /**
     * Updates field labels with current unit of measurement symbol.
     *
     * @param page view to inflate the measurement units labels.
     */
    private void initializeUOMLabels(ViewGroup page) {

        TextView lblMileage = (TextView) page.findViewById(R.id.lblMileage);

        // The mileage caption is formatted with the distance unit from the measurement units
        // setting.
        lblMileage.setText(getString(R.string.car_mileage,
                mMeasurementUnits.getTraveledDistanceUnity()));
    }

    /**
     * Asks the user about the confirmation for deletion
     */
    private void showConfirmDeleteDialog() {
        // Deletion runs only from the positive button; the negative button has no listener and
        // just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_delete)
                .setMessage(R.string.user_confirm)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                deleteMaintenance();
                            }
                        }).setNegativeButton(R.string.no, null).show();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader
     * (int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        MaintenanceController maintenanceController =
                new MaintenanceController(getActivity());
        // The loader id and arguments are ignored; the query depends only on mCarId, so the car id
        // must be set before initLoader is called.
        return maintenanceController.getMaintenanceListLoader(mCarId);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished
     * (android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // An empty result hides the pager completely, which leaves no page for edit or delete.
        if (data.getCount() <= 0) {
            mPagerMaintenance.setVisibility(View.GONE);
        } else {
            mPagerMaintenance.setVisibility(View.VISIBLE);
            // Jumps straight to the page of the saved or requested record without animation, then
            // clears the id so later reloads keep the user's position.
            if (mCurrentItemId > 0) {
                mPagerMaintenance
                        .setCurrentItem(
                                mAdapter.getItemPosition(mCurrentItemId),
                                false);
                // after the first synchronization we finally can select
                // the
                // current item.
                mCurrentItemId = -1;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset
     * (android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor when the loader resets.
        mAdapter.swapCursor(null);
    }

    /**
     * Host activities must implement this contract; the fragment calls it when add or edit is
     * chosen from the menu.
     */
    public interface IMaintenanceViewFragmentContract {
        /**
         * Receives the car's maintenance content URI for a new record.
         */
        public void onNewMaintenanceRequested(Uri carUri);

        /**
         * Receives the car's maintenance URI with the record id appended.
         */
        public void onEditMaintenanceRequested(Uri maintenanceUri);
    }

    /**
     * Inner class so that each page it inflates can be bound and filled through the fragment's own
     * label fields and formatting settings.
     */
    private class MaintenancePagerAdapter extends GenericCursorPagerAdapter {

        public MaintenancePagerAdapter(Context context, Cursor c) {
            super(context, c);
        }

        /*
         * (non-Javadoc)
         *
         * @see br.com.ralnolor.presentation.adapter.GenericCursorPagerAdapter#
         * getItemResource()
         */
        @Override
        public int getItemResource() {
            // Layout inflated for each maintenance page.
            return R.layout._fragment_maintenance_view_page;
        }

        /*
         * (non-Javadoc)
         *
         * @see br.com.ralnolor.presentation.adapter.GenericCursorPagerAdapter#
         * initializeItemView(android.view.ViewGroup,
         * android.database.Cursor)
         */
        @Override
        public void initializeItemView(ViewGroup itemView, Cursor data) {
            // Binds the labels to this page's views first, so fillData writes into this page and
            // not a previous one.
            initializePageView(itemView);
            fillData(MaintenanceController.fillMaintenance(data));
        }

    }
}
