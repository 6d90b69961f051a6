package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/** Track info from a row's long press, on both station screens. */
@RunWith(RobolectricTestRunner.class)
// The named package holds no class: it only gives this test a sandbox of its own, since one that
// other tests used keeps making Robolectric's activity shadow for the screens.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev137436.app236640.dialogs")
public class TrackInfoTest {

    /**
     * The screens' dialogs as Android manages them: Robolectric's activity keeps its own map, which
     * prepares a dialog only when it is made, never dismisses on removeDialog and is not saved on a
     * rotation; this hands those calls back to Activity's own code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // realActivity is the activity this shadow stands behind.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void longPressShowsTheStreamServersStatisticsOrTheTitleOnly() throws Exception {
        for (Class<? extends Activity> type : new Class[] { Radio19474.class, Radio117751.class }) {
            // try-with-resources closes the server before the next type binds 8137 again.
            try (StationServer server = new StationServer()) {
                Host.serveStations(server);
                Host host = new Host();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
                host.run();
                // The server has no statistics page: the title only.
                String first = trackInfo(controller.get(), 0);
                // "|-" means the statistics section is hidden.
                assertEquals(rowTitle(controller.get(), 0) + "|-", first);
                // The 404 answer to the probe counts as a hit.
                assertEquals(1, (int) server.hits.get("/7.html"));
                // Radio19474 remembers the url and does not probe it again; Radio117751 does.
                assertEquals(first, trackInfo(controller.get(), 0));
                assertEquals(type == Radio19474.class ? 1 : 2, (int) server.hits.get("/7.html"));

                // Fields: 7 current, 1 online, 20 peak, 100 max, 5 unique, 64 kbps, title "Morning
                // Show". Together they give "Listeners: 7 (5 unique)".
                server.put("/7.html", "text/html", "<html><body>7,1,20,100,5,64,Morning Show</body></html>");
                String stats = rowTitle(controller.get(), 1) + "\n\nMorning Show|Stream is online\nListeners: 7 (5 unique)\n"
                        + "Peak listeners: 20\nMax listeners: 100\nBitrate: 64 kbps";
                // The probe runs in the background, so the test waits for the info dialog to
                // replace the spinner.
                Dialog info = after(chooseTrackInfo(controller.get(), 1));
                assertEquals(stats, texts(info));
                // A rotation keeps the open dialog and its contents.
                controller.recreate();
                host.run();
                // A new dialog instance, rebuilt from the saved state.
                assertNotSame(info, ShadowDialog.getLatestDialog());
                assertEquals(stats, texts(ShadowDialog.getLatestDialog()));
                ShadowDialog.getLatestDialog().dismiss();

                // A rotation while the spinner shows for an asset whose lookup still runs, before
                // the list is back: the asset that cannot be opened ends the spinner.
                ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
                // The executor only collects the tasks and never runs them, so the lookup is still
                // pending across the recreate.
                chooseTrackInfo(controller.get(), 1);
                AudioItem asset = new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET);
                // Set on the instance about to be recreated, so the rebuilt screen works on an
                // asset that cannot be opened.
                if (controller.get() instanceof Radio19474) {
                    ((Radio19474) controller.get()).trackInfoItem = asset;
                } else {
                    ((Radio117751) controller.get()).trackInfoItem = asset;
                }
                controller.recreate();
                // The default executor is back before the run, so later background work executes.
                ShadowPausedAsyncTask.overrideExecutor(null);
                host.run();
                Dialog latest = ShadowDialog.getLatestDialog();
                assertFalse(latest instanceof ProgressDialog && latest.isShowing());
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void cancelledProbeShowsNothingAndOnlyMissingOrForeignPagesAreRemembered() throws Exception {
        for (Class<? extends Activity> type : new Class[] { Radio19474.class, Radio117751.class }) {
            // Not try-with-resources, because the variable is replaced at the new server below.
            // The finally closes whichever server is current.
            StationServer server = new StationServer();
            try {
                Host.serveStations(server);
                Host host = new Host();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
                host.run();
                Activity screen = controller.get();
                // Cancelling the spinner cancels the probe, held here until then: no info dialog follows.
                List<Runnable> held = new ArrayList<>();
                ShadowPausedAsyncTask.overrideExecutor(held::add);
                Dialog progress = chooseTrackInfo(screen, 0);
                // Cancel first, then run the held probe: it runs only after the cancel, so any
                // result it delivers must be dropped.
                progress.cancel();
                shadowOf(Looper.getMainLooper()).idle();
                ShadowPausedAsyncTask.overrideExecutor(null);
                held.forEach(Runnable::run);
                shadowOf(Looper.getMainLooper()).idle();
                // Still the spinner as the latest dialog: no info dialog was shown.
                assertSame(progress, ShadowDialog.getLatestDialog());
                assertFalse(progress.isShowing());

                // A server that cannot be reached is not remembered: the next try probes again.
                server.close();
                assertEquals(rowTitle(screen, 1) + "|-", trackInfo(screen, 1));
                // A new server with new counts, on the same port now that the old one is closed.
                server = new StationServer();
                // An offline stream without a title: the statistics under the row's title alone.
                server.put("/7.html", "text/html", "<html><body>0,0,3,10,2,32,</body></html>");
                assertEquals(rowTitle(screen, 1) + "|Stream is offline\nListeners: 0 (2 unique)\nPeak listeners: 3\n"
                        + "Max listeners: 10\nBitrate: 32 kbps", trackInfo(screen, 1));
                // A page that is not the statistics page: Radio19474 remembers the url and does not probe it again.
                server.put("/7.html", "text/html", "<html><body>It works!</body></html>");
                // The counts on this server: 1 from the offline page, 2 from the first try here.
                // The second try adds one more only on Radio117751, which gives 2 or 3.
                assertEquals(rowTitle(screen, 0) + "|-", trackInfo(screen, 0));
                assertEquals(rowTitle(screen, 0) + "|-", trackInfo(screen, 0));
                assertEquals(type == Radio19474.class ? 2 : 3, (int) server.hits.get("/7.html"));
                controller.pause().stop().destroy();
            } finally {
                server.close();
            }
        }
    }

    private static String rowTitle(Activity screen, int position) {
        return String.valueOf(((TextView) Host.row(screen, position).findViewById(android.R.id.text1)).getText());
    }

    /** Long-presses the row and chooses "Track info"; returns the progress dialog. */
    private static Dialog chooseTrackInfo(Activity screen, int position) {
        // performLongClick returns true only when the long press was handled, here by the row's
        // menu.
        assertTrue(Host.row(screen, position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matched by title, not by position, so the order of the menu items does not matter.
            if ("Track info".equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                items.performItemClick(null, i, i);
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // The spinner must show at once, before the background probe ends.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits until the progress dialog gives way (the probe runs in the background); returns the info dialog. */
    private static Dialog after(Dialog progress) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so the
        // background result can arrive.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses "Track info" on the row; returns the texts of the info dialog that follows, after closing it with OK. */
    private static String trackInfo(Activity screen, int position) throws Exception {
        Dialog info = after(chooseTrackInfo(screen, position));
        String texts = texts(info);
        ((android.support.v7.app.AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
        return texts;
    }

    /** The info dialog's title and statistics ("-" when that section is hidden). */
    private static String texts(Dialog info) {
        assertTrue(info.isShowing());
        TextView stats = (TextView) info.findViewById(R.id.shoutcast_text);
        // Only VISIBLE counts as shown: INVISIBLE and GONE both give "-".
        return ((TextView) info.findViewById(R.id.title_text)).getText() + "|"
                + (stats.getVisibility() == View.VISIBLE ? stats.getText() : "-");
    }
}
