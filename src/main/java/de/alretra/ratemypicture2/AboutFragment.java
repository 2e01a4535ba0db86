/*
 * Inflates the about layout and writes the installed package's version code into its version line,
 * using the about_version string as the format; the page title comes from title_about.
 */
package de.alretra.ratemypicture2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.alretra.ratemypicture2.utils.MyLog;

/**
 * About page: app name and version.
 */
public class AboutFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_fragment, container, false);

		TextView version = (TextView) view.findViewById(R.id.about_version);
		// If the package info cannot be found, the version text keeps whatever the layout sets,
		// and only a warning is logged.
		try {
			int versionCode = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			version.setText(String.format(getString(R.string.about_version), versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.w("AboutFragment: no package info");
		}
		return view;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_about);
	}
}
