package com.jalterex.globalidentity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows the help page that ships with the app in its assets.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help1);

		//  Setup action bar for navigation
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#da4336")));
		setTitle(getString(R.string.help));

		//  The action bar title closes the screen, as the back button does
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View title = findViewById(abTitleId);
		if (title != null) title.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				HelpActivity.this.finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/help.html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch(item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}
}
