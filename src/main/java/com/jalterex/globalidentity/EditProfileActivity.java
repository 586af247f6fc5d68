package com.jalterex.globalidentity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.jalterex.globalidentity.adapter.EditProfileListAdapter;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Edits the signed user's profile: fields, country, emails, contact numbers, social networks,
 * location (through EditMapActivity) and picture; Save sends it all with EditProfile.
 * Registered with the application while open, so EditProfileListAdapter can call refreshLists.
 */
public class EditProfileActivity extends Activity implements View.OnClickListener {

	JalteRexApplication app;
	ImageView imgUser;
	EditText txtFullName, txtCity, txtPOBox, txtZipCode, txtDescription, txtWebsite;
	Spinner countrySpinner;
	ListView lstEmails, lstContacts, lstSocial;
	List<Model.Country> countries;
	List<Object> emails = new ArrayList<Object>(), contacts = new ArrayList<Object>(), socials = new ArrayList<Object>();
	int userId;
	String latitude, longitude;
	/**
	 * Set only when a new picture was picked; sent as Base64 with its file extension.
	 */
	String profileImage, pictureExtension;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_edit_profile);

		//  Setup action bar for navigation
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da4336")));
		setTitle(getString(R.string.editProfile));

		//  This is code to override the action bar title click handler so it behaves the same as the back button
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View title = findViewById(abTitleId);
		if (title != null) title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditProfileActivity.this.finish();
			}
		});

		app = JalteRexApplication.getInstance();
		app.setEditProfileActivity(this);

		imgUser = (ImageView) findViewById(R.id.imgUser);
		txtFullName = (EditText) findViewById(R.id.txtFullName);
		txtCity = (EditText) findViewById(R.id.txtCity);
		txtPOBox = (EditText) findViewById(R.id.txtPOBox);
		txtZipCode = (EditText) findViewById(R.id.txtZipCode);
		txtDescription = (EditText) findViewById(R.id.txtDescription);
		txtWebsite = (EditText) findViewById(R.id.txtWebsite);
		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		lstEmails = (ListView) findViewById(R.id.lstEmails);
		lstContacts = (ListView) findViewById(R.id.lstContacts);
		lstSocial = (ListView) findViewById(R.id.lstSocial);

		int[] clickable = { R.id.imgUser, R.id.btnAddEmail, R.id.btnAddContactNumber, R.id.btnAddSocial, R.id.btnLocation, R.id.btnSave };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}

		countries = app.getDbHelper().getAllCountries();
		countrySpinner.setAdapter(new CountryAdapter());

		loadProfile();
	}

	@Override
	protected void onDestroy() {
		app.setEditProfileActivity(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadProfile() {
		if (!app.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			final CustomProgressBar pInnerDialog = app.getPDialog(this);
			pInnerDialog.show();

			String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			app.getClient().GetMyProfile3(authToken, new Callback<Model.UserProfileResponse3>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					if (error.getResponse() != null && error.getResponse().getStatus() == 403 && app.refreshToken()) {
						loadProfile();
					} else {
						Toast.makeText(EditProfileActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.UserProfileResponse3 details, Response response) {
					pInnerDialog.dismiss();
					if (details.ErrorOccurred) {
						showMessage(getString(R.string.Error), details.ErrorMessage, false);
					} else {
						showProfile(details.UserInfo3);
					}
				}
			});
		}
	}

	private void showProfile(Model.UserInfo3 info) {
		userId = info.UserId;
		txtFullName.setText(info.FullName);
		txtCity.setText(info.City);
		txtPOBox.setText(info.POBox);
		txtZipCode.setText(info.ZipCode);
		txtDescription.setText(info.Description);
		txtWebsite.setText(info.Website1);
		latitude = info.Latitude;
		longitude = info.Longitude;
		if (info.CountryCode == null || info.CountryCode.length() == 0) {
			// No country yet: a blank first row keeps it empty until the user picks one.
			Model.Country none = new Model.Country();
			none.CountryCode = none.CountryName = "";
			((CountryAdapter) countrySpinner.getAdapter()).insert(none, 0);
		}
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).CountryCode.equalsIgnoreCase(info.CountryCode)) {
				countrySpinner.setSelection(i);
			}
		}
		emails.clear();
		contacts.clear();
		socials.clear();
		if (info.Emails != null)
			emails.addAll(info.Emails);
		if (info.ContactNumbers != null)
			contacts.addAll(info.ContactNumbers);
		if (info.SocialNetworks != null)
			socials.addAll(info.SocialNetworks);
		refreshLists();

		if (info.ProfileImageUrl != null && info.ProfileImageUrl.length() > 0) {
			app.getImageLoader().get(info.ProfileImageUrl, ImageLoader.getImageListener(imgUser, R.drawable.avatar_placeholder, R.drawable.avatar_placeholder));
		}
	}

	/**
	 * Rebinds the three lists, e.g. after EditProfileListAdapter deleted a row.
	 */
	public void refreshLists() {
		bindList(lstEmails, emails);
		bindList(lstContacts, contacts);
		bindList(lstSocial, socials);
	}

	/**
	 * The lists sit in a ScrollView, so each one is made as tall as all its rows.
	 */
	private void bindList(ListView list, List<Object> items) {
		list.setAdapter(new EditProfileListAdapter(this, R.layout.edit_list_item, items));
		int height = 0;
		for (int i = 0; i < items.size(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height += row.getMeasuredHeight() + list.getDividerHeight();
		}
		list.getLayoutParams().height = height;
		list.requestLayout();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgUser:
			selectImage();
			break;
		case R.id.btnAddEmail:
			addItem(emails, R.string.AddNewEmail, new String[] { "Personal", "Work", "Other" },
					new int[] { MyConstants.EmailTypePersonal, MyConstants.EmailTypeWork, MyConstants.EmailTypeOther });
			break;
		case R.id.btnAddContactNumber:
			addItem(contacts, R.string.AddNewContact, new String[] { "Mobile", "Work", "Home", "Other" },
					new int[] { MyConstants.ContactTypeMobile, MyConstants.ContactTypeWork, MyConstants.ContactTypeHome, MyConstants.ContactTypeOther });
			break;
		case R.id.btnAddSocial:
			addItem(socials, R.string.AddNewSocial, new String[] { MyConstants.Twitter, MyConstants.Facebook, MyConstants.LinkedIn,
					MyConstants.GooglePlus, MyConstants.Instagram, MyConstants.PinInterest, MyConstants.Tumblr, MyConstants.VK,
					MyConstants.Youtube, MyConstants.Flickr, MyConstants.Vine, MyConstants.Meetup, MyConstants.Tagged,
					MyConstants.Askfm, MyConstants.MeetMe, MyConstants.Classmates, MyConstants.Snapchat, MyConstants.Path },
					new int[] { MyConstants.SocialTypeTwitter, MyConstants.SocialTypeFacebook, MyConstants.SocialTypeLinkedIn,
					MyConstants.SocialTypeGooglePlus, MyConstants.SocialTypeInstagram, MyConstants.SocialTypePinInterest,
					MyConstants.SocialTypeTumblr, MyConstants.SocialTypeVK, MyConstants.SocialTypeYoutube, MyConstants.SocialTypeFlickr,
					MyConstants.SocialTypeVine, MyConstants.SocialTypeMeetup, MyConstants.SocialTypeTagged, MyConstants.SocialTypeAskfm,
					MyConstants.SocialTypeMeetMe, MyConstants.SocialTypeClassmates, MyConstants.SocialTypeSnapchat, MyConstants.SocialTypePath });
			break;
		case R.id.btnLocation:
			Intent intent = new Intent(this, EditMapActivity.class);
			intent.putExtra(MyConstants.Latitude, latitude);
			intent.putExtra(MyConstants.Longitude, longitude);
			intent.putExtra(MyConstants.CountryCode, selectedCountryCode());
			startActivityForResult(intent, MyConstants.CHANGE_LOCATION);
			break;
		case R.id.btnSave:
			if (txtFullName.getText().toString().trim().length() == 0) {
				showMessage(getString(R.string.Error), getString(R.string.firstAndLastNameIsMandatory), false);
			} else {
				saveProfile();
			}
			break;
		}
	}

	/**
	 * Asks for a type and a value, then adds the entry to the given list; an empty value adds
	 * nothing.
	 */
	private void addItem(final List<Object> items, int title, String[] typeNames, final int[] typeIds) {
		View view = getLayoutInflater().inflate(R.layout.profile_type_dialog, null);
		((TextView) view.findViewById(R.id.lblTitle)).setText(getString(title));
		final Spinner typeSpinner = (Spinner) view.findViewById(R.id.typeSpinner);
		typeSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.edit_profile_spinner_item, typeNames));
		final EditText txtItem = (EditText) view.findViewById(R.id.txtItem);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String value = txtItem.getText().toString().trim();
				int type = typeIds[typeSpinner.getSelectedItemPosition()];
				dialog.dismiss();
				if (value.length() == 0)
					return;
				if (items == emails) {
					Model.Email email = new Model.Email();
					email.EmailId = value;
					email.EmailTypeId = type;
					items.add(email);
				} else if (items == contacts) {
					Model.ContactNumber contact = new Model.ContactNumber();
					contact.Number = value;
					contact.ContactNumberTypeId = type;
					items.add(contact);
				} else {
					Model.SocialNetwork social = new Model.SocialNetwork();
					social.Value = value;
					social.SocialNetworkTypeId = type;
					items.add(social);
				}
				refreshLists();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void selectImage() {
		final CharSequence[] items = { getString(R.string.takePictureFromCamera), getString(R.string.takeFromGallery), getString(R.string.cancel) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ImagePickerTitle)).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, MyConstants.REQUEST_CAMERA);
				} else if (item == 1) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, MyConstants.SELECT_FILE);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == MyConstants.CHANGE_LOCATION) {
			// Coordinates come back only when the position was changed; a clear alone empties it.
			if (data.hasExtra(MyConstants.Latitude)) {
				latitude = String.valueOf(data.getDoubleExtra(MyConstants.Latitude, 0));
				longitude = String.valueOf(data.getDoubleExtra(MyConstants.Longitude, 0));
			} else if (data.getBooleanExtra(MyConstants.LocationCleared, false)) {
				latitude = "";
				longitude = "";
			}
		} else if (requestCode == MyConstants.SELECT_FILE || requestCode == MyConstants.REQUEST_CAMERA) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Uri uri = data.getData();
				if (uri != null) {
					InputStream in = getContentResolver().openInputStream(uri);
					byte[] buffer = new byte[4096];
					int length;
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					in.close();
					String type = getContentResolver().getType(uri);
					pictureExtension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
					if (pictureExtension == null)
						pictureExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
				} else {
					// A camera that saved no file hands back only a thumbnail.
					((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
					pictureExtension = "jpg";
				}
				byte[] bytes = out.toByteArray();
				profileImage = Base64.encodeToString(bytes, Base64.NO_WRAP);
				imgUser.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
			} catch (IOException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	private String selectedCountryCode() {
		int position = countrySpinner.getSelectedItemPosition();
		return position >= 0 && position < countries.size() ? countries.get(position).CountryCode : null;
	}

	/**
	 * Reads the fields on each call, so a retry after a token refresh sends them as they are now.
	 */
	private void saveProfile() {
		if (!app.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			final CustomProgressBar pInnerDialog = app.getPDialog(this);
			pInnerDialog.show();

			Model.UserInfo3 info = new Model.UserInfo3();
			info.UserId = userId;
			info.FullName = txtFullName.getText().toString().trim();
			info.CountryCode = selectedCountryCode();
			info.City = txtCity.getText().toString();
			info.POBox = txtPOBox.getText().toString();
			info.ZipCode = txtZipCode.getText().toString();
			info.Description = txtDescription.getText().toString();
			info.Website1 = txtWebsite.getText().toString();
			info.Latitude = latitude;
			info.Longitude = longitude;
			info.ProfileImage = profileImage;
			info.PictureExtension = pictureExtension;
			info.Emails = new ArrayList<Model.Email>();
			for (Object email : emails)
				info.Emails.add((Model.Email) email);
			info.ContactNumbers = new ArrayList<Model.ContactNumber>();
			for (Object contact : contacts)
				info.ContactNumbers.add((Model.ContactNumber) contact);
			info.SocialNetworks = new ArrayList<Model.SocialNetwork>();
			for (Object social : socials)
				info.SocialNetworks.add((Model.SocialNetwork) social);

			String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			app.getClient().EditProfile(authToken, info, new Callback<Model.GeneralResponse>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					if (error.getResponse() != null && error.getResponse().getStatus() == 403 && app.refreshToken()) {
						saveProfile();
					} else {
						Toast.makeText(EditProfileActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.GeneralResponse result, Response response) {
					pInnerDialog.dismiss();
					if (result.ErrorOccurred) {
						showMessage(getString(R.string.Error), result.ErrorMessage, false);
					} else {
						if (app.getUserViewFragment() != null)
							app.getUserViewFragment().loadUserInfoFromServer(false);
						showMessage(getString(R.string.success), getString(R.string.profileUpdatedSuccessfully), true);
					}
				}
			});
		}
	}

	/**
	 * Shows a message the user must acknowledge; after a successful save OK closes the screen with
	 * RESULT_OK.
	 */
	private void showMessage(String title, String message, final boolean saved) {
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
		customBuilder.setTitle(title).setMessage(message).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (saved) {
					setResult(RESULT_OK);
					EditProfileActivity.this.finish();
				}
			}
		});
		AlertDialog dial = customBuilder.create();
		dial.setCancelable(false);
		dial.show();
	}

	/**
	 * Country rows: flag (drawable named after the lower-case code) and name.
	 */
	private class CountryAdapter extends ArrayAdapter<Model.Country> {
		CountryAdapter() {
			super(EditProfileActivity.this, R.layout.country_spinner_item, countries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.country_spinner_item, parent, false);
			Model.Country country = countries.get(position);
			int resID = getResources().getIdentifier(country.CountryCode.toLowerCase(Locale.US), "drawable", getPackageName());
			((ImageView) convertView.findViewById(R.id.imgCountry)).setImageResource(resID);
			((TextView) convertView.findViewById(R.id.txtCountry)).setText(country.CountryName);
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}
	}
}
