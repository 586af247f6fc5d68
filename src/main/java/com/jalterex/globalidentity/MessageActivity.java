/*
 * Shows a one-to-one chat with the user whose id comes in the launching intent. It loads older
 * history from the server page by page and, while the screen is in the foreground, polls every two
 * seconds for newer messages. onCreate reads the extras, fills the custom action bar and starts
 * the first history load, then after a short delay starts the block check and the mark-read
 * service. Sent text goes to SendMessageIntentService and shows at once as a local entry, and both
 * services answer through local broadcasts. listMessages is shared by the history loader, the
 * poller, the send path and the adapter, while lastMsgId links the first history page to the
 * poller.
 */
package com.jalterex.globalidentity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.jalterex.globalidentity.adapter.MessagesAdapter;
import com.jalterex.globalidentity.services.MarkMessagesReadIntentService;
import com.jalterex.globalidentity.services.SendMessageIntentService;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model.GeneralResponse;
import com.jalterex.globalidentity.util.Model.GetUserNameImageResponse;
import com.jalterex.globalidentity.util.Model.IsUserBlockedResponse;
import com.jalterex.globalidentity.util.Model.Message;
import com.jalterex.globalidentity.util.Model.MessageHistoryRequest;
import com.jalterex.globalidentity.util.Model.MessagesResponse;
import com.jalterex.globalidentity.util.Model.SettingKeys;
import com.jalterex.globalidentity.util.RoundedCornerNetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MessageActivity extends Activity implements OnClickListener {

	RoundedCornerNetworkImageView imgUser;
	TextView txtFullName;
	/**
	 * Parsed in onCreate from the stored userId setting, so that setting must hold a decimal
	 * integer or Integer.valueOf throws.
	 */
	int loggedInUserId = 0;
	/**
	 * The other participant, taken from the FromUserId extra; it stays 0 when the extra is absent,
	 * and the delayed block check and mark-read start are skipped for 0.
	 */
	int fromUserId = 0;
	String fromUserName, FromUserImageUrl;
	JalteRexApplication app;
	private ListView listViewMessages;
	private EditText inputMsg;
	private Button btnSend;
	private BroadcastReceiver mMarkMessagesReadBroadcastReceiver;
	private BroadcastReceiver mSendMessageBroadcastReceiver;
	private List<Message> listMessages;
	private MessagesAdapter adapter;
	/**
	 * pageNo is the next history page to request, starting at 1 and rising by one after each
	 * non-empty page; pageSize is both the request size and the test for the last page.
	 */
	int pageNo = 1, pageSize = 10;
	/**
	 * Highest message id known to the poller, seeded from the first history page and advanced by
	 * each poll that returns messages.
	 */
	long lastMsgId = 0;
	/**
	 * Time label for locally created messages, for example 15:07 gives "03:07 PM"; the US locale
	 * keeps the AM/PM markers fixed.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
	/**
	 * Holds the Message extra of the last SendMessage broadcast, reset to empty before each one is
	 * read.
	 */
	String msg="";
	/**
	 * List header holding the load-more label; it sits at list position 0 until history runs out
	 * and it is removed.
	 */
	View header;
	/**
	 * Last block state reported by the server; it mirrors whether the send button is disabled.
	 */
	boolean isUserBlocked = false;

	/**
	 * Cleared once a page comes back short or empty, after which the load-more click does nothing.
	 */
	boolean hasMoreRecords=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar feature must be requested before setContentView, otherwise the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_message);
		LayoutInflater mInflater = getLayoutInflater();
		View actionBarLayout = mInflater.inflate(R.layout.chat_header_layout,
				null);
		Log.d("Messages", "onCreate");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.messages_light);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#da4336")));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		setTitle("Back");
		
		// Looks up the platform's own action bar title view by resource name; findViewById can
		// return null for it, hence the check below.
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(abTitleId);
		if(actionBarTitle != null){
			// Tapping the "Back" title closes the screen, like the home button.
			actionBarTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					
				}
			});
		}

		listMessages = new ArrayList<Message>();
		app = JalteRexApplication.getInstance();
		loggedInUserId = Integer.valueOf(app.getDbHelper().getSettingValueForkey(
						SettingKeys.userId.toString()));
		btnSend = (Button) findViewById(R.id.btnSend);
		inputMsg = (EditText) findViewById(R.id.inputMsg);
		listViewMessages = (ListView) findViewById(R.id.list_view_messages);
		
		// Header with the load-more label
		header = getLayoutInflater().inflate(R.layout.chat_list_header, null);
		header.findViewById(R.id.lblLoadMore).setOnClickListener(this);
		// The header is added here, before any adapter is set in createNewMessage or
		// loadUserMessages, as older ListView versions require.
		listViewMessages.addHeaderView(header);

		btnSend.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("FromUserId"))
				fromUserId = extras.getInt("FromUserId");

			if (extras.containsKey("FromUserName"))
				fromUserName = extras.getString("FromUserName");

			if (extras.containsKey("FromUserImageUrl"))
				FromUserImageUrl = extras.getString("FromUserImageUrl");
		}
		
		
		

		imgUser = (RoundedCornerNetworkImageView) actionBarLayout
				.findViewById(R.id.imgUser);
		imgUser.setOnClickListener(this);
		txtFullName = (TextView) actionBarLayout.findViewById(R.id.txtFullName);
		if (!TextUtils.isEmpty(fromUserName))
			txtFullName.setText(fromUserName);

		// A URL passed in the intent is used directly; without one, the local user cache is tried
		// and only a cache miss, seen as UserId 0, goes to the server.
		if (!TextUtils.isEmpty(FromUserImageUrl) && FromUserImageUrl.length() > 0) {
			ImageLoader imageLoader = JalteRexApplication.getInstance()
					.getImageLoader();
			imgUser.setImageUrl(FromUserImageUrl, imageLoader);
		}
		else
		{
			GetUserNameImageResponse resp=JalteRexApplication.getInstance().getDbHelper().getUserDetails(fromUserId);
			if(resp.UserId==0)
			{
				getUsernameAndImageUrl(fromUserId);
			}
			else
			{
				loadDetails(resp);
			}
		}

		actionBar.setCustomView(actionBarLayout);
				
		// Sets isLoadingMessagesOnCreate while the request runs, which keeps the poller idle until
		// the first page arrives.
		loadUserMessages();

		// Both delayed runnables post to the main thread's handler, so they run after onCreate
		// returns and after the action bar view is set.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				if (fromUserId > 0)
					isUserBlocked();
			}
		}, 200);
		
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				if (fromUserId > 0)
				{
					// The service marks this conversation read on the server and reports back
					// through the MarkMessagesRead broadcast handled below.
					Intent intent = new Intent(MessageActivity.this,MarkMessagesReadIntentService.class);
	            	intent.putExtra("FromUserId", fromUserId);
	            	startService(intent);
				}
			}
		}, 200);
		 
		
		
		// Receives the MarkMessagesRead result; on success it asks the application's message list
		// fragment, if one exists, to reload with false, and otherwise shows the error text.
		mMarkMessagesReadBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean errorOccurred = false;
				String errorMessage = "";

				Bundle extras = intent.getExtras();
				if (extras != null) {

					if (extras.containsKey("ErrorOccurred"))
						errorOccurred = extras.getBoolean("ErrorOccurred");
					
					if (extras.containsKey("ErrorMessage"))
						errorMessage = extras.getString("ErrorMessage");
				}

				if (!errorOccurred) {

					// The fragment is only held by the application and may be null when no list
					// screen exists.
					if (app.getMessagesListFragment() != null)
						app.getMessagesListFragment().LoadUserMessages(false);

					
				} else {
					Toast.makeText(MessageActivity.this, errorMessage, Toast.LENGTH_LONG).show();
					
				}

			}
		};
		// Receives the SendMessage result from SendMessageIntentService; the message is already in
		// the list, so only errors are shown to the user.
		mSendMessageBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean errorOccurred = false;
				String errorMessage = "";
				
				msg="";

				Bundle extras = intent.getExtras();
				if (extras != null) {

					if (extras.containsKey("ErrorOccurred"))
						errorOccurred = extras.getBoolean("ErrorOccurred");
					
					if (extras.containsKey("ErrorMessage"))
						errorMessage = extras.getString("ErrorMessage");
					if(extras.containsKey("Message"))
						msg=extras.getString("Message");

					if (errorOccurred)
						Toast.makeText(MessageActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				}

			}
		};

		

	}

	/**
	 * Builds the sender's copy of a message straight from the input box, marked IsLocal and
	 * stamped with the local time, and appends it to listMessages. It must run before the input is
	 * cleared in onClick. If no adapter exists yet, it creates one over listMessages.
	 */
	private void createNewMessage() {
		Message m = new Message();
		m.IsLocal = true;
		m.CreatedDate = sdf.format(new Date());
		m.FromUserId = loggedInUserId;
		m.ToUserId = fromUserId;
		m.Message = inputMsg.getText().toString();

		listMessages.add(m);

		if (adapter == null) {
			adapter = new MessagesAdapter(this, listMessages);
			listViewMessages.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the server whether fromUserId is blocked and applies the answer to the send button, the
	 * isUserBlocked field and the menu title. On HTTP 403 it refreshes the token and repeats the
	 * whole call, which reads the new token from the settings. Other failures are silent.
	 */
	protected void isUserBlocked() {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;

		} else {

			String authToken = JalteRexApplication.getInstance().getDbHelper()
					.getSettingValueForkey(SettingKeys.authToken.toString());

			JalteRexApplication
					.getInstance()
					.getClient()
					.IsUserBlocked(authToken, String.valueOf(fromUserId),
							new Callback<IsUserBlockedResponse>() {

								@Override
								public void failure(RetrofitError error) {

									// sometimes Token gets expired
									if (error.getResponse() != null
											&& error.getResponse().getStatus() == 403) {
										if (JalteRexApplication.getInstance()
												.refreshToken())
											isUserBlocked();
									}
								}

								@Override
								public void success(
										IsUserBlockedResponse details,
										Response response) {
									btnSend.setEnabled(!details.IsUserBlocked);
									isUserBlocked = details.IsUserBlocked;
									if (isUserBlocked)
										blockUser.setTitle(getString(R.string.unblock_user));
									else
										blockUser.setTitle(getString(R.string.block_user));
								}
							});
		}

	}

	/**
	 * Menu entry whose title, "block" or "unblock", both shows the state and picks the action in
	 * onOptionsItemSelected.
	 */
	MenuItem blockUser;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_menu, menu);
		blockUser = menu.findItem(R.id.action_block_user);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			result = true;

			break;
		case R.id.action_block_user:
			// The current title decides the action: the block title calls blockUser, any other
			// title calls unblockUser.
			if (item.getTitle().toString()
					.equalsIgnoreCase(getString(R.string.block_user)))
				blockUser();
			else
				unblockUser();
			result = true;
			break;
		case R.id.action_delete_messages:
			confirmDeleteMessages();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Asks for confirmation before deleting the conversation; the dialog is not cancelable, so
	 * only its two buttons close it.
	 */
	private void confirmDeleteMessages() {
		Builder customBuilder = new Builder(this);
		customBuilder
				.setMessage(getString(R.string.ConfirmDeleteMessages))
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();

							}
						});
		customBuilder.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						deleteMessages();

					}
				});
		AlertDialog dial1 = customBuilder.create();
		dial1.setCancelable(false);
		dial1.show();

	}

	/**
	 * Deletes the whole conversation with fromUserId on the server behind a progress dialog. On
	 * success it empties listMessages in place, so the adapter sharing the list shows nothing
	 * after notifyDataSetChanged, and reloads the list fragment. A 403 refreshes the token and
	 * retries; if refreshing fails, or on any other error, it shows a connection error.
	 */
	private void deleteMessages() {

		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;

		} else {
			final CustomProgressBar pInnerDialog = JalteRexApplication
					.getInstance().getPDialog(this);
			pInnerDialog.show();

			String authToken = JalteRexApplication.getInstance().getDbHelper()
					.getSettingValueForkey(SettingKeys.authToken.toString());

			JalteRexApplication
					.getInstance()
					.getClient()
					.DeleteMessagesFromUser(authToken,
							String.valueOf(fromUserId),
							new Callback<GeneralResponse>() {

								@Override
								public void failure(RetrofitError error) {
									pInnerDialog.dismiss();

									// sometimes Token gets expired
									if (error.getResponse() != null
											&& error.getResponse().getStatus() == 403) {
										if (JalteRexApplication.getInstance()
												.refreshToken())
											deleteMessages();
										else
											Toast.makeText(
													MessageActivity.this,
													getString(R.string.connectionError),
													Toast.LENGTH_LONG).show();
									} else
										Toast.makeText(
												MessageActivity.this,
												getString(R.string.connectionError),
												Toast.LENGTH_LONG).show();
								}

								@Override
								public void success(GeneralResponse details,
										Response response) {

									pInnerDialog.dismiss();
									
									listMessages.clear();
									if (app.getMessagesListFragment() != null)
										app.getMessagesListFragment().LoadUserMessages(false);
										
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							});
		}

	}

	/**
	 * Mirror of blockUser calling UnBlockUser; the state in the response, not the request, decides
	 * the button and menu title.
	 */
	private void unblockUser() {

		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;

		} else {
			final CustomProgressBar pInnerDialog = JalteRexApplication
					.getInstance().getPDialog(this);
			pInnerDialog.show();

			String authToken = JalteRexApplication.getInstance().getDbHelper()
					.getSettingValueForkey(SettingKeys.authToken.toString());

			JalteRexApplication
					.getInstance()
					.getClient()
					.UnBlockUser(authToken, String.valueOf(fromUserId),
							new Callback<IsUserBlockedResponse>() {

								@Override
								public void failure(RetrofitError error) {
									pInnerDialog.dismiss();

									// sometimes Token gets expired
									if (error.getResponse() != null
											&& error.getResponse().getStatus() == 403) {
										if (JalteRexApplication.getInstance()
												.refreshToken())
											unblockUser();
										else
											Toast.makeText(
													MessageActivity.this,
													getString(R.string.connectionError),
													Toast.LENGTH_LONG).show();
									} else
										Toast.makeText(
												MessageActivity.this,
												getString(R.string.connectionError),
												Toast.LENGTH_LONG).show();
								}

								@Override
								public void success(
										IsUserBlockedResponse details,
										Response response) {
									pInnerDialog.dismiss();

									btnSend.setEnabled(!details.IsUserBlocked);
									isUserBlocked = details.IsUserBlocked;
									if (isUserBlocked)
										blockUser.setTitle(getString(R.string.unblock_user));
									else
										blockUser.setTitle(getString(R.string.block_user));
								}
							});
		}

	}

	/**
	 * Blocks fromUserId on the server behind a progress dialog and applies the returned
	 * IsUserBlocked to the send button, field and menu title. A 403 refreshes the token and calls
	 * blockUser again; if refreshing fails, or on other errors, it shows a connection error.
	 */
	private void blockUser() {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;

		} else {
			final CustomProgressBar pInnerDialog = JalteRexApplication
					.getInstance().getPDialog(this);
			pInnerDialog.show();

			String authToken = JalteRexApplication.getInstance().getDbHelper()
					.getSettingValueForkey(SettingKeys.authToken.toString());

			JalteRexApplication
					.getInstance()
					.getClient()
					.BlockUser(authToken, String.valueOf(fromUserId),
							new Callback<IsUserBlockedResponse>() {

								@Override
								public void failure(RetrofitError error) {
									pInnerDialog.dismiss();

									// sometimes Token gets expired
									if (error.getResponse() != null
											&& error.getResponse().getStatus() == 403) {
										if (JalteRexApplication.getInstance()
												.refreshToken())
											blockUser();
										else
											Toast.makeText(
													MessageActivity.this,
													getString(R.string.connectionError),
													Toast.LENGTH_LONG).show();
									} else
										Toast.makeText(
												MessageActivity.this,
												getString(R.string.connectionError),
												Toast.LENGTH_LONG).show();
								}

								@Override
								public void success(
										IsUserBlockedResponse details,
										Response response) {
									pInnerDialog.dismiss();

									btnSend.setEnabled(!details.IsUserBlocked);
									isUserBlocked = details.IsUserBlocked;
									if (isUserBlocked)
										blockUser.setTitle(getString(R.string.unblock_user));
									else
										blockUser.setTitle(getString(R.string.block_user));
								}
							});
		}

	}
	
	/**
	 * True while a history page request is in flight; UpdateTimerTask skips its tick while it is
	 * set, so polled messages are not mixed into a list being rebuilt.
	 */
	boolean isLoadingMessagesOnCreate=false;

	/**
	 * Fetches history page pageNo of pageSize messages. The first successful page becomes
	 * listMessages and the adapter's backing list; later pages, asked for through the load-more
	 * header, are put in front of what is shown. When the device is offline it returns before
	 * setting the loading flag.
	 */
	private void loadUserMessages() {

		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;

		} else {
			
			isLoadingMessagesOnCreate=true;

			final CustomProgressBar pInnerDialog = JalteRexApplication
					.getInstance().getPDialog(this);
			pInnerDialog.show();

			MessageHistoryRequest req = new MessageHistoryRequest();
			req.FromUserId = fromUserId;
			req.PageNo = pageNo;
			req.PageSize = pageSize;

			String authToken = JalteRexApplication.getInstance().getDbHelper()
					.getSettingValueForkey(SettingKeys.authToken.toString());

			JalteRexApplication
					.getInstance()
					.getClient().MessageHistoryForUser(authToken, req,
							new Callback<MessagesResponse>() {

								@Override
								public void failure(RetrofitError error) {
									pInnerDialog.dismiss();

									// sometimes Token gets expired
									if (error.getResponse() != null
											&& error.getResponse().getStatus() == 403) {
										if (JalteRexApplication.getInstance()
												.refreshToken())
											loadUserMessages();
										else
										{
											// The flag is cleared only on paths that give up; a
											// retry sets it again itself.
											isLoadingMessagesOnCreate=false;
											Toast.makeText(
													MessageActivity.this,
													getString(R.string.connectionError),
													Toast.LENGTH_LONG).show();
										}
									} else
									{
										isLoadingMessagesOnCreate=false;
										Toast.makeText(
												MessageActivity.this,
												getString(R.string.connectionError),
												Toast.LENGTH_LONG).show();
									}

								}

								@Override
								public void success(
										final MessagesResponse details,
										Response response) {
									pInnerDialog.dismiss();
									
									if (details.Messages != null
											&& details.Messages.size() > 0) {
										
										// A page shorter than pageSize is the last one, for
										// example 7 of 10, so the load-more header goes away; a
										// full page of exactly 10 keeps it, and the next, empty,
										// reply removes it.
										if(details.Messages.size()<pageSize)
										{
											hasMoreRecords=false;
											listViewMessages.removeHeaderView(header);
		
										}
										else
											hasMoreRecords=true;
	
										// The polling task asks only for messages after this id.
										// Only the newest (first) page sets it, not older pages.
										if(adapter==null)
											lastMsgId = details.Messages.get(details.Messages.size() - 1).MessageId;
		
										
										// Advanced only for non-empty pages, so an empty reply
										// leaves pageNo unchanged.
										pageNo += 1;		
										
										if(adapter==null)
										{// first time
											
											// listMessages and the adapter share this same list
											// object, which is why the later branches change
											// listMessages in place rather than replacing it.
											listMessages = details.Messages;
											adapter = new MessagesAdapter(MessageActivity.this, details.Messages);
											listViewMessages.setAdapter(adapter);
										}
										else
										{// scroll up
											// Copies the shown messages, then rebuilds the shared
											// list as new page first and old messages after. With
											// 10 shown and 10 older received, indices 0 to 9 hold
											// the older page and 10 to 19 hold the earlier view.
											List<Message> tmp=cloneList(listMessages);
											listMessages.clear();
											for(int i=0;i<details.Messages.size();i++)
												listMessages.add(details.Messages.get(i));
											
											listMessages.addAll(listMessages.size(), tmp);
											
										
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													adapter.notifyDataSetChanged();
											
													// With the header at position 0, message i is at
													// position i + 1, so size + 1 is the first message
													// that was on screen before, 11 in the example
													// above.
													listViewMessages.smoothScrollToPosition(details.Messages.size()+1);
												}
											});
										
										}
									}
									else
									{
										hasMoreRecords=false;
										listViewMessages.removeHeaderView(header);
									}
									
									isLoadingMessagesOnCreate=false;

								}
							});
		}

	}

	/**
	 * Builds a new list of new Message objects, each made from its source through the
	 * Message(Message) constructor, so clearing the source list afterwards leaves the copy intact.
	 */
	public static List<Message> cloneList(List<Message> list) {
		List<Message> clonedList = new ArrayList<Message>(list.size());
	    for (Message msg : list) {
	        clonedList.add(new Message(msg));
	    }
	    return clonedList;
	}
	
	/**
	 * updateTimer and updateTimerTask exist only between startTimer and stopTimer, which onResume
	 * and onPause call.
	 */
	Timer updateTimer;
	UpdateTimerTask updateTimerTask;
	/**
	 * Guard read by UpdateTimerTask: a tick returns at once while it is true.
	 */
	boolean isTaskRunning = false;

	/**
	 * Cancels any earlier timer and task, then runs a fresh UpdateTimerTask at once and every 2000
	 * ms on the timer's background thread.
	 */
	protected void startTimer() {
		isTaskRunning = false;
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		if (updateTimerTask != null) {
			updateTimerTask.cancel();
		}

		updateTimer = new Timer();
		updateTimerTask = new UpdateTimerTask();
		updateTimer.schedule(updateTimerTask, 0, 2000);
	}

	/**
	 * Sets the guard flag, then cancels and drops the timer and the task so that onResume can
	 * start them again.
	 */
	protected void stopTimer() {
		isTaskRunning = true;
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
		if (updateTimerTask != null) {
			updateTimerTask.cancel();
			updateTimerTask = null;
		}
	}

	/**
	 * One poll on the timer thread: it asks the server, through a blocking call, for messages
	 * newer than lastMsgId, then hands any results to the UI thread to append.
	 */
	class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {

			Log.d("Messages", "UpdateTimerTask started");

			// Skips the tick while a previous tick or a history page request is still running.
			if (isTaskRunning || isLoadingMessagesOnCreate)
				return;

			isTaskRunning = true;

			Log.d("Messages", "UpdateTimerTask running");

			String authToken = JalteRexApplication.getInstance().getDbHelper()
					.getSettingValueForkey(SettingKeys.authToken.toString());

			try {

				final MessagesResponse resp = JalteRexApplication
						.getInstance()
						.getClient()
						.GetNewMessagesFromUserSync(authToken,
								String.valueOf(fromUserId),
								String.valueOf(lastMsgId));
				// lastMsgId moves to the id of the reply's last message, for example 120 becomes
				// 122 when ids 121 and 122 arrive, so the next tick asks only past them.
				if (!resp.ErrorOccurred) {
					if (resp.Messages.size() > 0) {
						lastMsgId = (resp.Messages
								.get(resp.Messages.size() - 1).MessageId);

						// listMessages and the adapter may only be touched on the UI thread, so
						// appending and notifying are posted there.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								for (Message m : resp.Messages)
									listMessages.add(m);

								if (adapter != null) {

									adapter.notifyDataSetChanged();
								} else {

									adapter = new MessagesAdapter(
											MessageActivity.this, listMessages);
									listViewMessages.setAdapter(adapter);

								}

							}
						});
					}
				}
			} catch (RetrofitError e) {
				// An expired session is renewed; the next tick asks with the new token.
				if (e.getResponse() != null && e.getResponse().getStatus() == 403)
					JalteRexApplication.getInstance().refreshToken();
			} catch (Exception e) {
			}

			Log.d("Messages", "UpdateTimerTask completed");
			isTaskRunning = false;
		}

	}

	/**
	 * Fetches the other user's name and image from the server when the local cache has none. On
	 * success it saves them to the database, so the next open hits the cache, and shows them. A
	 * 403 refreshes the token and repeats the request.
	 */
	private void getUsernameAndImageUrl(final int userId) {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;

		} else {
			String authToken = app.getDbHelper().getSettingValueForkey(
					SettingKeys.authToken.toString());

			app.getClient().GetUserNameImage(authToken,userId,
					new Callback<GetUserNameImageResponse>() {

						@Override
						public void failure(RetrofitError error) {
							// sometimes Token gets expired
							if (error.getResponse() != null
									&& error.getResponse().getStatus() == 403) {
								if (app.refreshToken())
									getUsernameAndImageUrl(userId);
								else
									Toast.makeText(
											MessageActivity.this,
											getString(R.string.connectionError),
											Toast.LENGTH_LONG).show();
							} else
								Toast.makeText(MessageActivity.this,
										getString(R.string.connectionError),
										Toast.LENGTH_LONG).show();
						}

						@Override
						public void success(
								GetUserNameImageResponse details,
								Response response) {
							if (details.ErrorOccurred) {
								Toast.makeText(MessageActivity.this,
										details.ErrorMessage, Toast.LENGTH_LONG)
										.show();
							} else {
								saveDetails(details);
								loadDetails(details);
							}
							
						}
					});

		}

	}

	protected void saveDetails(GetUserNameImageResponse details) {
		JalteRexApplication.getInstance().getDbHelper().addUserDetails(details);
		
	}

	/**
	 * Updates the header only for non-empty values, so a blank name or URL keeps what is already
	 * shown.
	 */
	private void loadDetails(GetUserNameImageResponse details) {
		if (!TextUtils.isEmpty(details.FullName))
			txtFullName.setText(details.FullName);

		if (!TextUtils.isEmpty(details.ProfileImageUrl)
				&& details.ProfileImageUrl.length() > 0) {
			ImageLoader imageLoader = JalteRexApplication.getInstance()
					.getImageLoader();
			imgUser.setImageUrl(details.ProfileImageUrl, imageLoader);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Messages", "onResume");
		// Both receivers are registered here and unregistered in onPause, so service results are
		// handled only while the screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mSendMessageBroadcastReceiver,
				new IntentFilter("SendMessage"));

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMarkMessagesReadBroadcastReceiver,
				new IntentFilter("MarkMessagesRead"));

		// Lets the rest of the application know that a chat with this user is on screen; onPause
		// resets the flag to false and the id to 0.
		JalteRexApplication.getInstance().isMessagesActivityVisible = true;
		JalteRexApplication.getInstance().chatUserId = fromUserId;
		// Polling runs only between onResume and onPause; stopTimer in onPause undoes it.
		startTimer();

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("Messages", "onPause");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mSendMessageBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMarkMessagesReadBroadcastReceiver);
		JalteRexApplication.getInstance().isMessagesActivityVisible = false;
		JalteRexApplication.getInstance().chatUserId = 0;
		stopTimer();
	}

	@Override
	public void onBackPressed() {
		goBack();

	}

	/**
	 * Shared by the home button and the back key: it returns RESULT_OK with an empty intent to the
	 * caller and closes.
	 */
	private void goBack() {

		Intent it = new Intent();
		setResult(RESULT_OK, it);
		finish();
		

	}

	@Override
	public void onClick(View v) {

		// Handles three views that use this activity as listener: the send button, the action bar
		// avatar and the load-more label in the list header.
		if (v.getId() == R.id.btnSend) {
			// Empty input is ignored; text of only spaces still passes TextUtils.isEmpty and is
			// sent.
			if (!TextUtils.isEmpty(inputMsg.getText().toString())) {
				Intent intent = new Intent(this,SendMessageIntentService.class);
            	intent.putExtra("ToUserId", fromUserId);
            	intent.putExtra("Message", inputMsg.getText().toString());
            	startService(intent);
				// Runs after the service intent is built and before the input is cleared, because
				// it reads the message text from the input box.
				createNewMessage();
				inputMsg.setText("");
			}
		} else if (v.getId() == R.id.imgUser) {
			// The avatar opens the other user's profile screen for fromUserId.
			Intent intent = new Intent(this, SearchUserViewActivity.class);
			intent.putExtra("UserId", fromUserId);
			startActivity(intent);
		}
		else if(v.getId()==R.id.lblLoadMore)
		{
			// Once the last page has been seen, the click does nothing, though the header may
			// already be gone.
			if(hasMoreRecords)
				loadUserMessages();
		}

	}

}
