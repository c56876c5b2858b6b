/*
 * Shows a list of actions built from parallel label and icon resource arrays and, once a vehicle
 * is set, turns a click into a fragment placed in the host activity's container. The host must
 * implement the contract, which onAttach checks; the host supplies the container id and is told of
 * each click. Picking a position looks up a class name in a third array, creates that class by
 * reflection, swaps it in after emptying the back stack and configures it with the vehicle URI.
 * The current position is shared with the adapter, which highlights that row, and is saved with
 * the vehicle URI across recreation.
 */
package br.com.ralnolor.presentation.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import br.com.ralnolor.pro.R;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionMenuFragment extends SherlockListFragment {
	
	private static String TAG = "Ralnolor_ActionMenuFragment";
	
	/**
	 * Implemented by the host activity; the fragment casts getActivity() to it on each click and
	 * each fragment swap.
	 */
	public interface IActionMenuFragmentContract {
		
		void onActionItemClick(int index);
		int getActionViewContainerId();
	}
	
	/*Variables*/
	private List<Map<String, Object>> mBindData = new ArrayList<Map<String, Object>>();
	private Uri mCurrentVehicleUri = null;
	/**
	 * -1 means nothing is chosen yet. This is also the row the adapter highlights.
	 */
	private int mCurrentActionPosition = -1;
	private Fragment mCurrentActionFragment = null;
	
	/**
	 * A null URI does nothing.
	 */
	public void initializeActionMenu(Uri vehicleUri) {
		
		if (vehicleUri != null) {
			
			getListView().setEnabled(true);
			mCurrentVehicleUri = vehicleUri;
			
			/*First set the selected item to the user's preference*/
			if (mCurrentActionPosition <= 0) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				mCurrentActionPosition = Integer.parseInt(prefs.getString("prefDefaultTab", "0"));
			}
			
			/*Click the selected option*/
			if (getListView() != null && getListAdapter() != null) {
				
				// The programmatic click goes through onListItemClick, which swaps in the fragment
				// for this row and notifies the host.
				View view = getListAdapter().getView(mCurrentActionPosition, null, null);
				getListView().performItemClick(view, mCurrentActionPosition, 0);
				setSelection(mCurrentActionPosition);
			}
		}
	}
	
	/**
	 * Clears the fragments before forgetting the vehicle. Afterwards onListItemClick ignores
	 * clicks until initializeActionMenu supplies a URI again.
	 */
	public void resetActionMenu() {
		clearActionFragment();
		
		mCurrentVehicleUri = null;
		mCurrentActionPosition = -1;
		mCurrentActionFragment = null;
		
		setSelection(0);
		getListView().invalidateViews();
	}
	
	public void disableActionMenu() {
		resetActionMenu();
		getListView().setEnabled(false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Later casts of getActivity() to the contract rely on this check.
		if (!(activity instanceof IActionMenuFragmentContract)) {
			throw new ClassCastException(activity.toString() + "must implement IActionMenuFragmentContract");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get label and select icons data
		String[] labels = getResources().getStringArray(R.array.actions_menu_labels);
        String[] images = getResources().getStringArray(R.array.actions_menu_images);
        String packageName = getResources().getResourcePackageName(R.array.actions_menu_images);
        
        // Both arrays are walked by the label count, so the image array needs at least as many
        // entries. getIdentifier returns 0 for a name that has no drawable.
        for(int i = 0; i < labels.length; i++) {
        	
        	Map<String, Object> map = new HashMap<String, Object>();
			map.put("label", labels[i]);
			map.put("image", getResources().getIdentifier(images[i], "drawable", packageName));
			
			 mBindData.add(map); 
        }
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout._fragment_action_menu_list, container, false);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Setup listview adapter
        MySimpleAdapter adapter = new MySimpleAdapter(getActivity(), mBindData,
        												R.layout._fragment_action_menu_list_item,
        												new String[] { "image", "label" },
        												new int[] { R.id.imgActionIcon, R.id.lblActionLabel });
			
        setListAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Both keys are written only when a vehicle is set, and the restore step looks for the uri
		// key, so state saved without a vehicle restores nothing.
		if (mCurrentVehicleUri != null) {
			outState.putParcelable("uri", mCurrentVehicleUri);
			outState.putInt("current_action", mCurrentActionPosition);
		}
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		if (savedInstanceState != null && savedInstanceState.containsKey("uri")) {
			mCurrentVehicleUri = savedInstanceState.getParcelable("uri");
			mCurrentActionPosition = savedInstanceState.getInt("current_action", 0);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		/*Click allowed only when we have a vehicle selected*/
		if (mCurrentVehicleUri != null) {
			mCurrentActionPosition = position;
			
			setSelection(mCurrentActionPosition);
			// Redraws the rows so the adapter moves the highlight to the new position.
			getListView().invalidateViews();
			initializeActionView();
			
			((IActionMenuFragmentContract)getActivity()).onActionItemClick(mCurrentActionPosition);
		}
	}
	
	private void initializeActionView() {
		
		if (mCurrentActionPosition > 0 || mCurrentVehicleUri != null) {
			
			// Class names are indexed by menu position, so this array must be as long as the menu.
			// An empty entry shows nothing, and a class that cannot be loaded or instantiated is
			// only logged.
			String[] fragmentClasses = getResources().getStringArray(R.array.actions_menu_fragments);
			String fragmentClass = fragmentClasses[mCurrentActionPosition];
			
			if (!TextUtils.isEmpty(fragmentClass)) {
				
				Fragment fragment = null;
				
				try {
					Class<?> fragmentType = Class.forName(fragmentClass);
					fragment = (Fragment) fragmentType.newInstance();
				}
				catch (Exception e) {
					Log.e(TAG, "Could not find the action menu item fragment class");
				}
				
				if (fragment != null)
					initializeActionFragment(fragment);
			}
		}
	}
	
	private void initializeActionFragment(Fragment fragment) {
		
		if (!(fragment instanceof IConfigurableFragment))
			throw new ClassCastException("Fragment must implement IConfigurableFragment interface");
		
		/*First clear the backstack*/
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		/*Then replace fragments*/
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The whole back stack is popped just above. The previous action fragment is also removed
		// explicitly before the new one goes into the host container.
		if (mCurrentActionFragment != null)
			ft.remove(mCurrentActionFragment);
		
		ft.replace(((IActionMenuFragmentContract)getActivity()).getActionViewContainerId(), fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commit only schedules the transaction, so configureFragment below gives the vehicle URI
		// to the new fragment before the transaction runs.
		ft.commit();
		mCurrentActionFragment = fragment;
		
		((IConfigurableFragment)fragment).configureFragment(mCurrentVehicleUri);
	}
	
	/**
	 * Pops one back stack entry at a time until none remain, then removes the current action
	 * fragment if there is one. The field itself is cleared by resetActionMenu.
	 */
	private void clearActionFragment() {
		
		/*First clear the fragment backstack*/
		while(getFragmentManager().popBackStackImmediate()) {
			Log.d(TAG, "Poped fragment from stack to clear Action Menu");
		}
		
		if (mCurrentActionFragment != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(mCurrentActionFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	private class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[]to) {
			
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)  {
			View view = super.getView(position, convertView, parent);
		    
			if (view != null) {
				
				TextView lblActionLabel = (TextView) view.findViewById(R.id.lblActionLabel);
				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
				lblActionLabel.setTypeface(tf);
				
				// Rows may be recycled, so both branches set the background and the selected state
				// explicitly; otherwise a reused row could keep an old highlight.
				if (position == mCurrentActionPosition) {
					view.setBackgroundResource(R.drawable.listview_selected_row_dark_2);
					lblActionLabel.setSelected(true);
				}
				else {
					view.setBackgroundColor(Color.TRANSPARENT);
					lblActionLabel.setSelected(false);
				}
			}
			
		    return view;
		}
	}
}
