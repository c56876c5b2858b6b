package br.com.ralnolor.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog the app shows while it loads or talks to the cloud service.
 */
public class FixedProgressDialog extends ProgressDialog {

    public FixedProgressDialog(Context context) {
        super(context);
    }
}
