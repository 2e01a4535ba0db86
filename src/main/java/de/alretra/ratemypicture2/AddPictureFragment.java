/*
 * Walks the user through adding a picture across three ViewFlipper pages: an introduction with
 * camera and gallery choices, an upload page with a preview, and a success page. The chosen image
 * comes back through ImageChooserManager callbacks, is resized into pictureData, and the upload
 * page is shown. Submitting either uploads at once with the existing profile's gender or first
 * saves a new profile through EditProfileManager and uploads once that save succeeds. The chooser
 * type and file path are kept in the saved state, so the chooser can be rebuilt when the activity
 * result arrives after the fragment was recreated.
 */
package de.alretra.ratemypicture2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.container.Theme;
import de.alretra.ratemypicture2.utils.EditProfileManager;
import de.alretra.ratemypicture2.utils.ImageResizer;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadPictureRequest;

import java.io.IOException;

import org.acra.ACRA;

public class AddPictureFragment extends BaseFragment implements ImageChooserListener {

    /**
     * Starting values only; onCreateView overwrites all three with the pages' actual positions in
     * the flipper, so the layout order of the pages decides them.
     */
    private int VIEWFLIPPER_INTRODUCTION = 0;
    private int VIEWFLIPPER_UPLOAD = 1;
    private int VIEWFLIPPER_SUCCESS = 2;

    private ViewFlipper mViewFlipper;
    protected ImageView mPicture;
    private ProgressDialog mUploadingDialog;
    private Bitmap pictureData;
    /**
     * Set by the camera or gallery tap and sent with the upload; it stays UNKNOWN if neither was
     * tapped.
     */
    private Picture.Source source = Picture.Source.UNKNOWN;

    private EditProfileManager editProfileManager;

	private ImageChooserManager imageChooserManager;
	/**
	 * Path returned by choose(); kept so reinitializeImageChooser can rebuild the chooser and
	 * onError can report it.
	 */
	private String filePath;
	private int chooserType;

    /**
     * Read once from the arguments, false when they are missing; it marks the upload as themed,
     * picks the title and decides whether the theme box shows.
     */
    private boolean themeWeekParticipation;
    public static final String EXTRA_THEME_WEEK = "extra_themeweek";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Restores what onSaveInstanceState stored under the same keys, so onActivityResult can
        // rebuild the chooser if this instance was recreated while the camera or gallery was open.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                filePath = savedInstanceState.getString("media_path");
            }
        }

        if (this.getArguments() != null) {
            themeWeekParticipation = this.getArguments().getBoolean(EXTRA_THEME_WEEK, false);
        }

        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_picture_fragment, container,false);

        initIntroductionPage(view);
        initUploadView(view);
        initSuccessView(view);

        mViewFlipper = (ViewFlipper)view.findViewById(R.id.addpictures_viewflipper);
        // indexOfChild gives -1 for a page not found among the flipper's children.
        VIEWFLIPPER_INTRODUCTION = mViewFlipper.indexOfChild(view.findViewById(R.id.addpicture_view_introduction));
        VIEWFLIPPER_UPLOAD = mViewFlipper.indexOfChild(view.findViewById(R.id.addpicture_view_upload));
        VIEWFLIPPER_SUCCESS = mViewFlipper.indexOfChild(view.findViewById(R.id.addpicture_view_success));

        showPage(VIEWFLIPPER_INTRODUCTION);

        return view;
    }

    private void showPage(int page) {
        // Each page change is logged with its index as label, e.g. "Show Page 2" when the success
        // page sits at index 2.
        getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Profile")
                .setAction("Add Picture")
                .setLabel("Show Page " + page)
                .setValue(1)
                .build());

        mViewFlipper.setDisplayedChild(page);
    }

    private void initIntroductionPage(View view) {
        TextView descriptionView = (TextView) view.findViewById(R.id.addpicture_description);
        descriptionView.setText(Html.fromHtml(getResources().getString(R.string.addpicture_description)));

        view.findViewById(R.id.addpicture_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Profile")
                        .setAction("Add Picture")
                        .setLabel("From Camera")
                        .setValue(1)
                        .build());

                // The source is recorded before the chooser starts, so the later upload carries
                // it.
                source = Picture.Source.CAMERA;
                takePhoto();
            }
        });

        view.findViewById(R.id.addpicture_select_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Profile")
                        .setAction("Add Picture")
                        .setLabel("From Gallery")
                        .setValue(1)
                        .build());

                source = Picture.Source.GALLERY;
                selectPhoto();
            }
        });

        Theme theme = getCurrentTheme();
        View themeBox = view.findViewById(R.id.addpicture_theme_box);
        // The box shows only for an active theme and a themed call; otherwise it is hidden even
        // while a theme runs.
        if (theme != null && themeWeekParticipation) {
            themeBox.setVisibility(View.VISIBLE);
            TextView textView = (TextView) view.findViewById(R.id.addpictures_theme_title);
            String text = String.format(getResources().getString(R.string.addpicture_theme_title), theme.getTitle());
            textView.setText(Html.fromHtml(text));
            themeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMainActivity().navigateToDetailFragment(new ThemeFragment());
                }
            });
        } else {
            themeBox.setVisibility(View.GONE);
        }
    }

    @Nullable
    private Theme getCurrentTheme() {
        Theme theme = null;
        if (getMainActivity() != null) {
            ClientInfo clientInfo = getMainActivity().getClientInfo();
            if (clientInfo != null) {
                theme = clientInfo.getTheme();
                if (theme != null && !theme.isActive()) {
                    theme = null;
                }
            }
        }
        return theme;
    }

    private void initUploadView(View view) {
        mPicture = (ImageView) view.findViewById(R.id.addpicture_preview);

        TextView rules = (TextView)view.findViewById(R.id.edit_profile_rules);
        rules.setMovementMethod(LinkMovementMethod.getInstance());

        // Captured once when the view is built; a submit click reads the gender from this object,
        // not from newer client info.
        final ClientInfo clientInfo = ((MainActivity)getActivity()).getClientInfo();

        // A profile with a set gender means one already exists, so the picture can be uploaded
        // with that gender and no profile form is needed.
        if (clientInfo != null && clientInfo.getProfile().getGender() != Picture.Gender.UNDEFINED) {

            // user has a profile; we can add this picture to his/her profile
            // in this case, we disable the profile view
            view.findViewById(R.id.edit_profile_frame).setVisibility(View.GONE);

            view.findViewById(R.id.addpicture_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog opened next stays up until the upload's status callback
                    // or error callback closes it.
                    submitPhoto(clientInfo.getProfile().getGender());
                    setLoading(true);
                }
            });
        } else {
            getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Profile")
                    .setAction("Add Picture")
                    .setLabel("Requires Profile")
                    .setValue(1)
                    .build());

            // user has no profile yet; we create a new profile together with this picture
            initProfileManager(view, clientInfo);

            view.findViewById(R.id.addpicture_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only saves; the upload starts from onSaveSuccess, so a failed save uploads
                    // nothing.
                    editProfileManager.saveProfile();
                }
            });
        }
    }

    private void initProfileManager(View view, ClientInfo clientInfo) {
        // Created once and reused when the view is rebuilt; createView then binds it to each new
        // view.
        if (editProfileManager == null) {
            EditProfileManager.EditProfileListener listener = new EditProfileManager.EditProfileListener() {
                @Override
                public void onSaveSuccess(Profile profile) {
                    ((MainActivity)getActivity()).updateClientInfo();
                    submitPhoto(profile.getGender());
                }

                @Override
                public void onSaving() {
                    // This dialog stays open through the following upload, since only the upload
                    // callbacks or onSaveError close it.
                    setLoading(true);
                }

                @Override
                public void onSaveError() {
                    setLoading(false);
                }
            };

            editProfileManager = new EditProfileManager(getActivity(), listener, clientInfo);
        }
        editProfileManager.createView(view);
    }

	private void setLoading(boolean show) {
		// Any open dialog is closed first, so at most one is shown and a false call just closes
		// it.
		if (mUploadingDialog != null) {
			mUploadingDialog.dismiss();
			mUploadingDialog = null;
		}

		if (show) {
			mUploadingDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.addpicture_uploading), true);
		}
	}

    private void initSuccessView(View view) {
        TextView descriptionView = (TextView)view.findViewById(R.id.addpicture_successful_description);
        descriptionView.setText(Html.fromHtml(getResources().getString(R.string.addpicture_successful_desc)));

        view.findViewById(R.id.addpicture_view_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().navigateToMainFragment(new MyProfileFragment());
            }
        });

        view.findViewById(R.id.addpicture_add_another).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the introduction; pictureData keeps the old bitmap until a new image
                // replaces it.
                showPage(VIEWFLIPPER_INTRODUCTION);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return themeWeekParticipation?getString(R.string.title_add_themed_pictures):getString(R.string.title_add_pictures);
    }

    private void submitPhoto(final Picture.Gender gender) {
        UploadPictureRequest request = new UploadPictureRequest(
                getActivity(),
                new StatusListener(this) {
                    @Override
                    public void webserviceSuccess(SimpleStatusRequest.Status status) {
                        // Both callbacks skip view and toast work once the fragment has left its
                        // activity.
                        if (isAttached()) {
                            setLoading(false);
                            // A refused upload (e.g. over the daily quota) shows the error, as a
                            // failed request does.
                            if (status == SimpleStatusRequest.Status.SUCCESS) {
                                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Profile")
                                        .setAction("Add Picture")
                                        .setLabel("Success")
                                        .setValue(1)
                                        .build());
                                showPage(VIEWFLIPPER_SUCCESS);
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.addpicture_upload_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onWebserviceError(SimpleStatusRequest request, WebserviceListener.ErrorStatus errorStatus, Exception e) {
                        if (isAttached()) {
                            setLoading(false);
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.addpicture_upload_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        // All fields come from fragment state: the themed flag, the recorded source, the given
        // gender and pictureData encoded as Base64.
        request.setThemed(themeWeekParticipation);
        request.setSource(source);
        request.setGender(gender);
        request.setPictureBase64(Picture.getPictureBase64(pictureData));
        request.send();
    }

    private void takePhoto() {
    	// Recorded before choosing, so a rebuilt chooser in reinitializeImageChooser uses the same
    	// request type.
    	chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
    	imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, false);
        imageChooserManager.setImageChooserListener(this);
        try {
            // A failure is reported to ACRA and logged, and the user sees no message and stays on
            // the introduction page.
            filePath = imageChooserManager.choose();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            MyLog.w("ImageChooserManager failed (takePhoto)");
            e.printStackTrace();
        }
    }

    private void selectPhoto() {
    	chooserType = ChooserType.REQUEST_PICK_PICTURE;
        imageChooserManager = new ImageChooserManager(this,
            ChooserType.REQUEST_PICK_PICTURE, false);
        imageChooserManager.setImageChooserListener(this);
        try {
            // Same handling as takePhoto, without printing the stack trace.
            filePath = imageChooserManager.choose();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            MyLog.w("ImageChooserManager failed (selectPhoto)");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.w("onResult");
        // Cancelled results and request codes not from the chooser are left alone.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                // A null manager means this instance was recreated while the other activity was
                // open; it is rebuilt from the saved chooser type and path before the result is
                // handed over.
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
		// The saved path lets the rebuilt manager find the file that choose() set up before
		// recreation.
		imageChooserManager.reinitialize(filePath);
	}

	@Override
    public void onImageChosen(final ChosenImage image) {
        // The chooser may call back off the UI thread. View changes must be posted to the UI
        // thread, while the fragment still has its activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// A null image is ignored and the current page stays shown.
                	if (image != null) {
                        processPhotoUpdate(image.getFilePathOriginal());
                	}
                }
            });
        }
    }

    private void processPhotoUpdate(String mediaPath) {

        try {
            // On an IOException the preview, pictureData and page stay as they were and only a
            // toast is shown.
            Bitmap newPic = ImageResizer.resizeImage(mediaPath, 800);

            mPicture.setImageBitmap(newPic);
            pictureData = newPic;

            showPage(VIEWFLIPPER_UPLOAD);
        } catch (IOException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
            if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.addpicture_no_gallery, Toast.LENGTH_LONG).show();
            }
        }
    }

	@Override
	public void onError(final String reason) {
        String path;
        // The path is written as "null" when no chooser call has set it, so the report always has
        // a value.
        if (filePath == null) {
            path = "null";
        } else {
            path = filePath;
        }
        ACRA.getErrorReporter().handleException( new Exception("ImageChoser error: " + reason + " // filePath: " + path));
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Shown on the UI thread, since this callback may arrive on another one; the
					// chooser's reason is put into the message.
					Toast.makeText(getActivity().getApplicationContext(), String.format(getResources().getString(R.string.addpicture_bad_gallery), reason), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onImagesChosen(ChosenImages chosenImages) {
		// Only a single-image result is handled; a multi-image result is logged and dropped.
		MyLog.w("onImagesChosen called - not implemented!");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreate.
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items from the previous fragment are cleared so only what empty_menu holds shows here.
        menu.clear();
        inflater.inflate(R.menu.empty_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
