package com.torvibex.dsc.mytrack.background;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import java.util.function.Function;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MasterDataRefreshTest {
    /** The master-data pushes: push type, server list, stored list. */
    private static final Object[][] KINDS = {
        {"DEFAULT_MASTER_DATA", "defaultMasterDataRecords",
                (Function<AppPreferences, Object>) AppPreferences::getDefaultMasterData},
        {"ORDER_REASON_CODE_MASTER_DATA", "orderReasonCodeMasterDataRecords",
                (Function<AppPreferences, Object>) AppPreferences::getOrderReasonCodes},
        {"RETURNABLE_PACKAGE_TYPE_MASTER_DATA", "returnablePackageTypeMasterDataRecords",
                (Function<AppPreferences, Object>) AppPreferences::getReturnablePackageTypes},
        {"SHIPMENT_STATUS_MASTER_DATA", "shipmentStatusMasterDataRecords",
                (Function<AppPreferences, Object>) AppPreferences::getShipmentStatusMasterData},
        {"STOP_STATUS_MASTER_DATA", "stopStatusMasterDataRecords",
                (Function<AppPreferences, Object>) AppPreferences::getStopStatusMasterData}};

    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
        Background.reset();
    }

    /** The back office adds a copy of the list's first record under a new id; returns the new id. */
    static String dispatchNewRecord(StandInServer server, String list) {
        // Reads the server's own rendering of the list and takes its first record as the template
        // for the new one.
        JsonObject record = server.getState().masterList(list, server.getBaseUrl()).getAsJsonObject("_embedded")
                .getAsJsonArray(list).get(0).getAsJsonObject();
        // The copied links belong to the original record, so they are dropped before the copy is
        // stored under the new id.
        record.remove("_links");
        record.addProperty("id", "NEW-" + list);
        server.getState().dispatchMasterRecord(list, record);
        return "NEW-" + list;
    }

    static boolean stored(Application app, Function<AppPreferences, Object> list, String id) {
        // Serialises the whole stored list to JSON and looks for the id together with its quotes,
        // so "NEW-a" does not match inside "NEW-ab"; any field holding that exact string counts.
        return new Gson().toJson(list.apply(AppPreferences.Companion.getInstance(app))).contains("\"" + id + "\"");
    }

    @Test
    public void masterDataPushStoresTheBackOfficesNewRecord() throws Exception {
        StandInServer server = TestEnv.startServer();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        String id = dispatchNewRecord(server, "defaultMasterDataRecords");

        // The push carries no id for master data, so the app has to fetch the list itself.
        Background.push("DEFAULT_MASTER_DATA", null);

        assertTrue(TestEnv.waitFor(() -> stored(app, AppPreferences::getDefaultMasterData, id), 10000));
    }

    @Test
    public void eachMasterDataPushRefreshesItsOwnList() throws Exception {
        StandInServer server = TestEnv.startServer();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        // copyOfRange(KINDS, 1, 5) yields rows 1 to 4. Each is dispatched, pushed and awaited
        // before the next, and a failure is named by its push type through the assertion message.
        for (Object[] kind : java.util.Arrays.copyOfRange(KINDS, 1, KINDS.length)) { // the default list has its own test
            String id = dispatchNewRecord(server, (String) kind[1]);
            Background.push((String) kind[0], null);
            @SuppressWarnings("unchecked")
            Function<AppPreferences, Object> list = (Function<AppPreferences, Object>) kind[2];
            assertTrue((String) kind[0], TestEnv.waitFor(() -> stored(app, list, id), 10000));
        }
    }

    @Test
    public void expiredTokenIsRefreshedAndTheMasterDataFetchedAgain() throws Exception {
        StandInServer server = TestEnv.startServer();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        String oldToken = AppPreferences.Companion.getInstance(app).getAccessToken();
        String id = dispatchNewRecord(server, "defaultMasterDataRecords");
        // Expiring the tokens after the dispatch makes the first fetch fail; the record can only
        // arrive after a refresh, which must replace the token saved at login.
        server.getState().expireAccessTokens();

        Background.push("DEFAULT_MASTER_DATA", null);

        assertTrue(TestEnv.waitFor(() -> stored(app, AppPreferences::getDefaultMasterData, id), 10000));
        assertNotEquals(oldToken, AppPreferences.Companion.getInstance(app).getAccessToken());
    }

    @Test
    public void shipmentPushRefreshesTheStoredShipments() throws Exception {
        StandInServer server = TestEnv.startServer();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        // The name changes only on the server; the stored shipment can pick it up only through the
        // push below.
        Background.dispatcherSets(server, "CZ-1001", null, "name", "Prague - Brno - Olomouc");

        Background.push("SHIPMENT_CHANGE_SET", "cs-1");

        assertTrue(TestEnv.waitFor(() -> "Prague - Brno - Olomouc".equals(
                AppPreferences.Companion.getInstance(app).getShipments().get(0).getName()), 10000));
    }

    @Test
    public void pushesWhileTheServerIsDownAreFetchedOnceItAnswersAgain() throws Exception {
        StandInServer server = TestEnv.startServer();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        String[] ids = new String[KINDS.length];
        // Records for all five lists and the shipment edit are made while the server runs; it is
        // then stopped, so every fetch triggered by the six pushes fails.
        for (int i = 0; i < KINDS.length; i++) ids[i] = dispatchNewRecord(server, (String) KINDS[i][1]);
        Background.dispatcherSets(server, "CZ-1001", null, "name", "Prague - Brno - Olomouc");
        server.stop();

        for (Object[] kind : KINDS) Background.push((String) kind[0], null);
        Background.push("SHIPMENT_CHANGE_SET", "cs-1");
        // A plain 3 s pause: waitFor always times out here and its result is ignored.
        TestEnv.waitFor(() -> false, 3000); // the fetches fail meanwhile
        server.start();

        for (int i = 0; i < KINDS.length; i++) {
            @SuppressWarnings("unchecked")
            Function<AppPreferences, Object> list = (Function<AppPreferences, Object>) KINDS[i][2];
            String id = ids[i];
            // Each list gets up to 20 s after the restart, so the app must retry the failed
            // fetches by itself.
            assertTrue((String) KINDS[i][0], TestEnv.waitFor(() -> stored(app, list, id), 20000));
        }
        assertTrue(TestEnv.waitFor(() -> "Prague - Brno - Olomouc".equals(
                AppPreferences.Companion.getInstance(app).getShipments().get(0).getName()), 20000));
    }
}
