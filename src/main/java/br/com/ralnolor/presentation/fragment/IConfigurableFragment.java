/*
 * Declares one method through which a fragment receives its setup as a URI.
 */
package br.com.ralnolor.presentation.fragment;

import android.net.Uri;

public interface IConfigurableFragment {
	public void configureFragment(Uri args);
}
