/*
 * Guides the user through photo verification on a three-page ViewFlipper: an introduction showing
 * the user's verification code, an upload page with a preview, and a success page. takePhoto
 * launches the camera through ImageChooserManager and keeps the returned path. onActivityResult
 * hands the result back to the manager, and onImageChosen then resizes the image, previews it and
 * switches to the upload page. Submitting sends the bitmap Base64-encoded in an
 * UploadVerificationRequest behind a progress dialog; success flips to the last page and an error
 * shows a toast. chooserType and filePath are saved in the instance state, so a camera result that
 * arrives after recreation can still be handled.
 */
package de.alretra.ratemypicture2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.utils.ImageResizer;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadVerificationRequest;

import java.io.IOException;

import org.acra.ACRA;

public class VerificationFragment extends BaseFragment implements ImageChooserListener {

	private ViewFlipper mViewFlipper;
	
	protected ImageView mPicture;
	/**
	 * Size argument passed to ImageResizer for the bitmap that is previewed and uploaded.
	 */
	protected int outputSize = 1000;

	/**
	 * Default page indices. onCreateView replaces them with each page's actual position in the
	 * flipper.
	 */
	private int VIEWFLIPPER_INTRODUCTION = 0;
	private int VIEWFLIPPER_UPLOAD = 1;
	private int VIEWFLIPPER_SUCCESS = 2;

	private ProgressDialog mUploadingDialog;

	private Bitmap pictureData;

	/**
	 * Created by takePhoto. When it is null in onActivityResult, it is rebuilt from chooserType
	 * and filePath.
	 */
	private ImageChooserManager imageChooserManager;
	private int chooserType;
	private String filePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// Reads back the keys written in onSaveInstanceState, so the chooser can be reinitialized
		// if the camera result reaches a recreated fragment.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("chooser_type")) {
				chooserType = savedInstanceState.getInt("chooser_type");
			}
			if (savedInstanceState.containsKey("media_path")) {
				filePath = savedInstanceState.getString("media_path");
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.verification_fragment, container, false);

		initIntroductionPage(view);
		initUploadView(view);
		initSuccessView(view);

		mViewFlipper = (ViewFlipper) view.findViewById(R.id.verification_viewflipper);

		// Looking the indices up by view id keeps the page switches correct even if the layout
		// orders the flipper's children differently.
		VIEWFLIPPER_INTRODUCTION = mViewFlipper.indexOfChild(view.findViewById(R.id.verification_view_introduction));
		VIEWFLIPPER_UPLOAD = mViewFlipper.indexOfChild(view.findViewById(R.id.verification_view_upload));
		VIEWFLIPPER_SUCCESS = mViewFlipper.indexOfChild(view.findViewById(R.id.verification_view_success));

		mViewFlipper.setDisplayedChild(VIEWFLIPPER_INTRODUCTION);

		return view;
	}

	private void initIntroductionPage(View view) {
		// The code is inserted into the description with String.format, and the result is parsed
		// as HTML.
		int code = getVerificationCode();
		String desc = String.format(getResources().getString(R.string.verification_description), code);
		((TextView) view.findViewById(R.id.verification_description)).setText(Html.fromHtml(desc));

		((TextView) view.findViewById(R.id.verification_introduction)).setText(Html.fromHtml(getString(R.string.verification_introduction)));
		
		view.findViewById(R.id.verification_take_photo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
	}

	private void initUploadView(View view) {
		view.findViewById(R.id.verification_take_photo2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		mPicture = (ImageView) view.findViewById(R.id.verification_preview);

		view.findViewById(R.id.verification_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// submitPhoto sends the request. setLoading then shows the dialog that both
				// listener callbacks dismiss.
				submitPhoto();
				setLoading(true);
			}
		});
	}

	private int getVerificationCode() {
		ClientInfo info = getMainActivity().getClientInfo();
		// Falls back to a fixed code when the activity has no client info.
		return info == null ? 9247 : info.getProfile().getVerificationCode();
	}

	private void setLoading(boolean loading) {
		// Any open dialog is dismissed first, so at most one exists at a time. setLoading(false)
		// only dismisses.
		if (mUploadingDialog != null) {
			mUploadingDialog.dismiss();
			mUploadingDialog = null;
		}
		if (loading) {
			// Indeterminate dialog with an empty title.
			mUploadingDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.addpicture_uploading), true);
		}
	}

	private void initSuccessView(View view) {
		((TextView) view.findViewById(R.id.verification_successful_description)).setText(Html
				.fromHtml(getResources().getString(R.string.verification_successful_desc)));

		// Tapping anywhere on the success page returns to the introduction, ready for another
		// photo.
		view.findViewById(R.id.verification_view_success).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewFlipper.setDisplayedChild(VIEWFLIPPER_INTRODUCTION);
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_verification);
	}

	private void submitPhoto() {
		UploadVerificationRequest request = new UploadVerificationRequest(getActivity(), new StatusListener(this) {
			@Override
			public void webserviceSuccess(SimpleStatusRequest.Status result) {
				// UI work is skipped when the response arrives after the fragment is detached.
				if (isAttached()) {
					setLoading(false);
					mViewFlipper.setDisplayedChild(VIEWFLIPPER_SUCCESS);
				}
			}

			@Override
			public void onWebserviceError(SimpleStatusRequest request, WebserviceListener.ErrorStatus status, Exception error) {
				if (isAttached()) {
					setLoading(false);
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.addpicture_upload_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// pictureData is set by processPhotoUpdate, which runs before the upload page holding the
		// submit button is shown.
		request.setPictureBase64(Picture.getPictureBase64(pictureData));
		request.send();
	}

	private void takePhoto() {
		// REQUEST_CAPTURE_PICTURE is both the chooser type and the request code matched in
		// onActivityResult, so keep them equal.
		chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
		imageChooserManager = new ImageChooserManager(VerificationFragment.this, chooserType, false);
		imageChooserManager.setImageChooserListener(VerificationFragment.this);
		try {
			// The path returned by choose is kept for reinitializing the chooser and for error
			// reports.
			filePath = imageChooserManager.choose();
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e);
			MyLog.w("ImageChooserManager failed (takePhoto)");
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.w("onResult");
		// Cancelled captures and other request codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {

				// The manager is null when the fragment was recreated while the camera was open.
				// It is rebuilt from the saved chooserType and filePath before the result is
				// submitted.
				if (imageChooserManager == null) {
					reinitializeImageChooser();
				}
				imageChooserManager.submit(requestCode, data);
			}
		}
	}

	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType, false);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}

	private void processPhotoUpdate(String filePath) {
		try {
			// An IOException from the resizer leaves the current page showing and shows a toast
			// instead.
			Bitmap newPic = ImageResizer.resizeImage(filePath, outputSize);
			mPicture.setImageBitmap(newPic);
			pictureData = newPic;
			mViewFlipper.setDisplayedChild(VIEWFLIPPER_UPLOAD);
		} catch (IOException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
			if (getActivity() != null) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.addpicture_no_gallery, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		// Posted to the UI thread because processPhotoUpdate changes views.
		getActivity().runOnUiThread(new Runnable() {
			@Override

			public void run() {
				// A null image is ignored, and the displayed page does not change.
				if (image != null) {
					processPhotoUpdate(image.getFilePathOriginal());
				}
			}
		});
	}

	@Override
	public void onError(final String reason) {
		final String filePath = this.filePath != null ? this.filePath : "null";
		// The report carries both the chooser's reason and the recorded path.
		ACRA.getErrorReporter().handleException(new Exception("ImageChoser error: " + reason + " // filePath: " + filePath));
		// The toast is posted only while attached to an activity; the report is sent either way.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getActivity().getApplicationContext(),
							String.format(getResources().getString(R.string.addpicture_bad_gallery), reason), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onImagesChosen(ChosenImages images) {
		// Only logs a warning; a result with several images is not handled.
		MyLog.w("onImagesChosen called - not implemented!");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onCreate reads back.
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.empty_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
}
