/*
 * Builds a help dialog explaining that fuel consumption is not available: it inflates a layout,
 * puts the help text into its label and wraps the layout in an AlertDialog with a title and no
 * buttons.
 */
package br.com.ralnolor.presentation.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import br.com.ralnolor.pro.R;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class FuelConsumptionHelpDialogFragment
	extends SherlockDialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent because the AlertDialog becomes the view's container through
		// setView.
		View layout = inflater.inflate(R.layout.dialog_consumption_help,
				null);

		TextView lblConsumptionHelp = (TextView) layout.findViewById(R.id.lblConsumptionHelpText);
		lblConsumptionHelp.setText(getActivity().getString(R.string.dialog_consumption_not_available_help_text));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout).setTitle(R.string.dialog_consumption_not_available_help_tile);

		return builder.create();
	}
}
