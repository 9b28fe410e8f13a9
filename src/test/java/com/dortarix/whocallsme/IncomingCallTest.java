/*
 * Tests IncomingCall. A phone-state broadcast registers a listener held in the static field
 * phoneListener, and ShadowTelephonyManager.setCallState then drives that listener. A ringing
 * number that matches none of the contacts served by ContactsStandIn gets a notification and is
 * stored through Core.phoneEntryManager; a contact's number gets neither.
 */
package com.dortarix.whocallsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.List;

import host.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private Application app;
    private ShadowTelephonyManager telephony;
    private ContactsStandIn contacts;

    @Before
    public void newProcess() throws Exception {
        // phoneListener is private and static, so it is cleared by reflection; otherwise a
        // listener left from an earlier test would stop the first broadcast here from registering
        // one.
        Field listener = IncomingCall.class.getDeclaredField("phoneListener");
        listener.setAccessible(true);
        listener.set(null, null);
        Core.phoneEntryManager = null;
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // Registered under the contacts authority so IncomingCall's queries reach it; contact 1
        // holds one formatted number.
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        contacts.addContact("+1 (555) 010-0000");
    }

    private void phoneStateBroadcast() {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Idling the main looper runs the receiver before the test sets any call state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * A manager that is still null means nothing has been stored yet.
     */
    private int stored() {
        if (Core.phoneEntryManager == null) return 0;
        return Core.phoneEntryManager.getPhoneEntries().size();
    }

    @Test
    public void unknownNumberIsNotifiedAndStoredAndAContactsNumberIsNot() {
        phoneStateBroadcast();

        // Written with no plus sign, spaces, brackets or dash, this number is still expected to
        // count as contact 1's number.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "15550100000");
        assertTrue(notifications().isEmpty());
        assertEquals(0, stored());

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550199");
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Check here for 5550199", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow exposes the intent wrapped in the notification's PendingIntent: it opens Core
        // with the number extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Core.class.getName(), opens.getComponent().getClassName());
        assertEquals("5550199", opens.getStringExtra("number"));
        assertEquals("5550199", Core.phoneEntryManager.getPhoneEntries().get(0).phoneNumber);
        assertEquals(1, stored());
    }

    @Test
    public void aContactsLaterNumberAndAFormattedIncomingNumberAreKnown() {
        // Contact 2 has two numbers; ringing its second one checks that all of a contact's numbers
        // are looked at, not only the first.
        contacts.addContact("555-0100", "555-0111");
        phoneStateBroadcast();

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550111");
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+1 (555) 010-0000");

        assertTrue(notifications().isEmpty());
        assertEquals(0, stored());
    }

    @Test
    public void idleAndOffHookDoNothing() {
        phoneStateBroadcast();

        // Only the ringing state leads to a notification or a stored entry.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550199");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "5550199");

        assertTrue(notifications().isEmpty());
        assertEquals(0, stored());
    }

    @Test
    public void aSecondBroadcastRegistersNoSecondListener() {
        // If the second broadcast added a listener, one ring would store two entries instead of
        // one.
        phoneStateBroadcast();
        phoneStateBroadcast();

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550199");

        assertEquals(1, stored());
    }
}
