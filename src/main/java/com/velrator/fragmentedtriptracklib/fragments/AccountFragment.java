/*
 * Runs the account editing screen: a form for login, pseudo, email and avatar that is kept hidden
 * until setUser or setMergedUser fills a working copy of the user (mShadowUser) and reveals it.
 * Text watchers validate each edit as it happens. A login that passes the local checks is sent
 * through the hosting activity's UserAccountListener for a uniqueness check, and only one check is
 * in flight at a time; the reply comes back through checkUniqueLoginResponse. onActivityCreated
 * must run before any uniqueness check or save, because it sets the listener. Saving via
 * checkAndSave copies the trimmed field values into the working copy and sends it to the listener.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomPasswordChangeDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomPasswordSetDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.interfaces.UserAccountListener;
import com.velrator.fragmentedtriptracklib.permissions.PermissionObject;
import com.velrator.fragmentedtriptracklib.user.ClientUser;
import com.velrator.fragmentedtriptracklib.utils.PickOrCaptureImage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountFragment extends TripTrackerFragment implements View.OnClickListener, PermissionObject.PermissionListener{
	/**
	 * True from the moment checkUniqueLogin sends a request until checkUniqueLoginResponse
	 * arrives; while it is set, new lookups are deferred instead of sent.
	 */
	private boolean mLookingUp;
	/**
	 * Records that the login changed while a check was pending. The response handler clears it and
	 * reruns lookingup once with the field's current text, so any number of edits during one
	 * request collapse into a single follow-up check.
	 */
	private boolean mOverflowRequest;
	/**
	 * Created by openImageIntent; onActivityResult ignores results while this is still null.
	 */
	private PickOrCaptureImage mPickOrCaptureImage;
	private ImageView mImgView;
	/**
	 * Null until onActivityCreated assigns it, and until then uniqueness checks and saves silently
	 * do nothing.
	 */
	private UserAccountListener mUserAccountListener;
	private Button mSetPasswordButton;
	private Button mChangePasswordButton;
	/**
	 * Working copy built from a ClientUser by setUser or setMergedUser. getUser writes the form
	 * fields into it, and avatar picks and rotations change its bitmap. Lookups that get as far as
	 * the uniqueness check read its token.
	 */
	private ClientUser mShadowUser;
	
	/**
	 * Builds the form, wires every clickable view to onClick and attaches a watcher to each text
	 * field, then hides the data behind a progress bar until a user is supplied.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {	    
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView;
		
		rootView = inflater.inflate(R.layout.fragment_account, container, false);

		// Trigger for image deletion
		mDeleteAvatarImage = (ImageView)rootView.findViewById(R.id.deleteAvatarIcon);
		mDeleteAvatarImage.setOnClickListener(this);

		// Trigger for password setting
		mSetPasswordButton = (Button)rootView.findViewById(R.id.setpassword_button);
		mSetPasswordButton.setOnClickListener(this);

		// Trigger for password change
		mChangePasswordButton = (Button)rootView.findViewById(R.id.changepassword_button);
		mChangePasswordButton.setOnClickListener(this);

		// Image trigger
		mImgView = (ImageView)rootView.findViewById(R.id.account_image);
		mImgView.setImageResource(R.drawable.ic_unknownuser);
		mImgView.setOnClickListener(this);

		// Rotation trigger
		mRotateRight = (ImageView)rootView.findViewById(R.id.rotaterightbutton);
		mRotateRight.setOnClickListener(this);

		// Login field
		mLoginEdit = (EditText)rootView.findViewById(R.id.login_editor);
		// Each keystroke reruns the full login validation and counts as one form change.
		mLoginEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lookingup(s);
				mSetFormChange++;
			}

		});
		// Pseudo field
		mPseudoEdit = (EditText)rootView.findViewById(R.id.pseudo_editor);
		mPseudoEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("triptrack", "new pseudo edition is:" + s);
				mSetFormChange++;
			}

		});
		
		// Email field
		mEmailEdit = (EditText)rootView.findViewById(R.id.email_editor);
		mEmailEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("triptrack", "new pseudo edition is:" + s);
				mSetFormChange++;
				// An empty email is treated as valid because the email is optional; checkAndSave
				// likewise rejects only a non-empty invalid address.
				if(s == null || s.length()==0){
					mEmailError = EmailError.NO_ERROR;
					updateEmailErrorString(null);
				}
				else{
					if(isValidCharsEmail(s)){
						mEmailError = EmailError.NO_ERROR;
						updateEmailErrorString(null);
					}
					else{
						mEmailError = EmailError.INVALID;
						updateEmailErrorString(null);
					}						
				} 
			}

		});
		
		final ProgressBar progress = (ProgressBar)rootView.findViewById(R.id.lookingup_unique_login);
		// This spinner belongs to the uniqueness check; checkUniqueLogin shows it and the response
		// hides it.
		progress.setVisibility(View.INVISIBLE);
		
		// Hide data and display progress bar until we got our user info
		ready(rootView, false);
		setHasOptionsMenu(true);
		// Keeps this fragment instance across configuration changes, so mShadowUser and the flags
		// survive while the views are recreated.
		setRetainInstance(true);

		return rootView;
	}  	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.account, menu);	
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * The available options in this page
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The merge action is delegated to the activity and the done action saves; returning true
		// marks the item as handled, and anything else is left to the superclass.
		boolean result = true;
		if(item.getItemId() == R.id.action_merge_accounts){
			TriptrackActivity tta = (TriptrackActivity)getActivity();
			tta.mergeAccountsConfirmation();
		}
		else if(item.getItemId() == R.id.action_done){
			checkAndSave();
		}
		else{
			result = super.onOptionsItemSelected(item); 
		}
		return result;
	}
	
    /**
     * Number of text fields filled programmatically when a user is loaded. Each of the three
     * setText calls fires its field's watcher once, so hasDataChanged treats a count of three as
     * unchanged.
     */
    final private int NB_TEXT_FIELDS = 3;
	// Invalid chars
	protected boolean isValidCharsLogin(CharSequence s){
		boolean result = false;
		// Allows only letters, digits, '@' and '.', and accepts any length, including empty; the
		// minimum length is enforced separately in lookingup. A RuntimeException, such as the one
		// a null input causes inside the matcher, leaves the result false.
		final String LOGIN_PATTERN = "^[a-zA-Z0-9@\\.]*$";
		try {
			Pattern p = Pattern.compile(LOGIN_PATTERN);
			Matcher m = p.matcher(s);
			result = m.matches();
		} catch (RuntimeException npe) {
			// nothing to do!
		}		
		return result;
	}
		// Invalid chars
		protected boolean isValidCharsEmail(CharSequence s){
			boolean result = false;
			final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			try {
			    Pattern p = Pattern.compile(EMAIL_PATTERN);
			    Matcher m = p.matcher(s);
			    result = m.matches();	    	
			} catch (RuntimeException npe) {
				// Nothing to do, no match available
			}		

			return result;
		}
	    
 	/**
 	 * Checks in a fixed order: null gives TOO_SHORT, a detached fragment gives UNKNOWN, then a
 	 * length under the minimum, then bad characters; only a login that passes all of these is sent
 	 * for a uniqueness check. If a request is already pending, the overflow flag is set first,
 	 * even when a later branch rejects the text locally, so the reply still triggers a recheck of
 	 * the latest text.
 	 */
 	protected void lookingup(CharSequence s){
		if(mLookingUp){
			// A pending reply must not overwrite this newer result, so recheck once it arrives
			mOverflowRequest = true;
		}
		if(s==null){
			mLoginError = LoginError.TOO_SHORT;
			updateLoginErrorString(null);
		}
		else if(getActivity() == null){
			mLoginError = LoginError.UNKNOWN;
			updateLoginErrorString(null);
		}
		else if(s.length() < Const.MIN_LENGTH_BEFORE_LOGIN_CHECK){
			mLoginError = LoginError.TOO_SHORT;
			updateLoginErrorString(null);
		}
		else if (!isValidCharsLogin(s)){
			mLoginError = LoginError.INVALID;
			updateLoginErrorString(null);
		}
		else if(mLookingUp){
			// Restart once the previous is done
			// Note: only one overflow is allowed
			mOverflowRequest = true;
		}
		else{				
			// The token lets the server recognise the user's own current login.
			checkUniqueLogin(mShadowUser.getToken(), s.toString());
		}
	}

 	
	/**
	 * Open the intent to select or create an image
	 */
	private void openImageIntent() {
		// The picker writes a fixed file name under the avatar folder, so each new avatar replaces
		// the previous file. If storage access is missing, that permission is requested.
		// Otherwise, if camera access is missing, a rationale toast is shown and the camera
		// permission is requested. onGranted calls back into this method, so the two permissions
		// are requested one after the other.
		mPickOrCaptureImage = new PickOrCaptureImage(this){
			@Override
			public String getGeneratedFilename() {
				return "triptrackavatar.jpg";
			}
			@Override
			public String getRootPath() {
				return Const.APP_LOCAL_STORAGE_FOLDER + Const.AVATAR_LOCAL_STORAGE_FOLDER;
			}  			
		};
		if (mPickOrCaptureImage.can() == false){
			TriptrackActivity tta = (TriptrackActivity)getActivity();
			tta.doMultiplePermissionCheck(this, true, "android.permission.WRITE_EXTERNAL_STORAGE");
		}
		else if (mPickOrCaptureImage.canCamera() == false){
			Toast.makeText(getActivity(), R.string.permission_rational_camera, Toast.LENGTH_SHORT).show();
			TriptrackActivity tta = (TriptrackActivity)getActivity();
			tta.doMultiplePermissionCheck(this, true, "android.permission.CAMERA");	    						
		}
	}
	
	/**
	 * The picker decodes the result. A non-null bitmap is shown, stored in the working copy with
	 * an avatar URL of the form token + ".jpg", counted as a form change, and enables rotation. A
	 * null bitmap leaves the form untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(mPickOrCaptureImage == null){
			return;
		}
		Bitmap bitmap = mPickOrCaptureImage.onActivityResult(this, requestCode, resultCode, data);
		if(bitmap != null){
			mImgView.setImageBitmap(bitmap);
			mSetFormChange++;
			mShadowUser.setBitmap(bitmap);
			mShadowUser.setAvatarUrl(mShadowUser.getToken() + ".jpg");
			mRotateRight.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
	 * row, and returns null when the query returns no cursor.
	 */
	@SuppressWarnings("unused")
	public String getPath(Uri uri, ContentResolver cr) {
		String result = null;
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
		if(cursor != null){
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			result = cursor.getString(columnIndex);
			cursor.close();    	
		}
		return result;
	}
	/**
	 * Decodes in two passes: first only the dimensions, then the pixels with a power-of-two sample
	 * size that brings both sides under 512. For example, 2000x1500 halves to 1000x750 and then to
	 * 500x375, giving a scale of 4. If the bounds cannot be read, the dimensions are negative, the
	 * loop is skipped, and the scale stays 1.
	 */
	@SuppressWarnings("unused")
	public Bitmap decodeFile(String path) {
		final int IMAGE_MAX_SIZE = 512;

		//decode image size (decode metadata only, not the whole image)
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		//find the correct scale value. It should be the power of 2
		int scale = 1;
		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		while(width_tmp >= IMAGE_MAX_SIZE || height_tmp >= IMAGE_MAX_SIZE) {
			height_tmp /= 2;
			width_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options2);
	}
	
    /**
     * The cast requires the hosting activity to implement UserAccountListener. The avatar shown
     * here comes from the application's user, not from the working copy. When a working copy
     * already exists, as with a retained instance, the login is checked again to restore its
     * validity message.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// The hosting activity handles the account requests
		mUserAccountListener = (UserAccountListener) getActivity();

	    if(mApp.getUser_2()!=null && mApp.getUser_2().isAvatarSet() && 
	    		mApp.getUser_2().getBitmap()!=null && mImgView != null){
	    	mImgView.setImageBitmap(mApp.getUser_2().getBitmap());
	    	showDeleteImage(true);
	    }
	    else{
			showDeleteImage(false);
	    }
	    if(mShadowUser!=null){
	    	lookingup(mShadowUser.getLogin());
	    }
    }
    
	/**
	 * Broadcasts the user-ready action so that registered receivers can react to updated user
	 * data.
	 */
	public void notifyUpdateUserData(){
		Intent intent = new Intent();
		intent.setAction("com.velrator.triptracker.USER_READY");
		getActivity().sendBroadcast(intent);			
	}
	/**
	 * Loads a merged account. Because the second if-block runs after the first, the visibility of
	 * the delete icon ends up following isAvatarSet. Filling the fields fires all three watchers,
	 * and the counter is then reset to NB_TEXT_FIELDS, so only edits made afterwards make
	 * hasDataChanged true.
	 */
	public void setMergedUser(ClientUser user){
		// Retrieve user data
		final String login = user.getLogin();
		final String pseudo = user.getPseudo();
		final String email = user.getEmail();

		EditText editText = (EditText)getView().findViewById(R.id.login_editor);
		final EditText pseudo_edit = (EditText)getView().findViewById(R.id.pseudo_editor);
		final EditText email_edit = (EditText)getView().findViewById(R.id.email_editor);

		// Working copy of the user
		mShadowUser = new ClientUser(user);

		if(user.getBitmap()!=null && mImgView != null){
			mImgView.setImageBitmap(user.getBitmap());
			showDeleteImage(true);
		}
		else{
			showDeleteImage(false);
		}
		if(user.isAvatarSet()){
			showDeleteImage(true);
			mRotateRight.setVisibility(View.VISIBLE);
		}
		else{
			showDeleteImage(false);
			mRotateRight.setVisibility(View.GONE);
		}
		if(user.isHasPassword() == false ){
			mChangePasswordButton.setVisibility(View.GONE);
			mSetPasswordButton.setVisibility(View.VISIBLE);
		}
		else{
			mChangePasswordButton.setVisibility(View.VISIBLE);
			mSetPasswordButton.setVisibility(View.GONE);					
		}    			
		ready(getView(), true);
		editText.setText(login);
		pseudo_edit.setText(pseudo);
		email_edit.setText(email);
		lookingup(login);
		mSetFormChange = NB_TEXT_FIELDS;
	}
	
	/**
	 * Values already typed into a field win over the user's stored values. For example, a login
	 * field holding "bob" keeps "bob" even if u's login is "alice". Unlike setMergedUser, the
	 * counter is not reset here.
	 */
	public void setUser(ClientUser u){

		EditText editText = (EditText)getView().findViewById(R.id.login_editor);
		final EditText pseudo_edit = (EditText)getView().findViewById(R.id.pseudo_editor);
		final EditText email_edit = (EditText)getView().findViewById(R.id.email_editor);

		// Retrieve user data, edited values first
		String login = null;
		String pseudo = null;
		String email = null;
		
		final Editable eLogin = editText.getText();
		if(eLogin != null && eLogin.length() > 0){
			login = eLogin.toString();
		}
		else{
			login = u.getLogin();
		}
		
		final Editable ePseudo = pseudo_edit.getText();
		if(ePseudo != null && ePseudo.length() > 0){
			pseudo = ePseudo.toString();
		}
		else{
			pseudo = u.getPseudo();
		}
		
		final Editable eEmail = email_edit.getText();
		if(eEmail != null && eEmail.length() > 0){
			email = eEmail.toString();
		}
		else{
			email = u.getEmail();
		}
		
		// Without an email, use the login if it is a valid email
		if(email == null || email.length()==0){
			if(isValidCharsEmail(login)){
				email = login;
			}
		}


		// Working copy of the user
		mShadowUser = new ClientUser(u);
		if(login!=null){
			mShadowUser.setLogin(login);
		}
		if(pseudo!=null){
			mShadowUser.setPseudo(pseudo);
		}
		if(email!=null){
			mShadowUser.setEmail(email);
		}
		
		if(u.getAvatarUrl() == null || u.getAvatarUrl().contains("unknownuser.jpg") || u.getBitmap()==null || mImgView == null){
			showDeleteImage(false);
		}
		else{
			mImgView.setImageBitmap(u.getBitmap());
			showDeleteImage(true);
		}
		if(u.isAvatarSet()){
			showDeleteImage(true);
			mRotateRight.setVisibility(View.VISIBLE);
		}
		else{
			showDeleteImage(false);
			mRotateRight.setVisibility(View.GONE);
		}
		if(u.isHasPassword() == false ){
			mChangePasswordButton.setVisibility(View.GONE);
			mSetPasswordButton.setVisibility(View.VISIBLE);
		}
		else{
			mChangePasswordButton.setVisibility(View.VISIBLE);
			mSetPasswordButton.setVisibility(View.GONE);					
		}    			
		ready(getView(), true);
		editText.setText(login);
		pseudo_edit.setText(pseudo);
		email_edit.setText(email);
		lookingup(login);
	}
	/**
	 * Toggles between the loading spinner and the form; the two are never visible together.
	 */
	private void ready(final View root, final boolean isReady){
		final ProgressBar progress = (ProgressBar)root.findViewById(R.id.loading_account);
		final LinearLayout lay = (LinearLayout)root.findViewById(R.id.account_data_layout);
		if(isReady){
			progress.setVisibility(View.GONE);
			lay.setVisibility(View.VISIBLE);
		}
		else{
			progress.setVisibility(View.VISIBLE);
			lay.setVisibility(View.GONE);					
		}
	}
	@SuppressLint("DefaultLocale")
	public ClientUser getUser(){
		EditText editText;
		editText = (EditText)getView().findViewById(R.id.login_editor);
		if(editText!=null){
			mShadowUser.setLogin(editText.getText().toString().toLowerCase().trim());
		}
		editText = (EditText)getView().findViewById(R.id.pseudo_editor);
		if(editText!=null){
			mShadowUser.setPseudo(editText.getText().toString().trim());
		}
		editText = (EditText)getView().findViewById(R.id.email_editor);
		if(editText!=null){
			mShadowUser.setEmail(editText.getText().toString().trim());
		}
		return mShadowUser;
	}
	
	/**
	 * Lowercases and trims the login in the same way getUser does, so the value checked is the
	 * value that would be saved.
	 */
	@SuppressLint("DefaultLocale")
	private void checkUniqueLogin(String userToken, String login){
		if(mUserAccountListener != null){
			mLookingUp = true;
			final ProgressBar progress = (ProgressBar)getView().findViewById(R.id.lookingup_unique_login);
			progress.setVisibility(View.VISIBLE);
			mUserAccountListener.checkUniqueLogin(userToken, login.toLowerCase().trim());
		}
	}
	/**
	 * Clears the pending flag before running any deferred recheck, so that the recheck can send a
	 * new request.
	 */
	public void checkUniqueLoginResponse(Boolean available, String login){
		final ProgressBar progress = (ProgressBar)getView().findViewById(R.id.lookingup_unique_login);
		progress.setVisibility(View.INVISIBLE);
		mLookingUp = false;
		if(available){
			mLoginError = LoginError.NO_ERROR;
		}
		else{
			mLoginError = LoginError.DUPLICATED;
		}
		updateLoginErrorString(login);
		if(mOverflowRequest){
			mOverflowRequest = false;
			lookingup(mLoginEdit.getText().toString());
		}
    }
	/**
	 * The login argument fills in the available and taken messages; TOO_SHORT shows the minimum
	 * length instead.
	 */
	public void updateLoginErrorString(String login){
		final TextView validityTextView = (TextView)getView().findViewById(R.id.login_validity);
		validityTextView.setVisibility(View.VISIBLE);
		switch(mLoginError){
		case NO_ERROR:
			validityTextView.setText(getString(R.string.triptrack_account_login_available,login));
			break;
		case DUPLICATED:
			validityTextView.setText(getString(R.string.triptrack_account_login_not_available,login));
			break;
		case TOO_SHORT:
			validityTextView.setText(getString(R.string.triptrack_account_login_too_short,Const.MIN_LENGTH_BEFORE_LOGIN_CHECK));
			break;
		case UNKNOWN:
			validityTextView.setText(getString(R.string.triptrack_account_login_not_available));
		case INVALID:
			validityTextView.setText(getString(R.string.triptrack_account_login_not_valid));
			break;    		
		}
	}
	/**
	 * NO_ERROR hides the message entirely; INVALID shows the invalid-email text.
	 */
	public void updateEmailErrorString(String email){
		final TextView validityTextView = (TextView)getView().findViewById(R.id.email_validity);
		validityTextView.setVisibility(View.VISIBLE);
		switch(mEmailError){
		case NO_ERROR:
			validityTextView.setVisibility(View.GONE);
			break;
		case UNKNOWN:
			validityTextView.setText(getString(R.string.triptrack_account_login_not_available));
		case INVALID:
			validityTextView.setText(getString(R.string.triptrack_account_email_not_valid));
			break;    		
		}
	}
	
	/**
	 * Returns a new bitmap rotated by the given angle, with filtering enabled; if any exception
	 * occurs, the source is returned unchanged.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle)
	{
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);    			
		} catch (Exception e) {
			// Nothing to do
		}
		return source;
	}

	// Count form change
	private int mSetFormChange = 0;
	/**
	 * True only after more edits than the initial programmatic fills, for example a count of 4 or
	 * more after setMergedUser.
	 */
	public boolean hasDataChanged(){
		return mSetFormChange > NB_TEXT_FIELDS;
	}
	private ImageView mRotateRight;
	private ImageView mDeleteAvatarImage;
	/**
	 * Starts as UNKNOWN, so checkAndSave refuses to save until a lookup has confirmed the login.
	 */
	private LoginError mLoginError = LoginError.UNKNOWN;
	private EmailError mEmailError = EmailError.UNKNOWN;
	private enum LoginError{
		NO_ERROR,
		TOO_SHORT,
		DUPLICATED,
		INVALID,
		UNKNOWN
	}
	private enum EmailError{
		NO_ERROR,
		INVALID,
		UNKNOWN
	}	private EditText mLoginEdit;
	private EditText mPseudoEdit;
	private EditText mEmailEdit;
	/**
	 * Validates in order, stopping at the first failure: login state (toasting the login message
	 * as displayed), then a non-empty invalid email, then an empty pseudo, which the activity
	 * handles. Only when both errors are NO_ERROR and the listener exists is the user sent.
	 * Because mEmailError starts as UNKNOWN, the email watcher must have fired at least once
	 * before a save can go through.
	 */
	public void checkAndSave(){
		
		final String emailcontent = mEmailEdit.getText().toString().trim();
    	if(mLoginError.equals(LoginError.NO_ERROR) == false){
    		TextView tvLogin = (TextView)getView().findViewById(R.id.login_validity);
			Toast.makeText(getActivity(), tvLogin.getText(), Toast.LENGTH_SHORT).show();
    	}
		else if(emailcontent != null && emailcontent.length()>0 && isValidCharsEmail(emailcontent) == false){
			TextView tvEmail = (TextView)getView().findViewById(R.id.email_validity);
			Toast.makeText(getActivity(), tvEmail.getText(), Toast.LENGTH_SHORT).show();
		}
		else{	
			EditText pseudoEditText = (EditText)getView().findViewById(R.id.pseudo_editor);			
			final String pseudo = pseudoEditText.getEditableText().toString().trim();
			if(pseudo == null || pseudo.length() == 0 ){
				TriptrackActivity pa = (TriptrackActivity)getActivity();
				pa.pseudoRequired();
			}
			else{
				if(mUserAccountListener != null){
					if(mLoginError.equals(LoginError.NO_ERROR) && mEmailError.equals(EmailError.NO_ERROR)){
						mUserAccountListener.updateUserRequest(getUser());
					}
				}
			}
		}
	}
	/**
	 * Does nothing once the view is gone. INVISIBLE is used rather than GONE, so the icon keeps
	 * its layout space.
	 */
	private void showDeleteImage(final boolean show){
		if(getView()!=null){
			if(show){
				mDeleteAvatarImage.setVisibility(View.VISIBLE);		
			}
			else{
				mDeleteAvatarImage.setVisibility(View.INVISIBLE);
			}
		}				
	}
	
	/**
	 * Each tap on rotate turns the working copy's bitmap 90 degrees clockwise and counts as one
	 * form change.
	 */
	@Override
	public void onClick(View v) {
		int id=v.getId(); 
		if(id == R.id.deleteAvatarIcon){
			// Asks for a yes/no confirmation tagged REMOVE_AVATAR instead of deleting the avatar
			// straight away.
			SimpleDialog.doOpenSimpleDialog(getActivity(), DialogAction.REMOVE_AVATAR, 
					R.string.triptrack_account_remove_picture, 
					R.string.triptrack_account_remove_picture_msg, 
					R.string.triptrack_yes, 
					R.string.triptrack_no);
		} 
		else if (id == R.id.setpassword_button){	
			CustomPasswordSetDialog.doOpenSetPasswordDialog(getActivity());
		} 
		else if (id == R.id.changepassword_button){
			CustomPasswordChangeDialog.doOpenChangePasswordDialog(getActivity());
		} 
		else if (id == R.id.account_image){
			openImageIntent(); 
		} 
		else if (id == R.id.rotaterightbutton){
			final Bitmap rotated = RotateBitmap(mShadowUser.getBitmap(), 90.0f);
			mShadowUser.setBitmap(rotated);
			mImgView.setImageBitmap(rotated);
			mSetFormChange ++;
		}
	}


	/**
	 * Either grant reruns openImageIntent, which rechecks both permissions and asks for whichever
	 * one is still missing.
	 */
	@Override
	public void onGranted(String strPermission, int code) {
		if(strPermission.equals("android.permission.WRITE_EXTERNAL_STORAGE")){
			openImageIntent();
		}
		else if(strPermission.equals("android.permission.CAMERA")){
			openImageIntent();
		}
	}
	/**
	 * A denial is ignored, and the image is simply not picked.
	 */
	@Override
	public void onDenied(String strPermission, int code) {
	}
}
