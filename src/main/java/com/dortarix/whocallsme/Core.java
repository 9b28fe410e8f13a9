/*
 * Shows one of two panels: a list of recorded callers, or a web search results page for one
 * number, which can then be saved as a "Spam" contact. onCreate reads an optional "number" extra,
 * which the call notification from IncomingCall supplies, and opens the search panel for it;
 * without the extra it opens the list and tries to show an interstitial ad. The static layouts and
 * the PhoneEntryManager are set up in onCreate before either panel method runs, and the manager is
 * shared with IncomingCall. Pressing back while the search panel is showing returns to the list
 * instead of leaving the activity.
 */
package com.dortarix.whocallsme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class Core extends Activity {

	public static PhoneEntryManager phoneEntryManager;
	private static RelativeLayout incoming_rl;
	private static TableLayout nocall_rl;
	private static Context mContext;
	public static InterstitialAd interstitial;
	public static boolean isAdShown = false;
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn;
		// nocall_rl being GONE means the search panel is the one showing, so back rebuilds the
		// list rather than finishing the activity; once the list is visible, back falls through to
		// the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && nocall_rl.getVisibility() == View.GONE){
			openListPanel();
			rtn = true;
		}else{
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_core);
		mContext = this;
		Bundle bundle = getIntent().getExtras(); 
		String incomingNumber = null;
		if(bundle!=null && bundle.containsKey("number")){
			incomingNumber = bundle.getString("number");
		}
		
		// Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();

	    // Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

	    // Load ad into Interstitial Ads
	    interstitial.loadAd(adRequest);
	    // The flag is static and would otherwise keep its value from an earlier instance of this
	    // activity, so it is reset for each new instance.
	    isAdShown = false;
	    // The ad is only attempted when the activity was opened without a number, so opening it
	    // from the call notification goes straight to the search.
	    if(!isAdShown && incomingNumber==null){
	    	// Poll until the interstitial has loaded, then show it once
	    	new Thread(){
		    	public void run(){
		    		// Every 500 ms this checks on the UI thread whether the ad has loaded. The
		    		// loop ends once show has run or the activity is destroyed.
		    		while(!isAdShown && !isDestroyed()){
		    			try{Thread.sleep(500);}catch(Exception e){}
		    			runOnUiThread(new Runnable() {
		    	            @Override
		    	            public void run() {
		    	            	// The check runs on the UI thread because the interstitial is
		    	            	// created and shown there; until the ad has loaded, each pass does
		    	            	// nothing and the thread sleeps again.
		    	            	if(interstitial.isLoaded()){
	    	            			interstitial.show();
	    	            			isAdShown = true;
	    	            		}
		    	            }
		    	        });
		    		}
		    	}
		    }.start();
	    }
		
		incoming_rl = (RelativeLayout)findViewById(R.id.incoming_rl);
		incoming_rl.setVisibility(View.GONE);
		nocall_rl = (TableLayout)findViewById(R.id.nocall_rl);
		nocall_rl.setVisibility(View.GONE);
		
		// The manager is static and may already have been created by IncomingCall or by an earlier
		// instance, so it is only built once per process.
		if (phoneEntryManager == null) {
			phoneEntryManager = new PhoneEntryManager();
			phoneEntryManager.setContext(mContext);
		}
		// Trims the stored calls to the 30 newest before any list is built; for example, with 35
		// entries the ones at sorted positions 30 to 34 are deleted, leaving 30.
		phoneEntryManager.cleanUpPhoneEntries(30);
		if(incomingNumber!=null){
			openSearchPanel(incomingNumber);
		}else{
			openListPanel();
		}
	}
	
	/**
	 * Rebuilds the list panel from scratch on each call, removing the old views and adding a new
	 * ListView filled with all entries, newest first. It is called from onCreate and from the back
	 * key.
	 */
	public void openListPanel(){
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
				nocall_rl.setVisibility(View.VISIBLE);
				nocall_rl.removeAllViews();
				incoming_rl.setVisibility(View.GONE);
				ListView list = new ListView(mContext);
				nocall_rl.addView(list);
				List<PhoneEntry> entries = phoneEntryManager.getPhoneEntries();
				SimpleExpandableListItemAdapter mAdapter = new SimpleExpandableListItemAdapter(mContext, entries);
				list.setAdapter(mAdapter);
				
				// With no recorded calls, an icon and a welcome text are added to the panel after
				// the empty ListView.
				if(entries.size()==0){
					ImageView img = new ImageView(mContext);
					img.setBackground(getResources().getDrawable(R.drawable.big_icon));
					img.setImageAlpha(200);
					nocall_rl.addView(img);
					TextView tv = new TextView(mContext);
					nocall_rl.addView(tv);
					tv.setTextColor(Color.BLACK);
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					tv.setText("Thanks for choosing \"WhoCallsMe\"!\n\n" +
							"Call guard is just installed.\n" +
							"If you get a call from unknown number, it will search on internet.\n" +
							"And it will save the number as a list.\n" +
							"You can add it as a spam in your contact with one buttone click.");
				}
            }
        });
	}
	
	/**
	 * Shows the search panel for one number. It is reached from onCreate with the notification's
	 * number and from a tap on a list row. The report button is rebound on every call, so it
	 * always saves the number last opened.
	 */
	public void openSearchPanel(final String incomingNumber){
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
				incoming_rl.setVisibility(View.VISIBLE);
				nocall_rl.setVisibility(View.GONE);
				
				WebView webview = (WebView) findViewById(R.id.webview);
				webview.setWebViewClient(new WebViewClient() {
					// Returning false makes the WebView load followed links itself instead of
					// passing them to another app.
					public boolean shouldOverrideUrlLoading(WebView view, String url){
						return false;
					}
				});
				webview.setOnKeyListener(new View.OnKeyListener() {
	                 
	                  public boolean onKey(View v, int keyCode, KeyEvent event) {
	                       
	                       // When the WebView has focus, back first steps through its page
	                       // history. When there is no history left, false is returned, so the key
	                       // reaches onKeyDown and the list panel opens.
	                       if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                               WebView web = (WebView) v;
	                               
	                               switch (keyCode) {
	                               case KeyEvent.KEYCODE_BACK:
	                                       if (web.canGoBack()) {
	                                               web.goBack();
	                                               return true;
	                                       }
	 
	                                       break;
	                               }
	                       }
	                       
	                       return false;
	               }
	        });
				webview.getSettings().setJavaScriptEnabled(true);
				webview.loadUrl("https://www.google.com/search?q=" + incomingNumber);
				
				Button reportButton = (Button)findViewById(R.id.reportButton);
				reportButton.setText("Save it as a spam");
				reportButton.setTextColor(Color.WHITE);
				reportButton.setBackground(Core.this.getResources().getDrawable(R.drawable.bigexplain));
				reportButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	reportContact(incomingNumber);
	                }
		        });
            }
        });
	}
	
	/**
	 * Opens the contacts app's show-or-create flow for this number, with the name prefilled as
	 * "Spam"; the user finishes saving it there.
	 */
	public void reportContact(String number){
        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, ContactsContract.Contacts.CONTENT_URI);

        // setData replaces the Contacts content URI given to the constructor, so the intent
        // carries the tel: number as its data.
        intent.setData(Uri.parse("tel:" + number));
        intent.putExtra(ContactsContract.Intents.Insert.NAME, "Spam");
        startActivity(intent);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.core, menu);
		return true;
	}
	
	/**
	 * Builds one expandable card per PhoneEntry: the title shows the number and call time, and the
	 * expanded content is an empty layout.
	 */
	private static class SimpleExpandableListItemAdapter extends ExpandableListItemAdapter<PhoneEntry> {

        private Context mContext;

        private SimpleExpandableListItemAdapter(final Context context, final List<PhoneEntry> items) {
            super(context, R.layout.activity_expandablelistitem_card, R.id.activity_expandablelistitem_card_title, R.id.activity_expandablelistitem_card_content, items);
            mContext = context;
        }

        @Override
        public View getTitleView(final int position, final View convertView, final ViewGroup parent) {
            RelativeLayout rl = (RelativeLayout)convertView;
            if (rl == null) {
                rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.list_content, null);
            }
            // The listener is attached again on each bind because recycled views arrive through
            // convertView, and the position it captures must be the current one. The cast to Core
            // only holds because openListPanel builds this adapter with the activity itself as its
            // context.
            rl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	((Core)SimpleExpandableListItemAdapter.this.mContext).openSearchPanel(getItem(position).phoneNumber);
                }
            });
            
            TextView title_tv = (TextView)rl.findViewById(R.id.phone_textview);
            title_tv.setText(getItem(position).phoneNumber);
            title_tv.setTextColor(Color.BLACK);
            TextView date_tv = (TextView)rl.findViewById(R.id.date_textview);
            Calendar cal = Calendar.getInstance();
            // The stored date is epoch milliseconds. It is shown as month/day/year with 24-hour
            // time, using the device's default time zone.
            cal.setTimeInMillis(getItem(position).date);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            date_tv.setText(sdf.format(cal.getTime()));
            date_tv.setTextColor(Color.BLUE);
            
            return rl;
        }

        @Override
        public View getContentView(final int position, final View convertView, final ViewGroup parent) {
            // Returns the recycled view, or an empty RelativeLayout, so expanding a card shows
            // nothing.
            RelativeLayout rl = (RelativeLayout)convertView;

            if (rl == null) {
                rl = new RelativeLayout(mContext);
            }
            
            return rl;
        }

    }
}
