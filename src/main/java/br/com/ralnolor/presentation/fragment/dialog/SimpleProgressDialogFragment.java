/*
 * Creates a spinning, indeterminate progress dialog showing the loading message, built on
 * FixedProgressDialog instead of ProgressDialog.
 */
package br.com.ralnolor.presentation.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.FixedProgressDialog;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class SimpleProgressDialogFragment
    extends SherlockDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    
        FixedProgressDialog progressDialog = new FixedProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.car_tab_smr_loading));
        // Not cancelable, so the back key cannot close it; the code that shows it has to dismiss
        // it when loading ends.
        progressDialog.setCancelable(false);
        return progressDialog ;
    }
}
