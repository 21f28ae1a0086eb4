/*
 * Walks the object API against the cloud after logging in. Persons, teams, apps, sites, beacons
 * and categories each fetch or change something, and every answer is checked through a Recorder.
 * Each call is handed a proxy, or a forward wrapper for sites, and r.next waits for the named
 * callback. The calls therefore run one at a time in program order, and later steps use objects
 * earlier ones returned. Two further tests check that a failed fetch does not stop the next one,
 * and that a beacon and a site can switch team before the person's teams are loaded.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkObjectApiTest extends CloudTestBase {

    /**
     * Day period, shared by all the insights calls below.
     */
    private static final BCInsights.BCInsightsPeriod DAY = BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY;

    @Test
    public void objectCallsReportWhatTheCloudHolds() throws Exception {
        Recorder r = new Recorder();
        // Starts the SDK and returns the person given to onDidLogInPerson.
        BCPerson person = logIn(r);

        // persons: teams, create and delete one
        BCPersonCallback personCb = r.as(BCPersonCallback.class);
        person.getTeams(false, personCb);
        List<BCTeam> teams = r.next("onDidLoadTeams");
        BCTeam team = teams.get(0);
        assertEquals("team-1", team.getTeamID());
        BCTeam newTeam = new BCTeam();
        // Starts at 0 sites; the switch at the end must raise it to 1.
        newTeam.setSiteCount(0);
        person.createTeam(newTeam, personCb);
        BCTeam created = r.next("onDidCreateTeam");
        // The cloud assigns the new team's id.
        assertNotNull(created.getTeamID());

        // teams: a batch of categories, then the list over two pages (25 a page)
        BCTeamCallback teamCb = r.as(BCTeamCallback.class);
        List<BCCategory> batch = new ArrayList<BCCategory>();
        // 26 is one more than a page, so the listing below needs two pages.
        for (int i = 0; i < 26; i++) {
            BCCategory category = new BCCategory();
            category.setName("Area " + i);
            batch.add(category);
        }
        team.createCategories(batch, teamCb);
        assertEquals(26, r.<List<?>>next("onDidCreateCategories").size());
        team.getCategories(false, teamCb);
        // 28 is the 26 just created plus the 2 the team already had.
        assertEquals(28, r.<List<?>>next("onDidLoadCategories").size());
        team.getAlertsFromDate(new Date(0), new Date(), teamCb);
        assertEquals(1, r.<List<?>>next("onDidLoadAlerts").size());
        team.sendTeamInvite(new BCTeamInvite(), teamCb);
        assertEquals("team-1", r.<BCTeamInvite>next("onDidSendTeamInvite").getTeamID());
        team.getTeamInsightsForEndDate(new Date(), DAY, 7, teamCb);
        // The insights carry back the 7 asked for as their duration.
        assertEquals(7, r.<BCInsights>next("onDidLoadTeamInsights").getDuration());
        team.getApps(false, teamCb);
        BCApp app = r.<List<BCApp>>next("onDidLoadApps").get(0);
        team.getSites(false, teamCb);
        BCSite site = r.<List<BCSite>>next("onDidLoadSites").get(0);

        // apps
        BCAppCallback appCb = r.as(BCAppCallback.class);
        app.getAppToken(app, null, appCb);
        // The app's token is the one the SDK was started with.
        assertEquals(TOKEN, r.next("onDidGetAppToken"));
        app.getAppInsightsForEndDate(new Date(), DAY, 1, appCb);
        assertNotNull(r.next("onDidLoadAppInsights"));

        // sites
        BCSiteCallback siteCb = forward(r.as(BCSiteCallback.class));
        site.getCategories(false, siteCb);
        assertEquals(2, r.<List<?>>next("onDidLoadCategories").size());
        site.getBeacons(false, siteCb);
        // The same recorder gets the answers of every site call in turn.
        List<BCBeacon> beacons = r.next("onDidLoadBeacons");
        assertEquals(3, beacons.size());
        site.getSiteInsightsForEndDate(new Date(), DAY, 1, siteCb);
        assertNotNull(r.next("onDidLoadSiteInsights"));
        Recorder renamed = new Recorder(); // a fresh callback gets the update's answer
        site.setName("Renamed site");
        site.updateSite(site, forward(renamed.as(BCSiteCallback.class)));
        renamed.next("onDidUpdateSite");

        // beacons and categories
        BCBeacon beacon = beacons.get(0);
        final BCBeaconCallback beaconCb = r.as(BCBeaconCallback.class);
        beacon.refreshBeacon(beaconCb);
        r.next("onDidGetBeaconWithBeaconID");
        beacon.setName("Renamed gate");
        // Only onDidUpdateBeacon is forwarded; the adapter is an inner class of this beacon.
        beacon.updateBeacon(beacon, beacon.new BeaconCallbackAdapter() { // written with Gson, like sites
            @Override public void onDidUpdateBeacon() { beaconCb.onDidUpdateBeacon(); }
        });
        r.next("onDidUpdateBeacon");
        beacon.getLatestVersionOfBeacon(beaconCb);
        // The latest version shows the new name, so the update reached the cloud.
        assertEquals("Renamed gate", r.<BCBeacon>next("onDidGetLatestVersionOfBeacon").getName());
        beacon.getBeaconInsightsForEndDate(new Date(), DAY, 1, beaconCb);
        assertNotNull(r.next("onDidLoadBeaconInsights"));
        BCCategory category = beacon.getCategories()[0];
        category.getCategoryInsightsForEndDate(new Date(), DAY, 1, r.as(BCCategoryCallback.class));
        assertNotNull(r.next("onDidLoadCategoryInsights"));

        // the site moves to the new team
        person.getTeams(false, personCb);
        // Reloading the teams caches the new team, so getCachedTeamWithTeamID finds it.
        r.next("onDidLoadTeams");
        site.switchToTeam(site, person.getCachedTeamWithTeamID(created.getTeamID()), siteCb);
        assertEquals(site.getSiteID(), r.<BCSite>next("onDidSwitchToTeam").getSiteID());
        // The new team's count went from 0 to 1.
        assertEquals(Integer.valueOf(1), person.getCachedTeamWithTeamID(created.getTeamID()).getSiteCount());
    }

    @Test
    public void aFailedFetchLetsTheNextOneRun() throws Exception {
        startPurring(TOKEN);
        Recorder r = new Recorder();
        BCApp app = new BCApp();
        BCSite site = new BCSite();
        site.setSiteID("site-1");
        // With a wrong password both fetches fail; with the right one the same fetches then
        // succeed, so a failure does not block later calls.
        ValteNorSDK.setCredentialsWithUserName("standin-user", "wrong-password");
        app.getSites(false, r.as(BCAppCallback.class));
        r.next("onDidFailWithError");
        site.getCategories(false, r.as(BCSiteCallback.class));
        r.next("onDidFailWithError");
        ValteNorSDK.setCredentialsWithUserName("standin-user", "standin-password");
        // A new proxy for each call, all backed by one recorder.
        app.getSites(false, r.as(BCAppCallback.class));
        r.next("onDidLoadSites");
        site.getCategories(false, r.as(BCSiteCallback.class));
        r.next("onDidLoadCategories");
    }

    @Test
    public void aBeaconAndASiteSwitchTeamBeforeTheTeamsAreLoaded() throws Exception {
        // Caching the listed site fetches its categories, and that fetch answers the site's latest callback.
        Recorder r = new Recorder("onDidLoadCategories");
        logIn(r);
        BCTeam lister = new BCTeam();
        lister.setTeamID("team-1");
        lister.getSites(false, r.as(BCTeamCallback.class));
        BCSite site = r.<List<BCSite>>next("onDidLoadSites").get(0);
        site.getBeacons(false, forward(r.as(BCSiteCallback.class)));
        BCBeacon beacon = r.<List<BCBeacon>>next("onDidLoadBeacons").get(0);
        BCTeam team = new BCTeam(); // team-1, not in the person's cache
        team.setTeamID("team-1");
        team.setSiteCount(1);
        // The beacon's switch is reported as onDidUpdateBeacon.
        beacon.switchToTeam(team, site, false, r.as(BCBeaconCallback.class));
        r.next("onDidUpdateBeacon");
        // The site switches to the same uncached team.
        site.switchToTeam(site, team, forward(r.as(BCSiteCallback.class)));
        assertEquals("site-1", r.<BCSite>next("onDidSwitchToTeam").getSiteID());
    }

    /** Starts the SDK and logs the stand-in user in. */
    private static BCPerson logIn(Recorder r) throws Exception {
        startPurring(TOKEN);
        ValteNorSDK.setCredentialsWithUserName("standin-user", "standin-password");
        // Fails through r.next if the login reports an error instead.
        BCAccountManager.getInstance().verifyCredentials(r.as(BCAccountManagerCallback.class));
        return r.next("onDidLogInPerson");
    }

    /** The SDK writes sites with Gson, which leaves out anonymous classes but not a recorder's proxy. */
    private static BCSiteCallback forward(final BCSiteCallback to) {
        // Every callback is passed on unchanged to the given one.
        return new BCSiteCallback() {
            @Override public void onDidUpdateSite() { to.onDidUpdateSite(); }
            @Override public void onDidLoadCategories(List<BCCategory> c) { to.onDidLoadCategories(c); }
            @Override public void onDidLoadBeacons(List<BCBeacon> b) { to.onDidLoadBeacons(b); }
            @Override public void onDidSwitchToTeam(BCSite s) { to.onDidSwitchToTeam(s); }
            @Override public void onDidLoadSiteInsights(BCSiteInsights i) { to.onDidLoadSiteInsights(i); }
            @Override public void onDidFailWithError(BCError e) { to.onDidFailWithError(e); }
        };
    }
}
