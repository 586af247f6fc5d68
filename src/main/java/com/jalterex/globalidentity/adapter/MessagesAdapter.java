package com.jalterex.globalidentity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalterex.globalidentity.JalteRexApplication;
import com.jalterex.globalidentity.R;
import com.jalterex.globalidentity.util.Model;

import java.util.List;

/**
 * The messages of one conversation: the logged-in user's on the right, the other user's on the
 * left, each with its time as the message carries it.
 */
public class MessagesAdapter extends ArrayAdapter<Model.Message> {

	List<Model.Message> content;
	LayoutInflater inflater;
	String loggedInUserId;

	public MessagesAdapter(Context context, List<Model.Message> messages) {
		// Passes resource id 0 because getView always inflates its own layout.
		super(context, 0, messages);
		this.content = messages;
		inflater = LayoutInflater.from(context);
		loggedInUserId = JalteRexApplication.getInstance().getDbHelper()
				.getSettingValueForkey(Model.SettingKeys.userId.toString());
	}

	private boolean isMine(Model.Message m) {
		return String.valueOf(m.FromUserId).equals(loggedInUserId);
	}

	// Two row layouts, so a recycled row is only reused for a message of the same side.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isMine(content.get(position)) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Model.Message m = content.get(position);
		View rowView = convertView;
		if (rowView == null)
			rowView = inflater.inflate(isMine(m) ? R.layout.list_item_message_right
					: R.layout.list_item_message_left, parent, false);

		((TextView) rowView.findViewById(R.id.lblMsgFrom)).setText(m.CreatedDate);
		((TextView) rowView.findViewById(R.id.txtMsg)).setText(m.Message);
		return rowView;
	}
}
