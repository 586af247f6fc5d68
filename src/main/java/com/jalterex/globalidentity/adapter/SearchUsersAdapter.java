/*
 * Builds search result rows for users: avatar, full name, code, verified badge, country flag and
 * country name. Every row uses search_item, so getView reuses any recycled view and then
 * overwrites each field, blanking or hiding the ones an item lacks so no stale value stays behind.
 * The country name comes from the application's database helper. The flag is the drawable whose
 * name is the lowercased country code. getView and loadCountryImage share the imgCountry field, so
 * getView must assign it for the current row before it calls loadCountryImage.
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
import java.util.Locale;

//Search Users Adapter
public class SearchUsersAdapter extends ArrayAdapter<Model.User> {
	List<Model.User> content = null;
	private LayoutInflater inflater = null;
	ImageLoader imageLoader = JalteRexApplication.getInstance().getImageLoader();
	Context context;
	/**
	 * Holds the flag view of the row currently being bound. It is rewritten on each getView call
	 * before loadCountryImage reads it.
	 */
	ImageView imgCountry;

	public SearchUsersAdapter(Activity a,List<Model.User> d) {
		super(a, 0, d); // include call to parent constructor here
		this.context=a;
		content = d;
        inflater = (LayoutInflater)a.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 
	    View vi = convertView;
	    Model.User content = this.content.get(position);
	    if (content != null) {
	    	 
	        // There is only one layout here, so any non-null convertView can be filled as it is.
	        if(vi==null){
	            vi = inflater.inflate(R.layout.search_item, parent, false);
	        }
	        		        
	        RoundedCornerNetworkImageView thumbNail = (RoundedCornerNetworkImageView) vi
					.findViewById(R.id.imgUser);
	        
	        // A null or empty URL shows the placeholder. The null setImageUrl call drops any URL a
	        // recycled row still holds.
	        if (content.ProfileImageUrl!=null && content.ProfileImageUrl.length()>0) {
	            
	        	if(imageLoader==null)
	        		imageLoader =JalteRexApplication.getInstance().getImageLoader();
				thumbNail.setImageUrl(content.ProfileImageUrl, imageLoader);
					
			}else{
				thumbNail.setImageUrl(null, imageLoader);
				thumbNail.setImageResource(R.drawable.avatar_placeholder);
			}
	        TextView txtName = (TextView) vi.findViewById(R.id.txtName);
	        txtName.setText(content.FullName);
	        
	        TextView txtCode = (TextView) vi.findViewById(R.id.txtCode);
	        txtCode.setText(content.Code);
	        
	        ImageView imgVerified = (ImageView) vi.findViewById(R.id.imgVerified);
	        
	        imgCountry = (ImageView) vi.findViewById(R.id.imgCountry);
			
	        if(content.IsUserVerified){
	        	imgVerified.setVisibility(View.VISIBLE);
	        }else{
	        	imgVerified.setVisibility(View.GONE);
	        }
	        
	        // Only two-letter codes show a flag and name. For example, "DE" looks up drawable "de"
	        // and its country name, while null or "DEU" hides the flag and empties the name text.
	        if(content.CountryCode!=null && content.CountryCode.length()==2){
	        	imgCountry.setVisibility(View.VISIBLE);
	        	loadCountryImage(content.CountryCode);

		        TextView txtCountry = (TextView) vi.findViewById(R.id.txtCountry);
		        txtCountry.setText(getCountryNameForCode(content.CountryCode));
	        }
	        else{
	        	imgCountry.setVisibility(View.GONE);
	        	TextView txtCountry = (TextView) vi.findViewById(R.id.txtCountry);
			    txtCountry.setText("");
	        }
	    }
	   
	    return vi;
	}
	
	/**
	 * The returned name is set as the row text without further handling.
	 */
	private String getCountryNameForCode(String code){
		return JalteRexApplication.getInstance().getDbHelper().getCountryNameForCode(code);
	}
	
	/**
	 * Turns the code into a drawable name in this app's package, e.g. "GB" becomes "gb". Locale.US
	 * keeps the lowercasing independent of the device locale, so under a Turkish locale "IN" still
	 * becomes "in" and not "ın".
	 */
	private void loadCountryImage(String code){
		
		   // getIdentifier returns 0 when no drawable has that name; no flag is shown then.
		   int resID = context.getResources().getIdentifier(code.toLowerCase(Locale.US) , "drawable", context.getPackageName()); 
		   if(resID>0 ){
			   imgCountry.setImageResource(resID);
		   } else {
			   // Clears a flag left on a recycled row when no drawable matches.
			   imgCountry.setImageDrawable(null);
		   }

	}
}
