/*
 * Shows a ranked list of pictures for one gender, with two radio tabs that switch between female
 * and male, and a help panel the user can dismiss. The selected gender is held in mGender, which
 * starts as FEMALE. The tab listeners change it before calling updateAllItems, and it is read each
 * time an update request is built. mGender survives recreation through the instance-state bundle.
 * Once dismissed, the help panel stays hidden by way of a flag in the activity's private
 * preferences, and the help menu item can show it again.
 */
package de.alretra.ratemypicture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.ToplistAdapter;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadToplistRequest;

import java.io.Serializable;
import java.util.List;

public class TopListFragment extends DynamicUpdateListFragment<Picture> {

	/**
	 * Bundle key under which onSaveInstanceState stores mGender and restoreInstanceState reads it
	 * back.
	 */
	private static final String INSTANCE_KEY_GENDER = "gender";

	private View help;

	private RadioButton tabMen;
	private RadioButton tabWomen;

	private Picture.Gender mGender = Picture.Gender.FEMALE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected DynamicListAdapter<Picture> createListAdapter() {
		return new ToplistAdapter(getActivity(), listItems);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.toplist_fragment, container,
				false);

		return view;
	}

	@Override
	protected void initEmptyView(TextView emptyMessage) {
		emptyMessage.setText(R.string.toplist_empty);
	}

	@Override
	protected void initLoadingView(TextView loadingMessage) {
		loadingMessage.setText(R.string.toplist_loading);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_toplist_long);
	}

	@Override
	void viewCreated(View view, Bundle savedInstanceState) {
		// Each tab listener unchecks the other button itself and sets both checked and selected,
		// so the two buttons never show the same state.
		tabWomen = (RadioButton) view.findViewById(R.id.toplist_btn_women);
		tabWomen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabMen.setChecked(false);
				tabMen.setSelected(false);
				tabWomen.setChecked(true);
				tabWomen.setSelected(true);
				mGender = Picture.Gender.FEMALE;
				updateAllItems();
			}
		});

		tabMen = (RadioButton) view.findViewById(R.id.toplist_btn_men);
		tabMen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabMen.setChecked(true);
				tabMen.setSelected(true);
				tabWomen.setChecked(false);
				tabWomen.setSelected(false);
				mGender = Picture.Gender.MALE;
				updateAllItems();
			}
		});
		
		// Syncs both tabs to mGender, which may hold a gender restored from the bundle rather than
		// the FEMALE default.
		if (mGender == Picture.Gender.FEMALE) {
			tabMen.setChecked(false);
			tabMen.setSelected(false);
			tabWomen.setChecked(true);
			tabWomen.setSelected(true);
		} else {
			tabMen.setChecked(true);
			tabMen.setSelected(true);
			tabWomen.setChecked(false);
			tabWomen.setSelected(false);
		}

		help = view.findViewById(R.id.toplist_help);
		// A stored true flag hides the panel from the start. An absent flag reads as false, so the
		// help is shown until it is dismissed once.
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		boolean helpSeen = sharedPref.getBoolean("toplist_help_seen", false);
		if (helpSeen) {
			help.setVisibility(View.GONE);
		}
		// Shared by the panel and its close button, so tapping either one hides the panel and
		// stores the flag. commit writes the flag synchronously.
		OnClickListener helpClose = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				help.setVisibility(View.GONE);
				SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("toplist_help_seen", true);
				editor.commit();
			}
		};
		help.setOnClickListener(helpClose);
		view.findViewById(R.id.toplist_help_close).setOnClickListener(helpClose);

		TextView helpText = (TextView) view.findViewById(R.id.toplist_help_text);
		// The help string is parsed as HTML so its markup renders as formatting.
		helpText.setText(Html.fromHtml(getResources().getString(R.string.toplist_help)));
	}

	@Override
	public ProgressiveListWebserviceRequest createUpdateRequest() {
		UpdateItemsListener<LoadToplistRequest, Picture> listener = new UpdateItemsListener<LoadToplistRequest, Picture>(
				this) {
			@Override
			public List<Picture> handleResult(LoadToplistRequest request) {
				return request.getResultPictures();
			}
		};
		LoadToplistRequest request = new LoadToplistRequest(getActivity(), listener);
		// The gender is copied into the request when it is built, so a later tab change does not
		// alter a request that already exists.
		request.setGender(mGender);
		return request;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items left by other fragments before this screen's menu is
		// inflated.
		menu.clear();
		inflater.inflate(R.menu.toplist_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_help:
			// Only makes the panel visible again. The seen flag stays true, so the panel starts
			// hidden again the next time the view is created.
			help.setVisibility(View.VISIBLE);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Restoring before calling super means mGender already holds the saved gender when the
		// superclass's onViewCreated runs.
		restoreInstanceState(savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		// A null bundle on first creation, or a missing key, leaves the FEMALE default in place.
		if(savedInstanceState != null) {
			Serializable g = savedInstanceState.getSerializable(INSTANCE_KEY_GENDER);
			if(g != null){
				mGender = (Picture.Gender)g;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(INSTANCE_KEY_GENDER, mGender);
		super.onSaveInstanceState(outState);
	}
}
