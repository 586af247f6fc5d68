/*
 * Binds a list of Model.User to tiles that show each user's profile picture, code and full name.
 * The view receives the list, reused views are filled again in getView, and pictures load through
 * the app's shared Volley ImageLoader.
 */
package com.jalterex.globalidentity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.jalterex.globalidentity.JalteRexApplication;
import com.jalterex.globalidentity.R;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.RoundedCornerNetworkImageView;

import java.util.List;

public class DiscoverAdapter extends BaseAdapter {

	Context context;
	List<Model.User> content = null;
	private LayoutInflater inflater = null;
	/**
	 * Taken from the app when the adapter is built; getView fetches it again if it was still null
	 * at that point.
	 */
	ImageLoader imageLoader = JalteRexApplication.getInstance().getImageLoader();
	
	
	public DiscoverAdapter(Context context, List<Model.User> array) {
		this.context = context;
		// The caller's list is kept as it is, so changes to it appear after notifyDataSetChanged.
		this.content = array;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count is the list size, so a null entry still takes a position.
		return content.size();
	}

	@Override
	public Object getItem(int position) {
		// Gives null for every position, so callers read users from the list they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		Model.User content = this.content.get(position);
		if(content != null)
		{
			if(rowView == null)
				rowView = inflater.inflate(R.layout.discover_item, parent, false);
			
			RoundedCornerNetworkImageView thumbNail = (RoundedCornerNetworkImageView) rowView.findViewById(R.id.imgUser); 
			// A picture loads only for a non-null, non-empty URL; in every other case the
			// placeholder below is used.
			if(content.ProfileImageUrl != null && content.ProfileImageUrl.length() > 0)
			{
				if(imageLoader == null)
					imageLoader = JalteRexApplication.getInstance().getImageLoader();
				thumbNail.setImageUrl(content.ProfileImageUrl, imageLoader);
			}
			else {
				// Drops a recycled tile's URL, so its picture does not come back.
				thumbNail.setImageUrl(null, imageLoader);
				// The launcher icon serves as the placeholder for users without a picture.
				thumbNail.setImageResource(R.drawable.ic_launcher);
			}
			
			 TextView txtCode = (TextView) rowView.findViewById(R.id.txtCode);
			 // Code and name are set on every call, so a reused tile never keeps the text of its
			 // previous user.
			 txtCode.setText(content.Code);
			 
			 TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
			 txtName.setText(content.FullName);
		}
		
		return rowView;
	}
}
