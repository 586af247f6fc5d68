/*
 * Shows the signed user's profile, either at once from the user the application already holds or
 * by fetching it with the stored token. A successful fetch stores the user in the application and
 * in AppPreferences before drawing it, so other screens read the same data. showUserInfo fills the
 * header, a combined country and city line, optional rows that hide when empty, and the expanded
 * contact groups built by addGroup, which SearchUserViewActivity also uses. loadUserInfoFromServer
 * is public, so it can be called from outside with or without a progress dialog.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterex.globalidentity.adapter.MyExpandableListAdapter;
import com.jalterex.globalidentity.util.AppPreferences;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;
import com.jalterex.globalidentity.util.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The logged-in user's own profile, from GetMyProfile3, with the contact numbers, emails and
 * social networks as groups. It registers itself with the application so other screens can
 * reload it.
 */
public class UserViewFragment extends Fragment {

	/**
	 * Kept from onAttach and used as the context for dialogs, toasts and resources, including
	 * inside server callbacks.
	 */
	Activity mActivity;
	JalteRexApplication app;
	View root_view;
	ExpandableListView multiList;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root_view = inflater.inflate(R.layout.fragment_user_view, container, false);
		app = JalteRexApplication.getInstance();
		// Registered each time the view is created, so the application's getter returns the latest
		// instance.
		app.setUserViewFragment(this);
		multiList = (ExpandableListView) root_view.findViewById(R.id.multi_list);

		root_view.findViewById(R.id.layFavoriteCount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, WhoFavoritedMeActivity.class));
			}
		});

		// Right after log-in the user is already held by the application; otherwise it is
		// fetched.
		if (getArguments() != null && getArguments().getBoolean(MyConstants.HasUserInfo) && app.getCurrentUserInfo() != null) {
			showUserInfo(app.getCurrentUserInfo());
		} else {
			loadUserInfoFromServer(true);
		}
		return root_view;
	}

	public void loadUserInfoFromServer(final boolean showProgress) {
		// Without a connection a toast is shown and nothing is loaded.
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(mActivity, mActivity.getString(R.string.noInternet), Toast.LENGTH_LONG).show();
			return;
		}
		// The dialog is created whatever showProgress is, so both callbacks can dismiss it without
		// checking the flag.
		final CustomProgressBar pInnerDialog = app.getPDialog(mActivity);
		if (showProgress) {
			pInnerDialog.show();
		}
		String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
		app.getClient().GetMyProfile3(authToken, new Callback<Model.UserProfileResponse3>() {
			@Override
			public void failure(RetrofitError error) {
				pInnerDialog.dismiss();
				// On 403 the token is refreshed and the load repeats with the same showProgress; a
				// failed refresh or any other failure ends in a toast.
				if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
					if (app.refreshToken()) {
						loadUserInfoFromServer(showProgress);
					} else {
						Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void success(Model.UserProfileResponse3 details, Response response) {
				pInnerDialog.dismiss();
				if (details.ErrorOccurred) {
					AlertDialog.Builder customBuilder = new AlertDialog.Builder(mActivity);
					customBuilder.setTitle(mActivity.getString(R.string.Error)).setMessage(details.ErrorMessage)
							.setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog dial = customBuilder.create();
					dial.setCancelable(false);
					dial.show();
				} else {
					// Stored in the application and in the preferences before drawing, so both
					// hold the freshly loaded user.
					app.setCurrentUserInfo(details.UserInfo3);
					AppPreferences.setSignedUser(mActivity, details.UserInfo3);
					showUserInfo(details.UserInfo3);
				}
			}
		});
	}

	private void showUserInfo(Model.UserInfo3 userInfo) {
		RoundedCornerNetworkImageView thumbNail = (RoundedCornerNetworkImageView) root_view.findViewById(R.id.imgUser);
		if (userInfo.ProfileImageUrl != null && userInfo.ProfileImageUrl.length() > 0) {
			thumbNail.setImageUrl(userInfo.ProfileImageUrl, app.getImageLoader());
		} else {
			thumbNail.setImageResource(R.drawable.avatar_placeholder);
		}
		((TextView) root_view.findViewById(R.id.txtName)).setText(userInfo.FullName);
		((TextView) root_view.findViewById(R.id.txtCode)).setText(userInfo.Code);
		root_view.findViewById(R.id.imgVerified).setVisibility(userInfo.IsUserVerified ? View.VISIBLE : View.GONE);

		// Flag and country name for a two-letter code, followed by the city.
		ImageView imgCountry = (ImageView) root_view.findViewById(R.id.imgCountry);
		// Builds the place line: a country name and a city give "name, city", a valid code alone
		// gives the name, a city alone gives the city, and neither leaves it empty.
		String place = "";
		if (userInfo.CountryCode != null && userInfo.CountryCode.length() == 2) {
			int resID = mActivity.getResources().getIdentifier(userInfo.CountryCode.toLowerCase(Locale.US), "drawable", mActivity.getPackageName());
			if (resID > 0) {
				imgCountry.setImageResource(resID);
			}
			imgCountry.setVisibility(View.VISIBLE);
			place = app.getDbHelper().getCountryNameForCode(userInfo.CountryCode);
		} else {
			// Unlike SearchUserViewActivity, only the flag is hidden here and not the whole row,
			// so the city still shows without a country.
			imgCountry.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(userInfo.City)) {
			place = place.length() > 0 ? place + ", " + userInfo.City : userInfo.City;
		}
		((TextView) root_view.findViewById(R.id.txtCountry)).setText(place);

		((TextView) root_view.findViewById(R.id.txtDescription)).setText(userInfo.Description);
		// Two sites are joined on two lines and one site shows alone; with neither, the value
		// stays null or empty, so showRow hides the row.
		String website = TextUtils.isEmpty(userInfo.Website2) ? userInfo.Website1
				: TextUtils.isEmpty(userInfo.Website1) ? userInfo.Website2 : userInfo.Website1 + "\n" + userInfo.Website2;
		showRow(R.id.layWebsite, R.id.txtWebsite, website);
		showRow(R.id.layPoBox, R.id.txtPOBox, userInfo.POBox);
		showRow(R.id.layZipCode, R.id.txtZipCode, userInfo.ZipCode);
		((TextView) root_view.findViewById(R.id.txtFavoriteCount)).setText(String.valueOf(userInfo.NoOfUsersFavorited));

		List<String> groups = new ArrayList<String>();
		// LinkedHashMap keeps the groups in insertion order: contact numbers, emails, then social
		// networks.
		Map<String, List<Object>> dataCollections = new LinkedHashMap<String, List<Object>>();
		addGroup(groups, dataCollections, mActivity.getString(R.string.contactNumbers), userInfo.ContactNumbers);
		addGroup(groups, dataCollections, mActivity.getString(R.string.emails), userInfo.Emails);
		addGroup(groups, dataCollections, mActivity.getString(R.string.socials), userInfo.SocialNetworks);
		multiList.setAdapter(new MyExpandableListAdapter(mActivity, groups, dataCollections));
		// Every group is opened by index after the adapter is set, since expandGroup works on the
		// adapter's groups.
		for (int i = 0; i < groups.size(); i++) {
			multiList.expandGroup(i);
		}
	}

	private void showRow(int layoutId, int textId, String text) {
		((TextView) root_view.findViewById(textId)).setText(text);
		// Null or empty text hides the enclosing layout, not just the text view.
		root_view.findViewById(layoutId).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	static void addGroup(List<String> groups, Map<String, List<Object>> dataCollections, String name, List<?> items) {
		// A null or empty list adds no group; otherwise the items are copied into a new list of
		// Object to fit the map's value type.
		if (items != null && items.size() > 0) {
			groups.add(name);
			dataCollections.put(name, new ArrayList<Object>(items));
		}
	}
}
