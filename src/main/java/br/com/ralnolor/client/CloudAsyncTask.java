/*
 * Base class for background tasks that show a blocking, indeterminate loading spinner while they
 * run. The constructor builds the dialog with the loading message and with cancelling turned off,
 * onPreExecute shows it, and onPostExecute hides it. A subclass supplies doInBackground, and if it
 * overrides either hook it has to call super to keep the dialog showing and hiding in step.
 * Failures while showing or dismissing the dialog are only logged.
 */
package br.com.ralnolor.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.ralnolor.pro.R;
import br.com.ralnolor.util.FixedProgressDialog;

public abstract class CloudAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    protected Context mContext = null;
    protected FixedProgressDialog mProgressDialog = null;

    public CloudAsyncTask(Context context) {

        mContext = context;
        mProgressDialog = new FixedProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(mContext.getString(R.string.progress_loading));
        // Because the dialog cannot be cancelled, the user cannot close it, and in the shown code
        // only onPostExecute hides it.
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        try {

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

        } catch (Exception e) {
            // If the dialog fails to show, the error is logged and the background work still goes
            // ahead.
            Log.e("Ralnolor", e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Result result) {

        try {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("Ralnolor", e.getMessage());
        }
    }
}
