/*
 * Shows one vehicle's refuelings in a list fed by a cursor loader. It passes taps and the menu's
 * normal-view item to its activity through IRefuelingListFragmentContract. The vehicle id goes
 * from configureFragment's URI into the arguments, then into mCarId in onCreate, and is kept
 * across recreation in the saved state. Every URI and the loader are built from mCarId.
 * configureFragment should be called before the fragment is added, because onCreate reads the
 * arguments. The host must implement the contract, which onAttach checks.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.ralnolor.controller.RefuelingController;
import br.com.ralnolor.presentation.adapter.RefuelingListAdapter;
import br.com.ralnolor.pro.R;
import br.com.ralnolor.provider.model.RefuelingModel;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Lists one vehicle's refuelings through a cursor loader. Tapping a row opens that refueling's
 * page, and the menu returns to the page view.
 */
public class RefuelingListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
IConfigurableFragment {

    /**
     * -1 until the arguments or saved state give an id. The loader and URIs are then built with
     * -1.
     */
    private long mCarId = -1;

    private RefuelingListAdapter mAdapter = null;

    @Override
    public void configureFragment(Uri uri) {
        // Path segment 1 is the vehicle id.
        Bundle args = new Bundle();
        // A null URI leaves the arguments empty, so mCarId stays -1. For example, car/7 gives the
        // segments car and 7, so the id is 7. A segment that is not a number throws
        // NumberFormatException.
        if (uri != null) {
            args.putLong("vehicle_id", Long.parseLong(uri.getPathSegments().get(1)));
        }
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so the later casts of getActivity() to the contract do not fail.
        if (!(activity instanceof IRefuelingListFragmentContract)) {
            throw new ClassCastException(activity.toString() + "must implement IRefuelingListFragmentContract");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Read here, before onActivityCreated starts the loader with it.
        if (args != null && args.containsKey("vehicle_id")) {
            mCarId = args.getLong("vehicle_id");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout._fragment_refueling_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved id overrides the one read from the arguments in onCreate.
        if (savedInstanceState != null) {
            mCarId = savedInstanceState.getLong("car_id");
        }

        // Starts with no cursor; the rows appear when onLoadFinished swaps one in.
        mAdapter = new RefuelingListAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        // After recreation, initLoader reconnects to the existing loader with id 0 rather than
        // creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under car_id, a different key from the vehicle_id argument.
        outState.putLong("car_id", mCarId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_refueling_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_refueling_list_normal == item.getItemId()) {
            ((IRefuelingListFragmentContract) getActivity()).onNormalViewRequested(
                    RefuelingModel.getContentUri(mCarId));
            // Consumed here, so the item is not passed on to other handlers.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped row's id is appended to this vehicle's refueling URI. For example, row 12
        // gives that URI with 12 added.
        super.onListItemClick(l, v, position, id);
        ((IRefuelingListFragmentContract) getActivity()).onRefuelingSelected(
                ContentUris.withAppendedId(RefuelingModel.getContentUri(mCarId), id));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries only mCarId's refuelings. With -1, it queries whatever that id matches.
        return new RefuelingController(getActivity()).getRefuelingListLoader(mCarId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the list keeps no reference to one the loader is about to release.
        mAdapter.swapCursor(null);
    }

    /**
     * Implemented by the host activity. Both calls receive URIs built from mCarId.
     */
    public interface IRefuelingListFragmentContract {
        void onRefuelingSelected(Uri uri);

        void onNormalViewRequested(Uri uri);
    }
}
