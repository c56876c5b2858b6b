/*
 * Entry screen that decides whether to run a Google Play licensing check before opening
 * MainActivity. Each onResume asks shouldCheckLicense. If no check is needed, MainActivity starts
 * and this activity finishes. Otherwise a LicenseChecker with a ServerManagedPolicy is started
 * while a title-bar spinner shows. The allow and dontAllow callbacks post their UI work through
 * mHandler, which checkForLicense creates on the main thread. A successful check stores a flag in
 * the default SharedPreferences, and onDestroy releases the checker.
 */
package br.com.ralnolor.presentation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import br.com.ralnolor.config.Config;
import br.com.ralnolor.pro.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LauncherActivity extends SherlockActivity implements LicenseCheckerCallback {
	
	/**
	 * Created on the main thread in checkForLicense; the licensing callbacks can run on another
	 * thread, so they post their view and navigation work through it.
	 */
	private Handler mHandler = null;
	private LicenseChecker mChecker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before any content is set; it enables the spinner that checkForLicense
		// shows.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setIcon(R.drawable.icon_logo);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so returning to this screen, for example after a retry message,
		// repeats the decision.
		if (shouldCheckLicense()) {
			checkForLicense();
		} else {
			startAppAndFinishes();
		}
	}
	
	private boolean shouldCheckLicense() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isValidated = prefs.getBoolean("preIsLicenseValidated", false);
		
		// Combined with the stored flag, an install that was already validated is still checked
		// again whenever a connection exists; the check is skipped only when validated and
		// offline.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connectionExists = (info != null && info.isConnected());
		
		//Se ja foi validado e a conexão não existe, nao chama o LicenseChecker.
		return !isValidated || connectionExists;
	}

	private void checkForLicense() {
		mHandler = new Handler();
		
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		ServerManagedPolicy policy = new ServerManagedPolicy(this, new AESObfuscator(Config.SALT, getPackageName(), deviceId));
		mChecker = new LicenseChecker(this, policy, "YOUR_BASE64_PUBLIC_KEY");
		
		setProgressBarIndeterminateVisibility(true);
		// The answer arrives asynchronously through allow, dontAllow or applicationError.
		mChecker.checkAccess(this);
	}
	
	private void startAppAndFinishes() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void allow(int reason) {
		
		//Armazena a autentição no SharedPreference.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is written before navigating, so a later offline launch skips the check.
		prefs.edit().putBoolean("preIsLicenseValidated", true).commit();
		
		// No navigation is posted if the activity is already finishing.
		if (!isFinishing()) {
			mHandler.post(new Runnable() {
				public void run() {
					setProgressBarIndeterminateVisibility(false);
					startAppAndFinishes();
				}
			});

		}
	}

	@Override
	public void dontAllow(int reason) {
		if (!isFinishing()) {
			// On a retry response only a message is shown and the activity stays open; the next
			// onResume runs the check again.
			if (reason == Policy.RETRY) {
				mHandler.post(new Runnable() {
					public void run() {
						setProgressBarIndeterminateVisibility(false);
						Toast.makeText(LauncherActivity.this, R.string.license_response_retry,Toast.LENGTH_LONG).show();
					}
				});
				
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						setProgressBarIndeterminateVisibility(false);
						Toast.makeText(LauncherActivity.this, R.string.license_response_not_licensed,Toast.LENGTH_LONG).show();
						
						// Any other refusal opens this package's store page and closes the
						// launcher.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + getPackageName()));
						startActivity(intent);
						finish();
					}
				});
			}
		}
		
	}

	/**
	 * Does nothing, so after an error the spinner stays visible and the activity neither navigates
	 * nor finishes.
	 */
	@Override
	public void applicationError(int errorCode) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mChecker != null) {
			// Guarded because mChecker exists only when checkForLicense has run; this releases the
			// checker's service connection.
			mChecker.onDestroy();
		}
	}
}
