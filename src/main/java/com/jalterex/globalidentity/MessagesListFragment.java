/*
 * Shows the users the current user has exchanged messages with, using the auth token stored in
 * local settings. It registers itself on the application, so the push listener can call
 * LoadUserMessages(false) to reload quietly. Pull-to-refresh goes through a delayed post and a
 * Handler that reloads with the progress dialog. A positive FromUserId argument opens that chat at
 * once and loads the list in the background. A 403 reply triggers a token refresh and a retry.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalterex.globalidentity.adapter.MessagesListAdapter;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass that lists the users the current user
 * has exchanged messages with.
 */
public class MessagesListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

	JalteRexApplication app;
	Activity mActivity;
	ListView lstMessages;
	private SwipeRefreshLayout swipeView;
	/**
	 * Holds the most recently loaded list; the item click listener reads it by position, so it
	 * must be replaced together with the adapter.
	 */
	List<Model.UserMessageCount> messagesCount;
	int fromUserId;
	CustomProgressBar pInnerDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is kept for later use as the context for the progress dialog, toasts and
		// intents.
		mActivity = activity;
	}

	/**
	 * Reloads with the progress dialog and stops the spinner 500 ms later, whether or not the
	 * request has finished.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LoadUserMessages(true);
			swipeView.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeView.setRefreshing(false);
				}
			}, 500);
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root_view = inflater.inflate(R.layout.fragment_messages_list,
				container, false);
		// One progress dialog is created per view and reused by every load.
		pInnerDialog = JalteRexApplication.getInstance().getPDialog(mActivity);
		app = JalteRexApplication.getInstance();
		// Registering here lets the push service refresh this list while it is on screen.
		app.setMessagesListFragment(this);

		lstMessages = (ListView) root_view.findViewById(R.id.lstMessages);

		swipeView = (SwipeRefreshLayout) root_view
				.findViewById(R.id.swipe_view);
		swipeView.setOnRefreshListener(this);
		swipeView.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE,
				Color.RED, Color.CYAN);
		// A small trigger distance of 10 starts a refresh after a short pull.
		swipeView.setDistanceToTriggerSync(10);
		swipeView.setSize(SwipeRefreshLayout.DEFAULT);

		if (getArguments() != null) {
			fromUserId = getArguments().getInt("FromUserId");
			// Positive ids come from a notification or caller. The chat opens right away, and the
			// list loads 500 ms later without a dialog, so no progress UI sits over the chat
			// screen.
			if (fromUserId > 0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LoadUserMessages(false);
					}
				}, 500);

				Intent intent = new Intent(mActivity, MessageActivity.class);
				intent.putExtra("FromUserId", fromUserId);
				// Uses request code 999, the same code as item clicks.
				startActivityForResult(intent, 999);
			} else {
				LoadUserMessages(true);
			}
		} else {
			LoadUserMessages(true);
		}

		return root_view;
	}

	/**
	 * Pass false for background reloads. The flag is captured by both callbacks, so the dialog is
	 * only dismissed when it was shown.
	 */
	public void LoadUserMessages(boolean showProgressDialog) {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(mActivity, this.getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;
		} else {
			if (showProgressDialog) {
				pInnerDialog.show();
			}
			String authToken = JalteRexApplication.getInstance().getDbHelper()
					.getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication
					.getInstance()
					.getClient()
					.UsersListOfMessages(authToken,
							new Callback<Model.UsersListOfMessagesResponse>() {
								@Override
								public void failure(RetrofitError error) {
									if (showProgressDialog) {
										pInnerDialog.dismiss();
									}
									// A 403 is treated as an expired token. refreshToken() returns
									// a boolean, and when it succeeds the same load runs again
									// with the same flag, so each 403 whose refresh succeeds
									// starts another full request.
									if (error.getResponse() != null
											&& error.getResponse().getStatus() == 403) {
										// Call Refresh Token
										if (JalteRexApplication.getInstance()
												.refreshToken()) {
											LoadUserMessages(showProgressDialog);
										} else {
											Toast.makeText(
													mActivity,
													mActivity.getString(R.string.connectionError),
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(mActivity,
												mActivity.getString(R.string.connectionError),
												Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void success(
										Model.UsersListOfMessagesResponse details,
										Response response) {
									if (showProgressDialog) {
										pInnerDialog.dismiss();
									}
									// A null list leaves the current adapter and listener in
									// place, so the old rows stay visible.
									if (details.Messages != null) {
										messagesCount = details.Messages;

										// A new adapter is built on each success rather than the
										// old one being updated.
										MessagesListAdapter adapter = new MessagesListAdapter(
												mActivity, details.Messages);
										lstMessages.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										lstMessages.invalidateViews();

										lstMessages
												.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													@Override
													public void onItemClick(
															AdapterView<?> parent,
															View view,
															int position, long id) {
														// Position indexes messagesCount, which matches the
														// adapter because both were taken from the same
														// response.
														Model.UserMessageCount messageCount = messagesCount
																.get(position);
														if (messageCount != null) {
															Intent intent = new Intent(
																	mActivity,
																	MessageActivity.class);
															intent.putExtra(
																	"FromUserId",
																	messageCount.UserId);
															intent.putExtra(
																	"FromUserImageUrl",
																	messageCount.ProfileImageUrl);
															intent.putExtra(
																	"FromUserName",
																	messageCount.FullName);
															startActivityForResult(
																	intent, 999);
														}
													}
												});
									}
								}
							});
		}
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onRefresh() {
		// The spinner is turned on after a 500 ms delay, and the handler then runs the actual
		// reload.
		swipeView.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeView.setRefreshing(true);
				handler.sendEmptyMessage(0);
			}
		}, 500);
	}

}
