/*
 * Abstract host activity that listens for the edit, view and list fragments of refuelings, oil
 * changes, maintenance, reminders, expenses and insurance. Each callback builds the target
 * fragment, configures it with a content Uri and swaps it in through changeViewContainer. Requests
 * to open a screen push onto the back stack, saves replace the whole stack, and cancels pop one
 * entry. The class also tracks the current vehicle id and a one-shot flag that controls whether
 * active reminder dialogs are shown. That flag is kept across activity recreation through the
 * saved instance state.
 */
package br.com.ralnolor.presentation;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import br.com.ralnolor.controller.ReminderController;
import br.com.ralnolor.core.Reminder;
import br.com.ralnolor.presentation.fragment.ActionMenuFragment;
import br.com.ralnolor.presentation.fragment.ExpenseEditFragment;
import br.com.ralnolor.presentation.fragment.ExpenseViewFragment;
import br.com.ralnolor.presentation.fragment.InsuranceEditFragment;
import br.com.ralnolor.presentation.fragment.InsuranceViewFragment;
import br.com.ralnolor.presentation.fragment.MaintenanceEditFragment;
import br.com.ralnolor.presentation.fragment.MaintenanceViewFragment;
import br.com.ralnolor.presentation.fragment.OilChangeEditFragment;
import br.com.ralnolor.presentation.fragment.OilChangeViewFragment;
import br.com.ralnolor.presentation.fragment.RefuelingEditFragment;
import br.com.ralnolor.presentation.fragment.RefuelingListFragment;
import br.com.ralnolor.presentation.fragment.RefuelingViewFragment;
import br.com.ralnolor.presentation.fragment.ReminderEditFragment;
import br.com.ralnolor.presentation.fragment.ReminderListFragment;
import br.com.ralnolor.presentation.fragment.dialog.ReminderDialogFragment;
import br.com.ralnolor.provider.model.MaintenanceModel;
import br.com.ralnolor.provider.model.ReminderModel;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public abstract class BaseVehicleManagerActivity extends SherlockFragmentActivity
	implements ActionMenuFragment.IActionMenuFragmentContract
			 , ExpenseEditFragment.IExpenseEditFragmentContract
			 , ExpenseViewFragment.IExpenseViewFragmentContract
			 , InsuranceEditFragment.IInsuranceEditFragmentContract
			 , InsuranceViewFragment.IInsuranceViewFragmentContract
			 , MaintenanceEditFragment.IMaintenanceEditFragmentContract
			 , MaintenanceViewFragment.IMaintenanceViewFragmentContract
			 , OilChangeEditFragment.IOilChangeEditFragmentContract
			 , OilChangeViewFragment.IOilChangeViewFragmentContract
			 , RefuelingEditFragment.IRefuelingEditFragmentContract
			 , RefuelingListFragment.IRefuelingListFragmentContract
			 , RefuelingViewFragment.IRefuelingViewFragmentContract
			 , ReminderEditFragment.IReminderEditFragmentContract
			 , ReminderListFragment.IReminderListFragmentContract {

	/**
	 * Cleared once showActiveReminders has run; setCurrentVehicle can set it back to true but
	 * never to false.
	 */
	private boolean mShowRemindersDialog = true;
	/**
	 * Stays -1 until a subclass calls setCurrentVehicle; the maintenance branches of the reminder
	 * callbacks build their Uri from this value.
	 */
	private long mCurrentVehicleId = -1;
	
	/**
	 * Como o app suporta a exibição dos lembretes na visão de cada modulo (Abastecimento, manutenção, óleo, despesas, seguro), 
	 * ao atualizar o contexto do veiculo é importante atualizar o indicador se a exibição do balão deve ser exibido ou não 
	 * 
	 * @param vehicleId id do novo veiculo em contexto
	 * @param showReminderDialog indicado se a exibição pode occorer ou não
	 */
	protected void setCurrentVehicle(long vehicleId, boolean showReminderDialog) {
		this.mCurrentVehicleId = vehicleId;
		// The OR means passing false never cancels a display that is still pending; only
		// showActiveReminders clears the flag.
		this.mShowRemindersDialog = this.mShowRemindersDialog || showReminderDialog;
	}
	
	protected long getCurrentVehicleID() {
		return this.mCurrentVehicleId;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps already-shown reminders from popping up again when the activity is recreated,
		// because the field initializer would otherwise reset the flag to true.
		outState.putBoolean("is_show_reminders", mShowRemindersDialog);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to true when the key is absent, which matches the field's initial value.
		mShowRemindersDialog = savedInstanceState.getBoolean("is_show_reminders", true);
	}

	protected void showActiveReminders(Uri carUri) {
		if (mShowRemindersDialog) {
			
			// The car id is path segment 1. A Uri whose path is [x, 7, …] gives 7. A shorter path
			// throws IndexOutOfBoundsException, and a non-numeric segment throws
			// NumberFormatException.
			long carId = Long.parseLong(carUri.getPathSegments().get(1));
			ReminderController remController = new ReminderController(this);
			Reminder[] activeReminders = remController.getActiveReminders(carId);
			if (activeReminders != null && activeReminders.length > 0) {
				for(int i=0; i<activeReminders.length; i++) {
					Reminder reminder = activeReminders[i];
					// Each reminder gets its own dialog, tagged with its id, so several dialogs
					// can be open at once under distinct tags.
					showReminderDialog(reminder);
				}
			}
			// Cleared even when no reminder was found, so the lookup runs once until
			// setCurrentVehicle enables it again.
			mShowRemindersDialog = false;
		}
	}

	private void showReminderDialog(Reminder reminder) {
		if (reminder != null) { 
		    ReminderDialogFragment newFragment = ReminderDialogFragment.newInstance(reminder);
		    newFragment.show(getSupportFragmentManager(), "reminder_dialog_" + reminder.getId());
		}
	}
	
	@Override
	public void onNewRefuelingRequested(Uri uri) {
		// New and edit requests build the same fragment type; only the Uri they pass differs.
		RefuelingEditFragment editFragment = new RefuelingEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onEditRefuelingRequested(Uri uri) {
		RefuelingEditFragment editFragment = new RefuelingEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onListViewRequested(Uri uri) {
		RefuelingListFragment fragment = new RefuelingListFragment();
		fragment.configureFragment(uri);
		changeViewContainer(fragment, true);
	}

	@Override
	public void onRefuelingSelected(Uri uri) {
		RefuelingViewFragment fragment = new RefuelingViewFragment();
		fragment.configureFragment(uri);
		changeViewContainer(fragment, true);
	}
	
	@Override
	public void onNormalViewRequested(Uri uri) {
		// Pops only the top back stack entry, returning to whichever fragment was shown before.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onRefuelingSaved(Uri uri) {
		RefuelingViewFragment viewFragment = new RefuelingViewFragment();
		viewFragment.configureFragment(uri);
		// Passing false empties the back stack, so pressing Back after a save does not reopen the
		// editor.
		changeViewContainer(viewFragment, false);
	}

	@Override
	public void onRefuelingEditCanceled() {
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onNewOilchangeRequested(Uri uri) {
		OilChangeEditFragment editFragment = new OilChangeEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onEditOilchangeRequested(Uri uri) {
		OilChangeEditFragment editFragment = new OilChangeEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onOilChangeSaved(Uri uri) {
		OilChangeViewFragment viewFragment = new OilChangeViewFragment();
		viewFragment.configureFragment(uri);
		changeViewContainer(viewFragment, false);
	}

	@Override
	public void onOilChangeEditCanceled() {
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onNewMaintenanceRequested(Uri uri) {
		MaintenanceEditFragment editFragment = new MaintenanceEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onEditMaintenanceRequested(Uri uri) {
		MaintenanceEditFragment editFragment = new MaintenanceEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onMaintenanceSaved(Uri uri, boolean isActiveReminder) {
		// When the saved maintenance has an active reminder, the reminder editor opens next
		// instead of the maintenance view.
		if (isActiveReminder) {
			
			long vehicleId = 0;
			long id = 0;
			if (uri != null) {
				// Path segment 1 is the vehicle id and segment 3, when present, is the maintenance
				// id. For segments [a, 5, b, 12] this gives vehicleId 5 and id 12. With three
				// segments, id stays 0. A null uri leaves both at 0.
				vehicleId = Long.parseLong(uri.getPathSegments().get(1));
				if (uri.getPathSegments().size() > 3) {
					id = Long.parseLong(uri.getPathSegments().get(3));
				}
			}
			
			// Appends id 0 to the reminder Uri; the next step adds "maintenance/<id>", giving for
			// example …/0/maintenance/12.
			Uri reminderUri = ContentUris.withAppendedId(ReminderModel.getContentUri(vehicleId), 0);
			
			ReminderEditFragment editFragment = new ReminderEditFragment();
			editFragment.configureFragment(Uri.withAppendedPath(reminderUri, "maintenance/" + id));
			changeViewContainer(editFragment, false);
			
		} else {
			MaintenanceViewFragment viewFragment = new MaintenanceViewFragment();
			viewFragment.configureFragment(uri);
			changeViewContainer(viewFragment, false);
		}
	}

	@Override
	public void onMaintenanceEditCanceled() {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onNewReminderRequested(Uri uri) {
		ReminderEditFragment editFragment = new ReminderEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onEditReminderRequested(Uri uri) {
		ReminderEditFragment editFragment = new ReminderEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onReminderSaved(Uri uri, boolean isMaintenance) {
		if (isMaintenance) {
			MaintenanceViewFragment viewFragment = new MaintenanceViewFragment();
			// Uses mCurrentVehicleId rather than uri, so setCurrentVehicle must have run first.
			// Otherwise the id is still -1.
			viewFragment.configureFragment(MaintenanceModel.getContentUri(mCurrentVehicleId));
			changeViewContainer(viewFragment, false);
			
		} else {
			ReminderListFragment viewFragment = new ReminderListFragment();
			viewFragment.configureFragment(uri);
			changeViewContainer(viewFragment, false);
		}
	}

	@Override
	public void onReminderEditCanceled(boolean isMaintenance) {
		if (isMaintenance) {
			MaintenanceViewFragment viewFragment = new MaintenanceViewFragment();
			// Mirrors onReminderSaved: a reminder editor opened from maintenance goes back to that
			// vehicle's maintenance view, not to the previous stack entry.
			viewFragment.configureFragment(MaintenanceModel.getContentUri(mCurrentVehicleId));
			changeViewContainer(viewFragment, false);

		} else {
			// Reminders opened from the reminder list simply return to the previous screen.
			getSupportFragmentManager().popBackStack();
		}
	}
	
	@Override
	public void onNewExpenseRequested(Uri uri) {
		ExpenseEditFragment editFragment = new ExpenseEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onEditExpenseRequested(Uri uri) {
		ExpenseEditFragment editFragment = new ExpenseEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onExpenseSaved(Uri uri) {
		ExpenseViewFragment viewFragment = new ExpenseViewFragment();
		viewFragment.configureFragment(uri);
		changeViewContainer(viewFragment, false);
	}

	@Override
	public void onExpenseEditCanceled(Uri uri) {
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onNewInsuranceRequested(Uri uri) {
		InsuranceEditFragment editFragment = new InsuranceEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onEditInsuranceRequested(Uri uri) {
		InsuranceEditFragment editFragment = new InsuranceEditFragment();
		editFragment.configureFragment(uri);
		changeViewContainer(editFragment, true);
	}

	@Override
	public void onInsuranceSaved(Uri uri) {
		InsuranceViewFragment viewFragment = new InsuranceViewFragment();
		viewFragment.configureFragment(uri);
		changeViewContainer(viewFragment, false);
	}

	@Override
	public void onInsuranceEditCanceled() {
		getSupportFragmentManager().popBackStack();
	}
	
	/**
	 * Puts the fragment into the container given by getActionViewContainerId. With addToBackStack
	 * true, the replace is recorded so Back undoes it. With false, every stacked entry is popped
	 * first (a null name with POP_BACK_STACK_INCLUSIVE), so the new fragment becomes the root. The
	 * pop is queued before commit, so it runs first.
	 */
	private void changeViewContainer(Fragment fragment, boolean addToBackStack) {
		
		//Usa o backstack de forma similar na chamada de uma nova atividade.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction(); 
		ft.replace(getActionViewContainerId(), fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		
		if (addToBackStack) {
			ft.addToBackStack(null);
		} else {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
		ft.commit();
		
	}
}
