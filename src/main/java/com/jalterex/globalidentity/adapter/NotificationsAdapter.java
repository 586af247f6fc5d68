/*
 * Builds the list rows for notifications, using one of two row layouts depending on the
 * notification type. getView takes the item at the given position from the list stored by the
 * constructor. An add-to-favorite notification gets notification_item, filled with the sender's
 * avatar, name and verified badge. Any other type gets admin_notification_item, showing only the
 * notification text. A recycled row is reused only if it contains the view id that the needed
 * layout is checked for, so a row of one layout is never filled as the other.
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
import com.jalterex.globalidentity.util.MyConstants;
import com.jalterex.globalidentity.util.RoundedCornerNetworkImageView;

import java.util.List;

//Notifications Adapter
public class NotificationsAdapter extends ArrayAdapter<Model.Notification> {
	/**
	 * getView reads rows from this list directly rather than through getItem.
	 */
	List<Model.Notification> content = null;
	private LayoutInflater inflater = null;
	/**
	 * Taken from the application when the adapter is created; getView fetches it again if it is
	 * still null when an image URL must load.
	 */
	ImageLoader imageLoader = JalteRexApplication.getInstance().getImageLoader();
	Context context;
	public NotificationsAdapter(Activity a,List<Model.Notification> d) {
		super(a, 0, d); // include call to parent constructor here
		this.context = a;
        content = d;
        inflater = (LayoutInflater)a.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 
	    View vi = convertView;
	    // This local shadows the field. For a null entry nothing is bound and convertView is
	    // returned exactly as passed in.
	    Model.Notification content = this.content.get(position);
	    if (content != null) {
	    	 
	    	if(content.NotificationTypeId==MyConstants.NotificationAddToFavorite){
	    	
	        // A recycled row of the other layout is not reused.
	        if(vi==null || vi.findViewById(R.id.imgUser)==null){
	            vi = inflater.inflate(R.layout.notification_item, parent, false);
	        }
	        		        
	        RoundedCornerNetworkImageView thumbNail = (RoundedCornerNetworkImageView) vi
					.findViewById(R.id.imgUser);
	        
	        // A null or empty URL falls through to the placeholder avatar.
	        if (content.FromUserProfileImageUrl!=null && content.FromUserProfileImageUrl.length()>0) {
	            
	        	if(imageLoader==null)
	        		imageLoader =JalteRexApplication.getInstance().getImageLoader();
				thumbNail.setImageUrl(content.FromUserProfileImageUrl, imageLoader);
					
			}else{
				// Passing a null URL first drops any URL a recycled row still carries, so that
				// row's earlier image does not replace the placeholder.
				thumbNail.setImageUrl(null, imageLoader);
				thumbNail.setImageResource(R.drawable.avatar_placeholder);
			}
	        
	        TextView txtName = (TextView) vi.findViewById(R.id.txtName);
	        
	        
	        txtName.setText(content.FromUserName);
	        
	        ImageView imgVerified = (ImageView) vi.findViewById(R.id.imgVerified);
			
	        // Both branches set visibility, because a recycled row may keep the badge state of the
	        // item it showed before.
	        if(content.IsUserVerified){
	        	imgVerified.setVisibility(View.VISIBLE);
	        }else{
	        	imgVerified.setVisibility(View.GONE);
	        }
	    	}
	    	else{
	    		
	    		 // Any notification type other than add-to-favorite lands here. The row is
	    		 // reinflated unless it already holds txtRequest.
	    		 if(vi==null || vi.findViewById(R.id.txtRequest)==null){
	 	            vi = inflater.inflate(R.layout.admin_notification_item, parent, false);
	 	        }
	    		 TextView txtRequest = (TextView) vi.findViewById(R.id.txtRequest);
		        
		        
			     txtRequest.setText(content.NotificationText);
	    		
	    	}
	    }
	   
	    return vi;
	}
}
