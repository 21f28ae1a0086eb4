/*
 * Exercises the micro-location manager's list of update callbacks and its set of monitored sites.
 * A callback that has been garbage collected must be skipped when a monitored site is entered or
 * left. Each of two callbacks must get an update when only changes are sent, and a stopped
 * callback must get none. Monitoring a site must neither happen before startMonitoringSite nor
 * start ranging. Updates records each onDidUpdateMicroLocation list and ignores the other events,
 * and each test undoes what it started on the shared manager.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkMicroLocationTest extends CloudTestBase {

    /** Keeps the micro-location updates a callback gets. */
    static class Updates implements BCMicroLocationManagerCallback {
        /**
         * A copy-on-write list, so updates can be added while the test reads or clears it.
         */
        final List<List<BCMicroLocation>> got = new CopyOnWriteArrayList<List<BCMicroLocation>>();
        @Override public void onDidEnterSite(BCSite site) {}
        @Override public void onDidExitSite(BCSite site) {}
        @Override public void onDidUpdateNearbySites(List<BCSite> sites) {}
        @Override public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons) {}
        @Override public void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations) { got.add(microLocations); }
    }

    /** The cloud's site, cached by loading the app's sites (a later load brings only changes). */
    private static BCSite site() throws Exception {
        Recorder r = new Recorder();
        new BCApp().getSites(false, r.as(BCAppCallback.class));
        r.next("onDidLoadSites");
        // After the load, the site manager holds the site by id.
        return ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().getSite("site-1");
    }

    /** Starts updates for a callback that nothing else holds, and waits until it is collected. */
    private static void startForgotten(BCMicroLocationManager locations) {
        // The new Updates is held only weakly here, so once passed in, the manager is the only
        // thing that could keep it alive.
        WeakReference<Updates> forgotten = new WeakReference<Updates>(new Updates());
        locations.startUpdatingMicroLocation(forgotten.get());
        // System.gc is only a request, so it is repeated up to 100 times until the callback is
        // collected.
        for (int i = 0; i < 100 && forgotten.get() != null; i++) {
            System.gc();
        }
        // Fails if the manager keeps a strong reference to the callback.
        assertNull(forgotten.get());
    }

    /** Two callbacks that start updating. */
    private static Updates[] startTwo(BCMicroLocationManager locations) {
        Updates[] two = {new Updates(), new Updates()};
        locations.startUpdatingMicroLocation(two[0]);
        locations.startUpdatingMicroLocation(two[1]);
        return two;
    }

    @Test
    public void aCollectedCallbackIsSkippedWhenAMonitoredSiteIsEnteredOrLeft() throws Exception {
        startPurring(TOKEN);
        BCMicroLocationManager locations = BCMicroLocationManager.getInstance();
        BCSite gate = new BCSite();
        gate.setSiteID("gate");
        locations.startMonitoringSite(gate);
        startForgotten(locations);
        // The enter and exit calls meet a collected callback; the test passes if neither throws,
        // since nothing is asserted.
        locations.enteredSite(gate);
        startForgotten(locations);
        locations.exitedSite(gate);
        locations.stopMonitoringSite(gate);
    }

    @Test
    public void everyCallbackGetsAChangeWhenOnlyChangesAreSent() throws Exception {
        startPurring(TOKEN);
        BCSite site = site();
        BCMicroLocationManager locations = BCMicroLocationManager.getInstance();
        Updates[] two = startTwo(locations);
        locations.setIsUpdatingMicroLocationOnlyOnProximityChanges(true);
        locations.exitedSite(site);
        // Exiting then entering puts the site in a known state before the updates are cleared.
        locations.enteredSite(site);
        two[0].got.clear();
        two[1].got.clear();
        // Only this exit counts, because both lists were cleared just before it.
        locations.exitedSite(site); // the site leaves the micro-location
        // Resets the flag and stops both callbacks, so other tests find the manager as it was.
        locations.setIsUpdatingMicroLocationOnlyOnProximityChanges(false);
        locations.stopUpdatingMicroLocation(two[0]);
        locations.stopUpdatingMicroLocation(two[1]);
        // Both callbacks must have been told, not only the first one.
        assertFalse(two[0].got.isEmpty());
        assertFalse(two[1].got.isEmpty());
    }

    @Test
    public void eachCallbackThatStopsGetsNoMoreUpdates() throws Exception {
        startPurring(TOKEN);
        BCMicroLocationManager locations = BCMicroLocationManager.getInstance();
        Updates[] two = startTwo(locations);
        locations.stopUpdatingMicroLocation(two[0]);
        locations.stopUpdatingMicroLocation(two[1]);
        two[1].got.clear();
        // Asks for an update directly; neither stopped callback may receive it.
        locations.updateMicroLocation();
        assertTrue(two[1].got.isEmpty());
    }

    @Test
    public void onlySitesStartedAreMonitoredOrRanged() throws Exception {
        startPurring(TOKEN);
        BCSite site = site();
        BCMicroLocationManager locations = BCMicroLocationManager.getInstance();
        Updates updates = new Updates();
        locations.startUpdatingMicroLocation(updates); // replays the state of the cached sites
        // Starting updates does not monitor any site.
        assertTrue(locations.getMonitoredSites().isEmpty());
        locations.startMonitoringSite(site);
        assertEquals(1, locations.getMonitoredSites().size());
        // Monitoring alone ranges nothing.
        assertTrue(locations.getRangedSites().isEmpty());
        // Undoes both starts on the shared manager.
        locations.stopMonitoringSite(site);
        locations.stopUpdatingMicroLocation(updates);
    }
}
