/*
 * Drives the settings screen: it loads the preferences from XML, keeps the measure-system summary
 * and the European MPG checkbox in step, runs local export, backup and restore through
 * controllers, and manages a cloud-backup section. Each cloud operation runs in a CloudAsyncTask
 * subclass: doInBackground calls CloudBackupController, and onPostExecute updates preferences,
 * enables or disables controls and shows toasts. The cloud account code and uuid are kept in the
 * default SharedPreferences under "prefCloudAccountID" and "globalUUID". updateCloudAccountID
 * writes them, getCloudAccount reads them back, and associateCloudAccountID shows them on screen.
 * Confirmation dialogs are built on demand in onCreateDialog for the ids passed to showDialog.
 */
package br.com.ralnolor.presentation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralnolor.client.CloudAsyncTask;
import br.com.ralnolor.controller.BackupController;
import br.com.ralnolor.controller.CloudBackupController;
import br.com.ralnolor.controller.ExportDataController;
import br.com.ralnolor.core.CloudAccount;
import br.com.ralnolor.pro.R;

import com.caucho.hessian.client.HessianRuntimeException;

public class Preferences extends PreferenceActivity {

    /**
     * Handles to preferences declared in R.xml.preferences. Each is looked up once in onCreate and
     * stays null before that.
     */
    private Preference prefMeasureSystem = null;
    private CheckBoxPreference prefUseEuropeanMPG = null;
    private Preference prefCreateExport = null;
    private Preference prefCreateBackup = null;
    private ListPreference prefRestoreBackupList = null;
    private Preference prefAbout = null;
    private Preference prefCloudBackupMain = null;
    private Preference prefCloudShowAccountID = null;
    private Preference prefCloudCreateAccountID = null;
    private Preference prefCloudAccountID = null;
    private Preference prefCloudCreateBackup = null;
    private Preference prefCloudRestoreBackup = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Must run before the findPreference calls below, because they only find preferences
    	// already added to the hierarchy.
    	addPreferencesFromResource(R.xml.preferences);
    	
    	prefMeasureSystem = findPreference("prefMeasureSystem");
    	prefUseEuropeanMPG = (CheckBoxPreference) findPreference("prefUseEuropeanMPG");
    	prefCreateExport = findPreference("prefCreateExport");
    	prefCreateBackup = findPreference("prefCreateBackup");
    	prefRestoreBackupList = (ListPreference) findPreference("prefRestoreBackupList");
    	prefAbout = findPreference("prefAbout");
    	prefCloudBackupMain = findPreference("prefScreenBackupCloud");
    	prefCloudShowAccountID = findPreference("prefShowCloudAccountID");
    	prefCloudCreateAccountID = findPreference("prefCreateCloudAccountID");
    	prefCloudAccountID = findPreference("prefCloudAccountID");
    	prefCloudCreateBackup = findPreference("prefCreateBackupCloud");
    	prefCloudRestoreBackup = findPreference("prefRestoreBackupCloud");
    	
    	//Get actual option
    	int measureSystemIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("prefMeasureSystem", "0"));
    	//'Translate' it
    	String measureSystemText = this.getResources().getStringArray(R.array.prefMeasureSystems)[measureSystemIndex];
    	//Show on summary
    	prefMeasureSystem.setSummary(getString(R.string.preferences_cat_measurement_units_system_summary, measureSystemText));

    	// Only the option at index 1 allows the European MPG checkbox. Every other index leaves it
    	// disabled.
    	if (1 == measureSystemIndex) {
	    	prefUseEuropeanMPG.setEnabled(true);
    	} else {
    		prefUseEuropeanMPG.setEnabled(false);
    	}
    	
    	prefMeasureSystem.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//Get new option
				int measureSystemIndex = Integer.parseInt((String) newValue);
		    	//'Translate' it
		    	String measureSystemText = Preferences.this.getResources().getStringArray(R.array.prefMeasureSystems)[measureSystemIndex];
	        	//Show on summary
				preference.setSummary(getString(R.string.preferences_cat_measurement_units_system_summary, measureSystemText));
				
		    	if (1 == measureSystemIndex) {
			    	prefUseEuropeanMPG.setEnabled(true);
		    	} else {
		    		// Unchecks before disabling, so the European MPG setting cannot stay on while
		    		// the user cannot change it. Startup only disables the box and keeps whatever
		    		// value was saved.
		    		prefUseEuropeanMPG.setChecked(false);
		    		prefUseEuropeanMPG.setEnabled(false);
		    	}
				
				// Returning true lets the framework persist the new index.
				return true;
			}
		});
    	
    	prefCreateExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean result;
				
				ExportDataController exportController = new ExportDataController(Preferences.this); 
				
				// exportData reports success as a boolean, which picks the toast below.
				result = exportController.exportData();
				
				if (result) {
					Toast.makeText(Preferences.this, R.string.preferences_cat_import_export_do_export_success, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Preferences.this, R.string.preferences_cat_import_export_do_export_error, Toast.LENGTH_LONG).show();
				}
				
				return true;	
			}
		});
    
    	prefCreateBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String backupName;
				BackupController backupServices = new BackupController(Preferences.this);
				
				// createBackup returns the new backup's name, which is shown in the success toast,
				// or null on failure.
				backupName = backupServices.createBackup();
				
				if (backupName != null) {
					Toast.makeText(Preferences.this, Preferences.this.getString(R.string.preferences_cat_backup_create_success, backupName), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Preferences.this, R.string.preferences_cat_backup_create_error, Toast.LENGTH_LONG).show();
				}
				
				// Rebuilds the restore list so a new backup appears in it at once. This also runs
				// after a failed backup.
				initializeBackupList();
				return true;
			}
		});
    
    	prefRestoreBackupList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The entry values are the backup names themselves (see initializeBackupList), so
				// the chosen value goes straight to restoreBackup.
				String backupName = (String) newValue;
				
				if (backupName != null) {
					boolean success;
					BackupController backupServices = new BackupController(Preferences.this);
					
					success = backupServices.restoreBackup(backupName);
					
					if (success) {
						Toast.makeText(Preferences.this, R.string.preferences_cat_backup_restore_success, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(Preferences.this, R.string.preferences_cat_backup_restore_error, Toast.LENGTH_LONG).show();
					}
				}
				
				// Returning true stores the chosen name as the list's value, whether or not the
				// restore succeeded.
				return true;
			}
		});
    
    	// Fills the restore list before the screen is shown. The list is disabled when there are
    	// no backups.
    	initializeBackupList();
    	
    	//Associate the cloud account id in the cloud menu
    	associateCloudAccountID();
    	
    	// Opening the cloud screen asks the server for its backup version. The result decides
    	// whether the account controls are enabled.
    	prefCloudBackupMain.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				CloudAsyncTask<Void, Void, Integer> task = new CloudAsyncTask<Void, Void, Integer>(Preferences.this) {

					@Override
					protected Integer doInBackground(Void... params) {
						Integer version;
						
						try {
							CloudBackupController cloudBackup = new CloudBackupController(Preferences.this);
							//Talk with the server to see what version it talks
							version = cloudBackup.getCloudBackupVersion();
						} catch (Exception e) {
							Log.w("RalnolorCloudBackup", e.getMessage(), e);
							
							if (e instanceof HessianRuntimeException) {
								version = -2;
							} else {
								version = -1;
							}
						}
						
						return version;
					}
					
					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						
						// Example: the server reports 2, so the result is not negative, 1 != 2
						// holds, the screen is disabled and a version-error toast is shown. Only a
						// reported 1 enables the controls. A result of -1 disables them without a
						// toast.
						if (result < 0) {
							disableCloudBackupScreen();
							
							if (-2 == result) {
								//Network exception
								Toast.makeText(Preferences.this, 
										R.string.network_unavailable, 
										Toast.LENGTH_SHORT).show();
							}
						} else {
							if (1 != result) {
								disableCloudBackupScreen();
								Toast.makeText(Preferences.this, 
										R.string.preferences_cat_backup_cloud_backup_version_error, 
										Toast.LENGTH_LONG).show();
							} else {
								enableCloudBackupScreen();
								// Must follow enableCloudBackupScreen. That call turns account
								// creation back on, and this call turns it off again when an id is
								// already stored.
								associateCloudAccountID();
							}
						}
					}
					
				};
				task.execute();
				return true;
			}
			
    	});
    	
    	prefCloudCreateAccountID.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Account creation only starts when no id is stored. Otherwise the click does
				// nothing.
				String cloudAccountID = PreferenceManager.getDefaultSharedPreferences(Preferences.this).getString("prefCloudAccountID", "");
				
				//Check if it was not set before
				if (TextUtils.isEmpty(cloudAccountID)) {
					CloudAsyncTask<Void, Void, CloudAccount> task = new CloudAsyncTask<Void, Void, CloudAccount>(Preferences.this) {
						@Override
						protected CloudAccount doInBackground(Void... params) {
							CloudAccount result;
							
							try {
								CloudBackupController cloudBackup = new CloudBackupController(Preferences.this);
								// On failure the exception is only logged and null is returned, so
								// onPostExecute does nothing and shows no error toast.
								result = cloudBackup.createAccount();
							} catch (Exception e) {
								Log.w("RalnolorCloudBackup", e.getMessage(), e);
									
								result = null;
							}
							
							return result;
						}
						
						@Override
						protected void onPostExecute(CloudAccount result) {
							super.onPostExecute(result);
							
							if (result != null) {
								//Finally we have a cloud account
								//update preference
								updateCloudAccountID(result);
								//Update the screen with the new account id
								associateCloudAccountID();
								//Ask the user to email the cloud account id
								showDialog(3);
							}
						}
					};
					task.execute();
				}
				
				return true;
			}
    		
    	});
    	
    	
    	prefCloudAccountID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference pref, Object code) {
				// An empty entry is ignored. Otherwise the typed code is checked against the
				// server, which returns the matching account or null.
				if (!TextUtils.isEmpty((String) code)) {
					CloudAsyncTask<Void, Void, CloudAccount> task = 
							new CloudAsyncTask<Void, Void, CloudAccount>(Preferences.this) {
								
						@Override
						protected CloudAccount doInBackground(Void... params) {
							CloudAccount result = null;
							
							try {
								CloudBackupController cloudBackup = new CloudBackupController(Preferences.this);
								result = cloudBackup.getCloudAccount((String) code);
							} catch (Exception e) {
								Log.w("RalnolorCloudBackup", e.getMessage(), e);
									
								result = null;
							}
							
							return result;
						}
						
						@Override
						protected void onPostExecute(CloudAccount result) {
							super.onPostExecute(result);
							
							boolean isValid = (result != null);
							
							if (isValid) {
								// Stores the code and uuid returned by the server rather than the
								// typed text, so both values needed by getCloudAccount are saved
								// together.
								updateCloudAccountID(result);
								associateCloudAccountID();
								Toast.makeText(Preferences.this, R.string.preferences_cat_backup_cloud_account_id_success, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(Preferences.this, R.string.preferences_cat_backup_cloud_account_id_invalid, Toast.LENGTH_LONG).show();
							}
						}
					};
					task.execute();
				}
				
				// Always returns false, so the framework never saves the raw typed text. The id is
				// stored only by updateCloudAccountID after the server accepts it.
				return false;
			}
    		
    	});
    	
    	prefCloudCreateBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				//Show the user a confirmation box
				//Call the onCreateDialog()
				showDialog(1);
				
				return false;
			}
    		
    	});
    	
    	prefCloudRestoreBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference pref) {
				//Show the user a confirmation box
				//Call the onCreateDialog()
				showDialog(2);
				
				return false;
			}
    		
    	});
    	
    	prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showAboutDialog(Preferences.this);
				return true;
			}
		});
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	AlertDialog alertDialog = null;
    	
    	if (1 == id) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(R.string.preferences_cat_backup_cloud_backup_new_confirm)
	    	       .setCancelable(true)
	    	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
							CloudAsyncTask<Void, Void, Boolean> task = 
									new CloudAsyncTask<Void, Void, Boolean>(Preferences.this) {
								
								@Override
								protected Boolean doInBackground(Void... arg0) {
									try {
										// getCloudAccount returns null unless both the code and
										// uuid are stored. In that case no request is made and the
										// error toast is shown.
										CloudAccount account = getCloudAccount();
										if (account != null) {
											CloudBackupController cloudBackup = new CloudBackupController(Preferences.this);
											return cloudBackup.createBackup(account);
										}
									} catch (Exception e) {
										Log.w("RalnolorCloudBackup", e.getMessage(), e);
									}
									
									return false;
								}
								
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									
									if (result) {
										Toast.makeText(Preferences.this, 
												R.string.preferences_cat_backup_cloud_backup_new_success, 
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(Preferences.this, 
												R.string.preferences_cat_backup_cloud_backup_new_error, 
												Toast.LENGTH_LONG).show();
									}
								}
							};
							task.execute();
	    	           }
	    	       })
	    	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	                dialog.dismiss();
	    	           }
	    	       });
	    	
	    	alertDialog = builder.create();
    	} else if (2 == id) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.preferences_cat_backup_cloud_backup_restore_confirm)
	    	       .setCancelable(true)
	    	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
							CloudAsyncTask<Void, Void, Boolean> task = 
									new CloudAsyncTask<Void, Void, Boolean>(Preferences.this) {
								
								@Override
								protected Boolean doInBackground(Void... arg0) {
									try {
										// As in dialog 1, a missing code or uuid skips the server
										// call and reports failure.
										CloudAccount account = getCloudAccount();
										if (account != null) {
											CloudBackupController cloudBackup = new CloudBackupController(Preferences.this);
											return cloudBackup.restoreBackup(account);
										}
									} catch (Exception e) {
										Log.w("RalnolorCloudBackup", e.getMessage(), e);
									}
									
									return false;
								}
								
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									
									if (result) {
										Toast.makeText(Preferences.this, 
												R.string.preferences_cat_backup_cloud_backup_restore_success, 
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(Preferences.this, 
												R.string.preferences_cat_backup_cloud_backup_restore_error, 
												Toast.LENGTH_LONG).show();
									}
								}
							};
							task.execute();
	    	           }
	    	       })
	    	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	                dialog.dismiss();
	    	           }
	    	       });
	    	
	    	alertDialog = builder.create();
    	} else if (3 == id) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.preferences_cat_backup_cloud_account_id_email)
	    	       .setCancelable(true)
	    	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	        	    //Get account id
	    	        	    String code = 
	    	        	    		PreferenceManager.getDefaultSharedPreferences(Preferences.this).
	    	        	    		getString("prefCloudAccountID", null);
	    	        	    
	    	        	    Intent i = new Intent(Intent.ACTION_SEND);
	    	        		// The message/rfc822 type limits the chooser to apps that handle
	    	        		// email-style messages.
	    	        		i.setType("message/rfc822");
	    	        		i.putExtra(Intent.EXTRA_SUBJECT, 
	    	        				Preferences.this.getResources().getString(R.string.preferences_cat_backup_cloud_account_id_email_subject));
	    	        		i.putExtra(Intent.EXTRA_TEXT, 
	    	        				Preferences.this.getResources().getString(R.string.preferences_cat_backup_cloud_account_id_email_body, code));
	    	        		try 
	    	        		{
	    	        		    // If no app can handle the send intent, startActivity throws
	    	        		    // ActivityNotFoundException, which the catch below turns into a
	    	        		    // toast.
	    	        		    startActivity(Intent.createChooser(i, 
	    	        		    		Preferences.this.getResources().getString(R.string.preferences_cat_backup_cloud_account_id_email_chooser)));
	    	        		} 
	    	        		catch (ActivityNotFoundException ex) 
	    	        		{
	    	        		    Toast.makeText(Preferences.this, R.string.preferences_cat_backup_cloud_account_id_email_noclient, Toast.LENGTH_SHORT).show();
	    	        		}
	    	           }
	    	       })
	    	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	                dialog.dismiss();
	    	           }
	    	       });
	    	
	    	alertDialog = builder.create();
    	}
    	
    	return alertDialog;
	}
    
  public static void showAboutDialog(Context context) {
	  // Passing false shows the dialog whatever version was seen before, as the About preference
	  // does.
	  showAboutDialog(context, false);
  }

  public static void showAboutDialog(Context context, boolean onlyIfNewVersion) {
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	  // The version code for which the popup was last recorded, or 0 if it has never been
	  // recorded.
	  int oldVersion = prefs.getInt("prefStartupPopupVersion", 0);
	  int version;
	  String versionLabel;
	  try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionCode;
                versionLabel = info.versionName;
        } catch (Exception e) {
                Log.e("Preferences", "Couldn't find package information in PackageManager", e);
                // If package info can't be read, nothing is recorded or shown.
                return;
        }
	  
	  // Example: the stored value is 0 and the installed versionCode is 5, so 5 is saved and the
	  // dialog shows. A later call with onlyIfNewVersion true sees 5 > 5 as false and shows
	  // nothing.
	  if(version > oldVersion) {
		  // update to the latest version, so the dialog is not displayed automatically
		  SharedPreferences.Editor prefEditor = prefs.edit();
		  prefEditor.putInt("prefStartupPopupVersion", version);
		  prefEditor.commit();
	  }

	  if (version > oldVersion || !onlyIfNewVersion) {
		  // add the changes view to the base dialog layout
		  LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  // Inflated with no parent because the AlertDialog supplies the container through
		  // setView.
		  View view = layoutInflater.inflate(R.layout.dialog_about, null);

		  TextView lblAbout = (TextView) view.findViewById(R.id.lblAboutChangesHeader);
		  // The header shows the human-readable versionName, not the numeric code used for the
		  // check.
		  lblAbout.setText(context.getString(R.string.about_changes_header, versionLabel));
		  
		  // display the dialog
		  new AlertDialog.Builder(context)
		  	.setTitle(R.string.about_title)
		  	.setView(view) 	
		  	.setPositiveButton(R.string.close, null)
		  	.show();
	  }
  }
    
    /**
     * Entries and entry values use the same array, so the list's stored value is exactly the name
     * later passed to restoreBackup. With no backups the list is disabled, and any earlier entries
     * stay unchanged.
     */
    private void initializeBackupList() {
    	BackupController backupServices = new BackupController(this); 
		String[] backupList = backupServices.getAllBackups();
		
		if ((backupList != null) && (backupList.length > 0)) {
			prefRestoreBackupList.setEntries(backupList);
			prefRestoreBackupList.setEntryValues(backupList);
			prefRestoreBackupList.setEnabled(true);
		} else {
			prefRestoreBackupList.setEnabled(false);
		}
    }
    
    private void updateCloudAccountID(CloudAccount account) {
    	// Saves the code and uuid together with a synchronous commit, so getCloudAccount can read
    	// both back at once.
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preference.edit();
		//The code used by the user to identify his account,
		//which will be used to write/read his backup
		editor.putString("prefCloudAccountID", account.getCode());
		//The user UUID
		editor.putString("globalUUID", account.getUuid());
		
		editor.commit();
    }
    
    /**
     * Only acts when an id is stored: it shows the id as the title, enables that item and disables
     * account creation. It never reverses these changes when no id is stored.
     */
    private void associateCloudAccountID() {
		String cloudAccountID = PreferenceManager.getDefaultSharedPreferences(this).getString("prefCloudAccountID", null);
    	
		if (!TextUtils.isEmpty(cloudAccountID)) {
			prefCloudShowAccountID.setTitle(cloudAccountID);
			prefCloudShowAccountID.setEnabled(true);
			prefCloudCreateAccountID.setEnabled(false);
		}
    }
    
    /**
     * Only the three account items are disabled. The create-backup and restore-backup items are
     * not changed.
     */
    private void disableCloudBackupScreen() {
    	prefCloudShowAccountID.setEnabled(false);
    	prefCloudCreateAccountID.setEnabled(false);
    	prefCloudAccountID.setEnabled(false);
    }
    
    /**
     * The item showing the account id is not enabled here. associateCloudAccountID enables it once
     * an id exists.
     */
    private void enableCloudBackupScreen() {
    	prefCloudCreateAccountID.setEnabled(true);
    	prefCloudAccountID.setEnabled(true);
    }
    
    /**
     * Builds an account only when both the code and uuid are non-empty. Otherwise it returns null,
     * which the backup and restore tasks treat as failure.
     */
    private CloudAccount getCloudAccount() {
		CloudAccount account = null;
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		String accId = preference.getString("prefCloudAccountID", null);
		String accUuid = preference.getString("globalUUID", null);
		
		if (!TextUtils.isEmpty(accId) && !TextUtils.isEmpty(accUuid)) {
			account = new CloudAccount();
			account.setCode(accId);
			account.setUuid(accUuid);
		}
		
		return account;
    }
    
}
