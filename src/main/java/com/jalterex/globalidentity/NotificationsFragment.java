/*
 * Lists the user's notifications from the server and opens one in NotificationViewActivity when
 * tapped. onCreateView registers the fragment with the application object, sets up
 * swipe-to-refresh and starts the first load with a progress dialog. LoadUserNotifications sends
 * the stored auth token, swaps in a fresh adapter and keeps the returned list in a field that the
 * item click handler reads by position. A pull-to-refresh goes from onRefresh through a Handler,
 * which reloads the list and hides the spinner on a timer.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

import com.jalterex.globalidentity.adapter.NotificationsAdapter;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Stored in onAttach, before onCreateView runs, and used as the context for toasts, dialogs
	 * and intents, including inside network callbacks.
	 */
	Activity mActivity;
	ListView notificationsList;
	List<Model.Notification> notifications;
	CustomProgressBar pInnerDialog;
	private SwipeRefreshLayout swipeView;
	JalteRexApplication app;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root_view = inflater.inflate(R.layout.fragment_notifications, container, false);
		app = JalteRexApplication.getInstance();
		// Registering lets other parts of the app reach this fragment through the application
		// object.
		app.setNotificationsFragment(this);
		notificationsList = (ListView) root_view.findViewById(R.id.lstNotifications);
		// One dialog is created per view and reused by every load that asks for a progress bar.
		pInnerDialog = JalteRexApplication.getInstance().getPDialog(mActivity);
		swipeView = (SwipeRefreshLayout) root_view.findViewById(R.id.swipe_view);		
		swipeView.setOnRefreshListener(this);		
		swipeView.setColorSchemeColors(Color.GRAY, Color.GREEN,
				Color.BLUE, Color.RED, Color.CYAN);
		// A pull of 10 pixels is enough to start a refresh.
		swipeView.setDistanceToTriggerSync(10);
		swipeView.setSize(SwipeRefreshLayout.DEFAULT);
		LoadUserNotifications(true);
		return root_view;
	}
	
	/**
	 * Public so the list can be reloaded from outside this fragment; showProgressBar decides
	 * whether the shared dialog is shown, and the callbacks dismiss it only when it was shown.
	 */
	public void LoadUserNotifications(final boolean showProgressBar) {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(mActivity, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			if (showProgressBar)
				pInnerDialog.show();
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication.getInstance().getClient().GetMyNotifications(authToken, new Callback<Model.GetMyNotificationsResponse>() {
				@Override
				public void failure(RetrofitError error) {
					if (showProgressBar)
						pInnerDialog.dismiss();
					if (error.getResponse() != null) {
						if (error.getResponse().getStatus() == 403) {
							if (JalteRexApplication.getInstance().refreshToken()) {
								// The retry keeps the caller's showProgressBar choice, so the
								// dialog is shown again only if it was shown before.
								LoadUserNotifications(showProgressBar);
							} else {
								Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.GetMyNotificationsResponse details, Response arg1) {
					if (showProgressBar)
						pInnerDialog.dismiss();
					// A null list leaves the previous adapter and list in place.
					if (details.Notifications!= null) {
						// Keep the list for item clicks
						notifications = details.Notifications;
						// A new adapter is built for each load instead of updating the old one.
						NotificationsAdapter notAdapter = new NotificationsAdapter(mActivity, details.Notifications);
						notificationsList.setAdapter(notAdapter);
						notAdapter.notifyDataSetChanged();
						notificationsList.invalidateViews();
						notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								Model.Notification notification = notifications.get(position);
								if(notification != null) {
									Intent intent = new Intent(mActivity, NotificationViewActivity.class);
									intent.putExtra("Notification", notification);
									// Request code 999; the detail screen returns RESULT_OK after
									// a successful approve, reject or delete.
									startActivityForResult(intent,999);
								}
							}
						});
					}
				}
			});
		}
	}

	

	/**
	 * Runs on the main thread, so the reload and the spinner update can touch the views directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadUserNotifications(true);
			swipeView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The spinner is cleared 500 ms after the reload starts, whether or not the
					// server has answered by then.
					swipeView.setRefreshing(false);
				}
			}, 500);
		}
	};

	@Override
	public void onRefresh() {
		// The spinner is set and the reload message sent after a 500 ms delay, so each pull starts
		// one reload through the handler.
		swipeView.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeView.setRefreshing(true);
				handler.sendEmptyMessage(0);
			}
		}, 500);
	}
	
}
