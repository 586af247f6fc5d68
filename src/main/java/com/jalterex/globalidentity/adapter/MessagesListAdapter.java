/*
 * Builds the rows of a list of users with message counts: each row shows the profile picture,
 * name, code, a message count badge and a verified mark. It extends ArrayAdapter over the same
 * list, so super supplies the count and the items, while getView binds each row by position and
 * reuses convertView when one is given.
 */
package com.jalterex.globalidentity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.jalterex.globalidentity.JalteRexApplication;
import com.jalterex.globalidentity.R;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.RoundedCornerNetworkImageView;

import java.util.List;

public class MessagesListAdapter  extends ArrayAdapter<Model.UserMessageCount> {

	Context context;
	List<Model.UserMessageCount> content = null;
	private LayoutInflater inflater = null;
	ImageLoader imageLoader = JalteRexApplication.getInstance().getImageLoader();
	
	
	public MessagesListAdapter(Activity activity, List<Model.UserMessageCount> array) {
		// Resource id 0 is passed because getView inflates its own layout; super only supplies the
		// count and the items.
		super(activity,0,array);
		context = activity;
		this.content = array;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		Model.UserMessageCount content = this.content.get(position);
		if(content != null)
		{
			if(rowView == null)
				rowView = inflater.inflate(R.layout.messages_list_item, parent, false);
			
			RoundedCornerNetworkImageView thumbNail = (RoundedCornerNetworkImageView) rowView.findViewById(R.id.imgUser);
			// A picture loads only for a non-null, non-empty URL; otherwise the placeholder below
			// is used.
			if(content.ProfileImageUrl != null && content.ProfileImageUrl.length() > 0)
			{
				if(imageLoader == null)
					imageLoader = JalteRexApplication.getInstance().getImageLoader();
				thumbNail.setImageUrl(content.ProfileImageUrl, imageLoader);
			}
			else {
				// Drops a recycled row's URL, so its picture does not come back.
				thumbNail.setImageUrl(null, imageLoader);
				// The avatar placeholder is shown when a user has no picture URL.
				thumbNail.setImageResource(R.drawable.avatar_placeholder);
			}
			
			 
			 TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
			 txtName.setText(content.FullName);
			 TextView txtCode = (TextView) rowView.findViewById(R.id.txtCode);
			 txtCode.setText(content.Code);
			 
			 
			 TextView txtNoMsgs = (TextView) rowView.findViewById(R.id.txtNoOfMsgs);
			 // The badge is shown only for counts above zero. For example, 3 shows "3" and 0 hides
			 // it; INVISIBLE keeps its space, so row layout stays the same either way.
			 if(content.NoOfMessages > 0)
			 {
				 txtNoMsgs.setText(String.valueOf(content.NoOfMessages));
				 rowView.findViewById(R.id.layNoOfMsg).setVisibility(View.VISIBLE);
			 }
			 else
				 rowView.findViewById(R.id.layNoOfMsg).setVisibility(View.INVISIBLE);
			 
			 // verified user?
			 ImageView imgVerified = (ImageView) rowView.findViewById(R.id.imgVerified);
			 // GONE removes the icon's space entirely for users who are not verified.
			 if(content.IsUserVerified)
				 imgVerified.setVisibility(View.VISIBLE);
			 else
				 imgVerified.setVisibility(View.GONE);
			 
		}
		
		return rowView;
	}
}
