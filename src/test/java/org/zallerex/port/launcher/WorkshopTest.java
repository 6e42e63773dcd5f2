/*
 * Plays the Workshop screen through Robolectric in a 1280×720 landscape window against
 * SteamServer's 24-item catalogue on a local port. The HTTP server answers on its own threads, so
 * every check goes through await, which runs the main looper and sleeps until the screen or files
 * catch up. Views are found by text or content description through LaunchTest's helpers, and
 * installs are checked in active.tsv under WorkshopStore.root and in the Launch screen's mod
 * count.
 */
package org.zallerex.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.zallerex.stubs.SteamServer;

/** The Workshop page end to end, as a player uses it, against the Steam stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class WorkshopTest {
    private WorkshopActivity activity;

    @Before
    public void start() throws Exception {
        SteamServer.start();
        // Ensures WorkshopStore.get builds a new store for this test's application.
        ReflectionHelpers.setStaticField(WorkshopStore.class, "instance", null);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /** Waits in real time, letting the page's polling and posted work run. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 800 rounds: each runs main-looper work due within the next 50 ms of
        // Robolectric's clock, then sleeps 10 ms of real time for the server and download threads,
        // so about 8 s of sleeping in all; the final assertTrue fails the test if the condition
        // never held.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(WorkshopActivity.class).setup().get();
        // 24 is the whole unfiltered catalogue, so this waits for the first browse page to arrive.
        await(() -> shows("24 community creations"));
    }

    private boolean shows(String part) {
        return LaunchTest.shows(root(), part);
    }

    /**
     * Takes the first TextView, in LaunchTest.texts order, whose text starts with prefix, so a
     * label with a count such as Installed 3 matches Installed; null when none does.
     */
    private TextView starting(View scope, String prefix) {
        for (TextView view : LaunchTest.texts(scope)) if (view.getText().toString().startsWith(prefix)) return view;
        return null;
    }

    private void click(String prefix) throws InterruptedException {
        await(() -> starting(root(), prefix) != null);
        starting(root(), prefix).performClick();
    }

    /** Clicks a button in the card that shows title. */
    private void clickIn(String title, String button) {
        // Climbs from the title's view through its parents until one holds the button, so the
        // click hits the nearest enclosing card's button rather than another card's.
        View scope = LaunchTest.find(root(), title);
        assertNotNull(title, scope);
        while (LaunchTest.find(scope, button) == null) scope = (View) scope.getParent();
        LaunchTest.find(scope, button).performClick();
    }

    /**
     * Depth-first in child order, returns the first shown view of type; a non-null description
     * must equal the content description exactly, while null matches any.
     */
    private static <T extends View> T first(View view, Class<T> type, String description) {
        if (type.isInstance(view) && view.isShown()
            && (description == null || description.contentEquals(String.valueOf(view.getContentDescription()))))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, description);
                if (found != null) return found;
            }
        return null;
    }

    /** The first title under the creation count. */
    private String firstCard() {
        List<TextView> texts = LaunchTest.texts(root());
        // Relies on the first card's title being the text right after the count line.
        for (int i = 0; i < texts.size() - 1; i++)
            if (texts.get(i).getText().toString().endsWith(" community creations")) return texts.get(i + 1).getText().toString();
        return null;
    }

    /** The game's list of active mods; empty while it is not written yet. */
    private String activeList() {
        try {
            // A missing file reads as empty, so awaits can poll before the list is first written.
            return Files.readString(new File(WorkshopStore.root(activity), "active.tsv").toPath());
        } catch (java.io.IOException notYet) {
            return "";
        }
    }

    private void install(String... titles) throws Exception {
        for (String title : titles) clickIn(title, "Download");
        await(() -> starting(root(), "Installed " + titles.length) != null);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void exploreSearchesFiltersSortsAndPages() throws Exception {
        open();
        // The default order is by trend and item 0 has trend 0, the lowest, so it leads.
        assertEquals("Desert Runner", firstCard());
        // 24 items at 10 per page make 3 pages.
        assertNotNull(LaunchTest.find(root(), "1 / 3"));
        await(() -> first(root(), ImageView.class, null).getDrawable() != null);
        click("Next");
        await(() -> LaunchTest.find(root(), "2 / 3") != null);
        click("Previous");
        await(() -> LaunchTest.find(root(), "1 / 3") != null);

        click("Cars");
        // The items tagged Car are those at indexes 0, 5, 10, 15 and 20, so five.
        await(() -> shows("5 community creations"));
        click("All");
        await(() -> shows("24 community creations"));
        first(root(), EditText.class, null).setText("loop");
        click("Search");
        // loop occurs in two titles and in no tag or other description text.
        await(() -> shows("2 community creations"));
        assertNotNull(LaunchTest.find(root(), "Canyon Loop"));
        assertNotNull(LaunchTest.find(root(), "Loop Pieces"));

        first(root(), EditText.class, null).setText("");
        click("Search");
        await(() -> shows("24 community creations"));
        click("Trending");
        shadowOf(dialog()).clickOnItem(1);
        // Red Dawn is item 23, with the latest update time, so it leads only the newest-first
        // order; the second sort option must give that order.
        await(() -> "Red Dawn".equals(firstCard()));
    }

    @Test
    public void detailsShowTheDescriptionWithItsMarkupCleaned() throws Exception {
        open();
        clickIn("Desert Runner", "Details");
        View details = dialog().getWindow().getDecorView();
        // The h1 and b tags are dropped, the url tag becomes its text with the address in
        // brackets, and the img tag goes away with its address, as the next two checks confirm.
        assertNotNull(LaunchTest.find(details, "Desert Runner\nCar for Zallerex. Author page (https://example.org/0)"));
        assertFalse(LaunchTest.shows(details, "[b]"));
        assertFalse(LaunchTest.shows(details, "shot0.png"));
    }

    @Test
    public void addByLinkTakesAnIdOrALinkAndKeepsJunkOpen() throws Exception {
        open();
        click("Add by link");
        AlertDialog add = dialog();
        EditText field = first(add.getWindow().getDecorView(), EditText.class, null);
        field.setText("not a link");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(add.isShowing());
        assertEquals("Enter a Zallerex Workshop link or numeric ID", String.valueOf(field.getError()));
        // 2000000005 is item 5, so the details dialog opened next is titled Rusty Pickup.
        field.setText("2000000005");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(add.isShowing());
        await(() -> "Rusty Pickup".equals(String.valueOf(shadowOf(dialog()).getTitle())));

        click("Add by link");
        add = dialog();
        first(add.getWindow().getDecorView(), EditText.class, null)
            .setText("https://steamcommunity.com/sharedfiles/filedetails/?id=2000000010");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Police Cruiser".equals(String.valueOf(shadowOf(dialog()).getTitle())));
    }

    @Test
    public void downloadInstallsThroughAWorkJobWithProgress() throws Exception {
        NotificationManager notifications = org.robolectric.RuntimeEnvironment.getApplication()
            .getSystemService(NotificationManager.class);
        open();
        // Long Haul is item 11, a Track whose 400000-byte file is sent in 16384-byte chunks with
        // 100 ms pauses, about 2.5 s, long enough to see the progress notification.
        clickIn("Long Haul", "Download");
        await(() -> {
            List<Notification> shown = shadowOf(notifications).getAllNotifications();
            CharSequence text = shown.isEmpty() ? null : shown.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            // The 400000 bytes are shown as 400 kB.
            return text != null && text.toString().matches("(?s)Long Haul\n\\d+% · .* / 400 kB\nelapsed: .*");
        });
        await(() -> starting(root(), "Installed 1") != null);
        assertEquals(0, shadowOf(notifications).size());
        click("Installed 1");
        assertNotNull(LaunchTest.find(root(), "Long Haul"));
        String[] lines = activeList().split("\n");
        // Header: a marker word then two flags, both off; the master switch test shows the first
        // set by that switch and the second by development mode.
        assertEquals("CDWORKSHOP1\t0\t0", lines[0]);
        // A mod line holds the ID, the size in bytes, the update time (1700000000 plus 11 days of
        // 86400 s gives 1700950400) and its payload's path under items/<id>/.
        assertTrue(lines[1].startsWith("2000000011\t400000\t1700950400\titems/2000000011/"));

        Launch launch = Robolectric.buildActivity(Launch.class).setup().windowFocusChanged(true).get();
        await(() -> LaunchTest.find(launch.getWindow().getDecorView(), "1/1 mods active") != null);
    }

    @Test
    public void aBrokenDownloadFailsWithItsReasonAndCanBeRetriedRemovedOrCancelled() throws Exception {
        open();
        // Broken Bus is item 4, whose CPK carries a corrupted zip checksum, so its install fails
        // with this reason.
        clickIn("Broken Bus", "Download");
        click("Downloads");
        await(() -> shows("Download failed") && shows("Workshop archive checksum failed"));
        // Reading the served count before Retry proves the file is fetched again.
        int served = SteamServer.FILES.get();
        click("Retry");
        await(() -> SteamServer.FILES.get() > served && shows("Download failed") && shows("Remove"));
        click("Remove");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !shows("Broken Bus"));

        click("Explore");
        await(() -> shows("Long Haul"));
        clickIn("Long Haul", "Download");
        click("Downloads");
        // Long Haul's slow transfer leaves time to cancel it in flight, and a cancelled item never
        // reaches the active list.
        click("Cancel download");
        await(() -> shows("Cancelled"));
        assertFalse(activeList().contains("2000000011"));
    }

    @Test
    public void installedModsCanBeReorderedDisabledAndRemoved() throws Exception {
        open();
        install("Desert Runner", "Canyon Loop", "Bridge Kit");
        click("Installed 3");
        await(() -> activeList().split("\n").length == 4);
        first(root(), TextView.class, "Move up: Bridge Kit").performClick();
        // Moving Bridge Kit up one place puts it ahead of Canyon Loop.
        await(() -> activeList().matches("(?s)CDWORKSHOP1\t0\t0\n1108844007\t.*\n2000000007\t.*\n2000000001\t.*"));
        View canyon = LaunchTest.find(root(), "Canyon Loop");
        while (first(canyon, Switch.class, null) == null) canyon = (View) canyon.getParent();
        first(canyon, Switch.class, null).performClick();
        // A disabled mod stays installed but leaves the active list.
        await(() -> !activeList().contains("2000000001"));
        first(root(), TextView.class, "Remove: Desert Runner").performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> starting(root(), "Installed 2") != null);
        assertFalse(activeList().contains("1108844007"));
        click("Delete all");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> starting(root(), "Installed 0") != null);
        assertEquals("CDWORKSHOP1\t0\t0\n", activeList());
        // Removed files go when the game is started next.
        File items = new File(WorkshopStore.root(activity), "items");
        // All three installed payloads are still on disk at this point.
        assertEquals(3, Files.walk(items.toPath()).filter(Files::isRegularFile).count());
        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        LaunchTest.find(launch.getWindow().getDecorView(), "Play").performClick();
        assertEquals(0, Files.walk(items.toPath()).filter(Files::isRegularFile).count());
    }

    @Test
    public void masterSwitchAndDevelopmentModeChangeTheManifestHeader() throws Exception {
        open();
        install("Desert Runner");
        click("Installed 1");
        first(root(), Switch.class, null).performClick();
        await(() -> activeList().startsWith("CDWORKSHOP1\t1\t0\n"));
        click("Local mod options");
        first(dialog().getWindow().getDecorView(), Switch.class, null).performClick();
        await(() -> activeList().startsWith("CDWORKSHOP1\t1\t1\n"));
        Launch launch = Robolectric.buildActivity(Launch.class).setup().windowFocusChanged(true).get();
        // With the first flag set, the Launch screen counts none of the one installed mod as
        // active.
        await(() -> LaunchTest.find(launch.getWindow().getDecorView(), "0/1 mods active") != null);
    }

    @Test
    public void headerShowsWhetherTheSteamApiAnswers() throws Exception {
        open();
        await(() -> LaunchTest.find(root(), "● Steam API\nonline") != null);
        SteamServer.stop();
        try {
            LaunchTest.find(root(), "● Steam API\nonline").performClick();
            await(() -> LaunchTest.find(root(), "● Steam API\noffline") != null);
        } finally {
            // The server is static and shared, so it is restarted even if the check fails, for the
            // tests that follow.
            SteamServer.start();
        }
    }
}
