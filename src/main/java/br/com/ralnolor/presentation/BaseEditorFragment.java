/*
 * Base for editor fragments: each time one stops, after the framework's onStop, it asks a
 * BackupController built on the host activity to create a backup.
 */
package br.com.ralnolor.presentation;

import br.com.ralnolor.controller.BackupController;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class BaseEditorFragment extends SherlockFragment {

	@Override
	public void onStop() {
		super.onStop();
		
		//Cria backup ao parar o editor
		BackupController backupController = new BackupController(getActivity());
		backupController.createBackup(true);
	}
}
