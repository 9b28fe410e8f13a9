/*
 * The app's start, kept out of the test suite: it runs the app in its host, Robolectric, as
 * Android would. It rings each number of -Dring with the contacts of -Dcontacts held (both
 * comma-separated; a contact's own numbers apart by ';'), then opens the activity that the manifest names as launcher and prints what
 * the screen shows.
 *   mvn -q test -Dtest=Start -Dring=5550199,15550100000 "-Dcontacts=+1 (555) 010-0000"
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        for (String contact : System.getProperty("contacts", "").split(",")) {
            if (!contact.isEmpty()) contacts.addContact(contact.split(";"));
        }
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        for (String number : System.getProperty("ring", "").split(",")) {
            if (number.isEmpty()) continue;
            System.out.println("ringing: " + number);
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("screen of " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("row " + (i + 1) + ":");
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
