package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * First page after login (or skipping it) with a short introduction.
 */
public class WelcomeFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.welcome_fragment, container, false);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_welcome);
	}
}
