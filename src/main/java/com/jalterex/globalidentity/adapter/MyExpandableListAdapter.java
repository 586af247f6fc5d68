/*
 * Fills an ExpandableListView with named groups of contact numbers, emails and social network
 * entries. The groups list fixes how many groups there are and in what order, and each name is the
 * key into dataCollections for that group's children. getChild, getChildrenCount and getChildView
 * all go through this name lookup. Child rows get a value text and an icon chosen by type; group
 * rows show the name in the app's custom font. The mapping from type to icon matches
 * EditProfileListAdapter, so a new type id has to be added in both.
 */
package com.jalterex.globalidentity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalterex.globalidentity.JalteRexApplication;
import com.jalterex.globalidentity.R;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;

import java.util.List;
import java.util.Map;

public class MyExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Has to be an Activity, because getChildView inflates through getLayoutInflater.
     */
    private Activity context;
    /**
     * Every name in groups must be a key here; a missing key makes get return null, and the child
     * methods then throw NullPointerException.
     */
    private Map<String, List<Object>> dataCollections;
    private List<String> groups;

    public MyExpandableListAdapter(Activity context, List<String> groups, Map<String, List<Object>> dataCollections) {
        this.context = context;
        this.dataCollections = dataCollections;
       
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Name first, then index. For example, with groups ["Phones","Emails"], group 1 child 0 is
        // dataCollections.get("Emails").get(0).
        return dataCollections.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position serves as the id, so ids are unique only within one group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        Object child = getChild(groupPosition, childPosition);

        // The inflater is taken on every call, even when convertView is reused.
        LayoutInflater inflater = context.getLayoutInflater();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_child_item, null);
        }

        TextView txtItem = (TextView) convertView.findViewById(R.id.txtItem);
        ImageView imgItem = (ImageView) convertView.findViewById(R.id.imgItem);
        // The runtime class picks the text field and the icon set; the three model classes are
        // distinct, so at most one branch runs.
        if(child instanceof Model.ContactNumber)
        {
        	Model.ContactNumber contact = (Model.ContactNumber) child;
        	txtItem.setText(contact.Number);
        	if(contact.ContactNumberTypeId == MyConstants.ContactTypeHome)
        		imgItem.setImageResource(R.drawable.home_phone);
        	else if(contact.ContactNumberTypeId == MyConstants.ContactTypeMobile)
        		imgItem.setImageResource(R.drawable.mobile_phone);
        	else if(contact.ContactNumberTypeId == MyConstants.ContactTypeWork || contact.ContactNumberTypeId == MyConstants.ContactTypeOther)
        		imgItem.setImageResource(R.drawable.office_phone);
        }
        else if(child instanceof Model.Email)
        {
        	Model.Email email = (Model.Email) child;
        	txtItem.setText(email.EmailId);
        	if(email.EmailTypeId == MyConstants.EmailTypeWork)
        		imgItem.setImageResource(R.drawable.work_email);
        	else if(email.EmailTypeId == MyConstants.EmailTypeOther)
        		imgItem.setImageResource(R.drawable.other_mail);
        	else if(email.EmailTypeId == MyConstants.EmailTypePersonal)
        		imgItem.setImageResource(R.drawable.personal_mail);
        }
        else if(child instanceof Model.SocialNetwork)
        {
        	Model.SocialNetwork social = (Model.SocialNetwork) child;
        	txtItem.setText(social.Value);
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

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is the size of the list stored under the group's name.
        return dataCollections.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is its position, which the framework does not treat as stable because
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String groupName = (String) getGroup(groupPosition);

        if (convertView == null) {
            // The inflater is fetched only when a new group view must be made.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_item, null);
        }

        TextView item = (TextView) convertView.findViewById(R.id.groupName);
        // The typeface is set on every bind, so reused group views always use the app's custom
        // font.
        item.setTypeface(JalteRexApplication.getInstance().getCustom_font());
        item.setText(groupName);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list view that ids are not stable, so it does not reuse them to track
        // rows when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so child click listeners on the list receive taps on any row.
        return true;
    }
}
