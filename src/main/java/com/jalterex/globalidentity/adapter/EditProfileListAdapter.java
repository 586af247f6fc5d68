/*
 * Backs an editable list on the profile editing screen, where one List<Object> mixes emails, phone
 * numbers and social network entries. getView picks each row's icon from the item's runtime class
 * and its type id, and puts the value into an EditText. Each row's delete button removes its item
 * from the list, redraws this adapter and asks the app's edit profile activity, when one is set,
 * to refresh its lists. The adapter writes to the same list object the caller passed in, so the
 * caller sees every deletion.
 */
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
import com.jalterex.globalidentity.util.MyConstants;

import java.util.List;

public class EditProfileListAdapter extends ArrayAdapter<Object> {
	private int layoutResourceId;
    private List<Object> items;
    LayoutInflater inflater;

    /**
     * context has to be an Activity, because the inflater comes from Activity.getLayoutInflater;
     * any other Context throws ClassCastException.
     */
    public EditProfileListAdapter(Context context, int layoutResourceId, List<Object> items){
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        // The same list is given to super, and ArrayAdapter uses it as its backing store, so
        // removing from items also changes getCount.
        this.items = items;
        inflater = ((Activity)context).getLayoutInflater();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // load inflater layout if its null (first time in)
        if(convertView == null){
            // Inflated from the layout passed to the constructor, which must contain imgItem,
            // txtItem and imgDelete.
            convertView = inflater.inflate(layoutResourceId, null);
        }

        // get object
        Object obj = items.get(position);

        // set item
        ImageView imgItem = (ImageView)convertView.findViewById(R.id.imgItem);
        EditText txtItem = (EditText)convertView.findViewById(R.id.txtItem);
        ImageButton imgDelete = (ImageButton) convertView.findViewById(R.id.imgDelete);
        
        imgDelete.setTag(position); // read back by the delete handler

        imgDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row index is read from the tag when the button is clicked. Unboxing it to
                // int makes items.remove call remove(int index), not remove(Object): deleting in
                // row 2 removes items.get(2).
                final int pos = (Integer) v.getTag();
                items.remove(pos);
                 // Notifying after the removal makes the ListView query the shorter list, so the
                 // deleted row disappears.
                 EditProfileListAdapter.this.notifyDataSetChanged();
                 // The activity is notified only if the app has one registered; otherwise only
                 // this adapter redraws.
                 if(JalteRexApplication.getInstance().getEditProfileActivity() != null)
                 	JalteRexApplication.getInstance().getEditProfileActivity().refreshLists();
            }
        });
        
        if(obj instanceof Model.Email)
		{
        	Model.Email email = (Model.Email)obj;
        	txtItem.setText(email.EmailId);
        	// The three email constants each get their own icon; an id that matches none of them
        	// sets no icon here.
        	if(email.EmailTypeId == MyConstants.EmailTypeWork)
        		imgItem.setImageResource(R.drawable.work_email);
        	else if(email.EmailTypeId == MyConstants.EmailTypeOther)
        		imgItem.setImageResource(R.drawable.other_mail);
        	else if(email.EmailTypeId == MyConstants.EmailTypePersonal)
        		imgItem.setImageResource(R.drawable.personal_mail);
		}
		else if(obj instanceof Model.ContactNumber)
		{
			Model.ContactNumber contact = (Model.ContactNumber)obj;
			txtItem.setText(contact.Number);
			// Work and Other numbers share the office icon.
			if(contact.ContactNumberTypeId == MyConstants.ContactTypeHome)
        		imgItem.setImageResource(R.drawable.home_phone);
        	else if(contact.ContactNumberTypeId == MyConstants.ContactTypeMobile)
        		imgItem.setImageResource(R.drawable.mobile_phone);
        	else if(contact.ContactNumberTypeId == MyConstants.ContactTypeWork || contact.ContactNumberTypeId == MyConstants.ContactTypeOther)
        		imgItem.setImageResource(R.drawable.office_phone);
		}
		else if(obj instanceof Model.SocialNetwork)
		{
			Model.SocialNetwork social = (Model.SocialNetwork)obj;
			txtItem.setText(social.Value);
			// Each MyConstants social id maps to its own drawable; any id not listed falls to the
			// default case.
			switch(social.SocialNetworkTypeId){
				case MyConstants.SocialTypeTwitter: 
					imgItem.setImageResource(R.drawable.twitter);
					break;
				case MyConstants.SocialTypeFacebook: 
					imgItem.setImageResource(R.drawable.facebook);
					break;
				case MyConstants.SocialTypeLinkedIn: 
					imgItem.setImageResource(R.drawable.linkedin);
					break;
				case MyConstants.SocialTypeGooglePlus: 
					imgItem.setImageResource(R.drawable.google_plus);
					break;
				case MyConstants.SocialTypeInstagram: 
					imgItem.setImageResource(R.drawable.instagram);
					break;
				case MyConstants.SocialTypePinInterest: 
					imgItem.setImageResource(R.drawable.pinterest);
					break;
				case MyConstants.SocialTypeTumblr: 
					imgItem.setImageResource(R.drawable.tumblr);
					break;
				case MyConstants.SocialTypeVK: 
					imgItem.setImageResource(R.drawable.vkontakte);
					break;
				case MyConstants.SocialTypeYoutube: 
					imgItem.setImageResource(R.drawable.youtube);
					break;
				case MyConstants.SocialTypeFlickr: 
					imgItem.setImageResource(R.drawable.flikr);
					break;
				case MyConstants.SocialTypeVine: 
					imgItem.setImageResource(R.drawable.vinevimeo);
					break;
				case MyConstants.SocialTypeMeetup: 
					imgItem.setImageResource(R.drawable.meetup);
					break;
				case MyConstants.SocialTypeTagged: 
					imgItem.setImageResource(R.drawable.tagged);
					break;
				case MyConstants.SocialTypeAskfm: 
					imgItem.setImageResource(R.drawable.ask_fm);
					break;
				case MyConstants.SocialTypeMeetMe: 
					imgItem.setImageResource(R.drawable.meet_me);
					break;
				case MyConstants.SocialTypeClassmates: 
					imgItem.setImageResource(R.drawable.classmates);
					break;
				case MyConstants.SocialTypeSnapchat: 
					imgItem.setImageResource(R.drawable.snapchat);
					break;
				case MyConstants.SocialTypePath: 
					imgItem.setImageResource(R.drawable.path);
					break;
				default: 
					// Unknown social network ids get the generic social icon.
					imgItem.setImageResource(R.drawable.other_social);
					break;
			}
		}

        return convertView;
    }

}
