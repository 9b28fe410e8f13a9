/*
 * Watches the phone's call state and flags calls from numbers that are not in the contacts. The
 * first broadcast registers one static PhoneStateListener with TelephonyManager. When a call
 * rings, the listener compares the incoming number, with formatting removed, against every
 * contact's phone numbers. For an unknown number it posts a notification that opens Core with that
 * number, and records the call through the PhoneEntryManager shared with Core. The listener reads
 * the static context and resolver, which each broadcast refreshes.
 */
package com.dortarix.whocallsme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCall extends BroadcastReceiver {
       
	private static Context mContext;
	private static ContentResolver contentResolver;
	private static MyPhoneStateListener phoneListener;
        
  @Override
  public void onReceive(Context context, Intent intent) { 
  	   // These statics are overwritten on every broadcast, so the listener always uses the context
  	   // and resolver from the latest one.
  	   mContext = context;
  	   contentResolver = mContext.getContentResolver();
       /* Telephony Service Manager Object. */
       TelephonyManager tmgr;
               
       /* Get telephony system-service. */
       try {
           /* Fetch an instance of TelephonyManager */
           tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					
           /* Create a new PhoneStateListener to get call state */
           if(phoneListener == null) {
           	// The null check keeps repeated broadcasts from registering more listeners, so each
           	// state change is handled once per process.
           	phoneListener = new MyPhoneStateListener();
           	/* Monitor call state change only. */
           	tmgr.listen(phoneListener,
               PhoneStateListener.LISTEN_CALL_STATE);
           }
					
       } catch(Exception e)   {
           // Any failure while getting the service or registering is only logged, and the
           // broadcast is otherwise ignored.
           Log.e("WhoCallsMe", " " + e);
       }
    }
         
    /* Custom PhoneStateListener */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state,String incomingNumber){
            switch(state){
            case TelephonyManager.CALL_STATE_IDLE:
            	break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                /* A call is dialing, active or on hold. */
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	/* Only report numbers that do not belong to a saved contact. */
            	boolean shouldReport = true;
            	// Compared without formatting, like each contact number below.
            	String strippedNumber = incomingNumber.replace("(", "").replace(")", "").replace("-", "").replace("+", "").replace(" ", "");
            	// All contacts are scanned. For each contact that has a phone number, a second
            	// query fetches its phone rows by contact id.
            	Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            	if(cursor.moveToFirst()){
            		do {
            			String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            			// HAS_PHONE_NUMBER is read as a string and parsed; a value above zero
            			// means the contact has at least one number.
            			if (Integer.parseInt(cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
            				Cursor pCur = contentResolver.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);   
            				String contactNumber = null;
            				while(pCur.moveToNext()) {
            					contactNumber = pCur.getString(pCur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
            					// Strips formatting before comparing, e.g. "+1 (555) 010-0000"
            					// becomes "15550100000".
            					contactNumber = contactNumber.replace("(", "").replace(")", "").replace("-", "").replace("+", "").replace(" ", ""); 
            					// The match is exact after stripping, so a stored number that
            					// includes a country code only matches an incoming number that
            					// also includes it.
            					if(contactNumber.equals(strippedNumber)){
            						shouldReport = false;
            						// The break leaves the phone-row loop, and the outer do-while
            						// also stops because shouldReport is now false.
            						break;
            					}
            				}
            				pCur.close();
            			}
            		} while (cursor.moveToNext() && shouldReport);
            	}
            	cursor.close();
                Log.e("WhoCallsMe", incomingNumber + " incoming");

                if(shouldReport){
                	NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    int icon = R.drawable.ic_launcher;  
               		long when =  System.currentTimeMillis();
               		Notification n = new Notification(icon, "", when);
                        
                    n.icon = icon;
                    n.when = when;
               		// The notification is dismissed when tapped, and shows a count of 1 when the
               		// launcher supports it.
               		n.number = 1;
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                        
               		Intent intent = new Intent(mContext, Core.class);
               		Bundle bundle = new Bundle();
            	    bundle.putString("number", incomingNumber);
            	    intent.putExtras(bundle);   
                        	
                        	// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier
                        	// PendingIntent for Core. Without it, the existing one would keep its
                        	// old extras and open the previous caller's number.
                        	n.setLatestEventInfo(mContext, "WhoCallsMe", "Check here for " + incomingNumber, PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                    
                    // ARGB colour for the notification LED, blinking on for 5000 ms and off for
                    // 1000 ms.
                    n.ledARGB= 0xEE11EE11;  
                    n.ledOnMS=5000;//Set led blink  
                    n.ledOffMS=1000;  
                    n.flags|=Notification.FLAG_SHOW_LIGHTS;
                    // The fixed id 4097 means each new unknown call replaces the previous
                    // notification instead of adding another.
                    notificationManager.notify(4097, n);
                    // Core may never have run in this process, so the shared manager is created
                    // here with the receiver's context.
                    if (Core.phoneEntryManager == null) {
            			Core.phoneEntryManager = new PhoneEntryManager();
                        Core.phoneEntryManager.setContext(mContext);
            		}
                    // The call is stored with the current time and appears at the top of Core's
                    // list, which is sorted newest first.
                    Core.phoneEntryManager.addPhoneEntry(incomingNumber, System.currentTimeMillis());
                }
                break;
            default:
            }
        }
    };
}
