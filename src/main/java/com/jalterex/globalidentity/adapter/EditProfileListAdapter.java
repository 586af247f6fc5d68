package com.jalterex.globalidentity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jalterex.globalidentity.JalteRexApplication;
import com.jalterex.globalidentity.R;
import com.jalterex.globalidentity.util.Model;

import java.util.List;

/**
 * Editable rows for emails, contact numbers and social network entries, each with a type icon and
 * a delete button. Deleting removes the entry from the list passed in, so the caller's list
 * shrinks too.
 */
public class EditProfileListAdapter extends ArrayAdapter<Object> {
	private int layoutResourceId;
    private List<Object> items;
    LayoutInflater inflater;

    public EditProfileListAdapter(Context context, int layoutResourceId, List<Object> items){
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.items = items;
        // The context must be an Activity. Any other Context makes this cast throw
        // ClassCastException.
        inflater = ((Activity)context).getLayoutInflater();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // load inflater layout if its null (first time in)
        if(convertView == null){
            convertView = inflater.inflate(layoutResourceId, null);
        }

        // get object
        Object obj = items.get(position);

        // set item
        ImageView imgItem = (ImageView)convertView.findViewById(R.id.imgItem);
        EditText txtItem = (EditText)convertView.findViewById(R.id.txtItem);
        ImageButton imgDelete = (ImageButton) convertView.findViewById(R.id.imgDelete);
        
        // Reset on every getView call, so a recycled row always deletes the item it currently
        // shows.
        imgDelete.setTag(position); // read back by the delete handler

        imgDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final int pos = (Integer) v.getTag();
                // pos is an int, so remove(int) removes by index rather than by matching an
                // object.
                items.remove(pos);
                 EditProfileListAdapter.this.notifyDataSetChanged();
                 // When the edit profile activity is registered with the application, it rebuilds
                 // its own lists after a delete.
                 if(JalteRexApplication.getInstance().getEditProfileActivity() != null)
                 	JalteRexApplication.getInstance().getEditProfileActivity().refreshLists();
            }
        });
        
        if(obj instanceof Model.Email)
		{
        	Model.Email email = (Model.Email)obj;
        	txtItem.setText(email.EmailId);
        	// Email type ids: 1 personal, 2 work, 3 other. Any other id leaves the row's current
        	// icon as it is.
        	if(email.EmailTypeId == 2)
        		imgItem.setImageResource(R.drawable.work_email);
        	else if(email.EmailTypeId == 3)
        		imgItem.setImageResource(R.drawable.other_mail);
        	else if(email.EmailTypeId == 1)
        		imgItem.setImageResource(R.drawable.personal_mail);
		}
		else if(obj instanceof Model.ContactNumber)
		{
			Model.ContactNumber contact = (Model.ContactNumber)obj;
			txtItem.setText(contact.Number);
			// Number type ids: 1 mobile, 3 home, and both 2 and 4 office. Any other id leaves the
			// current icon as it is.
			if(contact.ContactNumberTypeId == 3)
        		imgItem.setImageResource(R.drawable.home_phone);
        	else if(contact.ContactNumberTypeId == 1)
        		imgItem.setImageResource(R.drawable.mobile_phone);
        	else if(contact.ContactNumberTypeId == 2 || contact.ContactNumberTypeId == 4)
        		imgItem.setImageResource(R.drawable.office_phone);
		}
		else if(obj instanceof Model.SocialNetwork)
		{
			Model.SocialNetwork social = (Model.SocialNetwork)obj;
			txtItem.setText(social.Value);
			// Ids 1 to 18 each map to one network's icon. Every other id shows the generic social
			// icon.
			switch(social.SocialNetworkTypeId){
				case 1: 
					imgItem.setImageResource(R.drawable.twitter);
					break;
				case 2: 
					imgItem.setImageResource(R.drawable.facebook);
					break;
				case 3: 
					imgItem.setImageResource(R.drawable.linkedin);
					break;
				case 4: 
					imgItem.setImageResource(R.drawable.google_plus);
					break;
				case 5: 
					imgItem.setImageResource(R.drawable.instagram);
					break;
				case 6: 
					imgItem.setImageResource(R.drawable.pinterest);
					break;
				case 7: 
					imgItem.setImageResource(R.drawable.tumblr);
					break;
				case 8: 
					imgItem.setImageResource(R.drawable.vkontakte);
					break;
				case 9: 
					imgItem.setImageResource(R.drawable.youtube);
					break;
				case 10: 
					imgItem.setImageResource(R.drawable.flikr);
					break;
				case 11: 
					imgItem.setImageResource(R.drawable.vinevimeo);
					break;
				case 12: 
					imgItem.setImageResource(R.drawable.meetup);
					break;
				case 13: 
					imgItem.setImageResource(R.drawable.tagged);
					break;
				case 14: 
					imgItem.setImageResource(R.drawable.ask_fm);
					break;
				case 15: 
					imgItem.setImageResource(R.drawable.meet_me);
					break;
				case 16: 
					imgItem.setImageResource(R.drawable.classmates);
					break;
				case 17: 
					imgItem.setImageResource(R.drawable.snapchat);
					break;
				case 18: 
					imgItem.setImageResource(R.drawable.path);
					break;
				default: 
					imgItem.setImageResource(R.drawable.other_social);
					break;
			}
		}

        return convertView;
    }

}
