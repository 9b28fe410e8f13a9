/*
 * Robolectric tests of the Core activity. Each test starts from cleared static state and a UTC
 * default zone, seeds call entries through a PhoneEntryManager on the application context, then
 * starts Core with or without a "number" extra. Without the extra Core shows the list panel
 * nocall_rl; with it Core shows incoming_rl, whose WebView loads a web search for the number. The
 * helpers read the list through its adapter and check which of the two panels is visible.
 */
package com.dortarix.whocallsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private static final long JAN_2_2026 = 1767322800000L; // 01/02/2026 03:00:00 UTC

    private PhoneEntryManager manager;

    @Before
    public void newProcess() {
        // Stored dates are epoch milliseconds, so the expected date strings only hold if rows are
        // formatted in UTC whatever the machine's zone is.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        manager = new PhoneEntryManager();
        manager.setContext(RuntimeEnvironment.getApplication());
        // The field is static and would otherwise carry entries from an earlier test in the same
        // JVM; startKeepsTheNewest30Numbers reads it after start, so Core must set it again.
        Core.phoneEntryManager = null;
    }

    /**
     * A null number sends no extra, which gives the list screen; setup() runs the activity through
     * create, start and resume before it is returned.
     */
    private Core start(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Core.class);
        if (number != null) intent.putExtra("number", number);
        return Robolectric.buildActivity(Core.class, intent).setup().get();
    }

    private static ListView list(Core core) {
        // The list is taken to be child 0 of the panel, with the welcome image and text at
        // children 1 and 2, as emptyListShowsTheWelcomeTextAndImage checks.
        return (ListView) ((ViewGroup) core.findViewById(R.id.nocall_rl)).getChildAt(0);
    }

    private static View row(Core core, int position) {
        // Asks the adapter for a new row view with no recycled view, so the row is read straight
        // from the adapter.
        return list(core).getAdapter().getView(position, null, list(core));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean listShown(Core core) {
        return core.findViewById(R.id.nocall_rl).getVisibility() == View.VISIBLE
                && core.findViewById(R.id.incoming_rl).getVisibility() == View.GONE;
    }

    private static String loadedUrl(Core core) {
        // Asserts that the search panel is the visible one before reading the WebView shadow's
        // last loaded URL.
        assertEquals(View.VISIBLE, core.findViewById(R.id.incoming_rl).getVisibility());
        assertEquals(View.GONE, core.findViewById(R.id.nocall_rl).getVisibility());
        return shadowOf((WebView) core.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void listShowsStoredNumbersNewestFirstWithTheirDates() {
        manager.addPhoneEntry("5550101", JAN_2_2026);
        // 65000 ms is 1 min 5 s, so this row reads 03:01:05 and, being the newer entry, comes
        // first.
        manager.addPhoneEntry("5550102", JAN_2_2026 + 65000);
        Core core = start(null);

        assertTrue(listShown(core));
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list(core).getAdapter().getCount(); i++) {
            View row = row(core, i);
            rows.add(text(row, R.id.phone_textview) + " " + text(row, R.id.date_textview));
        }
        assertEquals(Arrays.asList("5550102 01/02/2026 03:01:05", "5550101 01/02/2026 03:00:00"), rows);
    }

    @Test
    public void emptyListShowsTheWelcomeTextAndImage() {
        Core core = start(null);
        ViewGroup panel = (ViewGroup) core.findViewById(R.id.nocall_rl);

        assertEquals(0, list(core).getAdapter().getCount());
        assertTrue(panel.getChildAt(1) instanceof ImageView);
        assertTrue(((TextView) panel.getChildAt(2)).getText().toString().startsWith("Thanks for choosing \"WhoCallsMe\"!"));
    }

    @Test
    public void numberExtraOpensTheWebSearchForIt() {
        Core core = start("5550123");

        assertEquals("https://www.google.com/search?q=5550123", loadedUrl(core));
        assertEquals("Save it as a spam", text(core.getWindow().getDecorView(), R.id.reportButton));
    }

    @Test
    public void tappingARowOpensTheWebSearchForItsNumber() {
        manager.addPhoneEntry("5550101", JAN_2_2026);
        Core core = start(null);

        ((View) row(core, 0).findViewById(R.id.phone_textview).getParent()).performClick();

        assertEquals("https://www.google.com/search?q=5550101", loadedUrl(core));
    }

    @Test
    public void buttonOpensTheContactScreenToSaveTheNumberAsSpam() {
        Core core = start("5550123");

        core.findViewById(R.id.reportButton).performClick();

        // The shadow hands back the intent Core passed to startActivity, so its action, tel: data
        // and name extra can be checked.
        Intent started = shadowOf(core).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, started.getAction());
        assertEquals(Uri.parse("tel:5550123"), started.getData());
        assertEquals("Spam", started.getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    @Test
    public void backReturnsFromTheSearchToTheListThenLeaves() {
        Core core = start("5550123");

        // A lone ACTION_DOWN leaves the search for the list without finishing; the second press
        // needs both DOWN and UP before the activity is finishing.
        core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(listShown(core));
        assertFalse(core.isFinishing());

        core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(core.isFinishing());
    }

    @Test
    public void startKeepsTheNewest30Numbers() {
        // Each entry's date is just i, so the dates double as the order: higher is newer.
        for (int i = 1; i <= 30; i++) manager.addPhoneEntry("555" + i, i);
        start(null);
        assertEquals(30, Core.phoneEntryManager.getPhoneEntries().size());

        // That gives 35 entries; keeping the newest 30 drops dates 1 to 5, leaving 35 first and 35
        // - 29 = 6 last.
        for (int i = 31; i <= 35; i++) manager.addPhoneEntry("555" + i, i);
        start(null);
        List<PhoneEntry> entries = Core.phoneEntryManager.getPhoneEntries();
        assertEquals(30, entries.size());
        assertEquals(35, entries.get(0).date);
        assertEquals(6, entries.get(29).date);
    }

    @Test
    public void adPollingEndsWhenTheActivityIsDestroyed() throws Exception {
        // Threads present before setup are excluded; the polling thread is the new one whose class
        // is nested in Core. If none is found, polling stays null and join throws.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<Core> controller = Robolectric.buildActivity(Core.class).setup();
        Thread polling = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getClass().getEnclosingClass() == Core.class) polling = thread;
        }

        controller.destroy();
        polling.join(2000);
        assertFalse(polling.isAlive());
    }
}
