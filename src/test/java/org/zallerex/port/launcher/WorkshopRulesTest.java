/*
 * Checks Workshop rules without the screen: WorkshopApi's reading of the browse page, its details
 * lookup and its ID and link parsing, WorkshopStore's payload check, and how WorkshopStore repairs
 * saved entries on its first load. Inputs are built in code or fetched from SteamServer, which is
 * started before each test, and each refusal is checked by the IOException message that the
 * failure helper returns.
 */
package org.zallerex.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.zallerex.stubs.SteamServer;

@RunWith(RobolectricTestRunner.class)
public class WorkshopRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        SteamServer.start();
        // Clears WorkshopStore's cached instance, so the next WorkshopStore.get builds a store
        // again from saved state instead of reusing an earlier one.
        ReflectionHelpers.setStaticField(WorkshopStore.class, "instance", null);
    }

    /**
     * Nests loader as loaderData[0] and data under renderContext.queryData.queries[0].state.data,
     * as SteamServer's browse page does, inside a script tag with id valve-ssr-data; the
     * single-quoted attribute and the missing html around it still parse.
     */
    private static String page(JSONObject loader, JSONObject data) throws Exception {
        JSONObject root = new JSONObject().put("route", "/workshop/browse").put("loaderData", new JSONArray().put(loader))
            .put("renderContext", new JSONObject().put("queryData", new JSONObject().put("queries",
                new JSONArray().put(new JSONObject().put("state", new JSONObject().put("data", data))))));
        return "<script id='valve-ssr-data'>" + root + "</script>";
    }

    /**
     * Fails the test unless run throws an IOException, and returns that exception's message.
     */
    private static String failure(ThrowingRunnable run) {
        return assertThrows(IOException.class, run::run).getMessage();
    }

    /**
     * Lets the lambdas throw checked exceptions; run::run turns it into the runnable type that
     * assertThrows takes.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void catalogueParsingChecksTheGamePagingAndItems() throws Exception {
        JSONObject ours = new JSONObject().put("app", new JSONObject().put("appid", 508980));
        JSONObject item = new JSONObject().put("publishedfileid", "7").put("consumer_app_id", 508980).put("title", "A");
        JSONObject data = new JSONObject().put("eresult", 1).put("total_count", 2).put("current_page", 1)
            .put("total_pages", 1).put("results", new JSONArray().put(item).put(item));
        WorkshopApi.Page page = WorkshopApi.parseBrowse(page(ours, data));
        // The item is listed twice but kept once, and with current_page 1 of total_pages 1 there
        // is no next page.
        assertEquals(1, page.items.size());
        assertFalse(page.hasMore());
        assertEquals("Steam catalogue format changed; open Workshop in the browser",
            failure(() -> WorkshopApi.parseBrowse("<html></html>")));
        // The loader's app ID must be 508980, the same as SteamServer.APP_ID; 1 is refused.
        assertEquals("Steam returned another game's catalogue", failure(() -> WorkshopApi.parseBrowse(
            page(new JSONObject().put("app", new JSONObject().put("appid", 1)), data))));
        // Copying through text leaves data itself with eresult 1 for the later checks.
        assertEquals("Steam catalogue is unavailable",
            failure(() -> WorkshopApi.parseBrowse(page(ours, new JSONObject(data.toString()).put("eresult", 2)))));
        // One item of another app fails the whole page, not only that item.
        JSONObject foreign = new JSONObject(item.toString()).put("consumer_app_id", 1);
        assertEquals("This Workshop item is unavailable or belongs to another game", failure(() -> WorkshopApi.parseBrowse(
            page(ours, new JSONObject(data.toString()).put("results", new JSONArray().put(foreign))))));
        // The stand-in's details API answers result 9 for an id it does not hold.
        assertEquals("This Workshop item is unavailable or belongs to another game",
            failure(() -> WorkshopApi.details("999")));
        assertEquals("Desert Runner", WorkshopApi.details("1108844007").title);
    }

    @Test
    public void idsAndLinksAreCheckedStrictly() throws Exception {
        assertEquals("123", WorkshopApi.extractId(" 123 "));
        // The largest unsigned 64-bit value is accepted; one more, in the list below, is refused.
        assertEquals("18446744073709551615", WorkshopApi.extractId("18446744073709551615"));
        // With a repeated id parameter the last one counts.
        assertEquals("42", WorkshopApi.extractId("https://steamcommunity.com/sharedfiles/filedetails/?id=1&id=42"));
        assertEquals("42", WorkshopApi.extractId("https://steamcommunity.com:443/workshop/filedetails?id=42"));
        // Refused: overflow, a leading zero, empty input, http, another host or port, a
        // percent-encoded id and a path without one; passing bad as the message names any input
        // that did not throw.
        for (String bad : List.of("18446744073709551616", "0123", "", "http://steamcommunity.com/sharedfiles/filedetails/?id=4",
                "https://evil.com/sharedfiles/filedetails/?id=4", "https://steamcommunity.com:8443/sharedfiles/filedetails/?id=4",
                "https://steamcommunity.com/sharedfiles/filedetails/?id=%34", "https://steamcommunity.com/app/4"))
            assertThrows(bad, IOException.class, () -> WorkshopApi.extractId(bad));
    }

    @Test
    public void aTrackNeedsItsSignatureAndLength() throws Exception {
        File track = new File(context.getCacheDir(), "t.trk");
        // Sixteen bytes starting with the CDTRK signature pass as a track.
        Files.write(track.toPath(), "CDTRK-0123456789".getBytes());
        WorkshopStore.validatePayload(track, "trk", () -> {});
        // First too short at 11 bytes, then a wrong signature: both give the same message.
        for (String bad : List.of("CDTRK-short", "CDTRX-0123456789")) {
            Files.write(track.toPath(), bad.getBytes());
            assertEquals("This file is not a Zallerex track",
                failure(() -> WorkshopStore.validatePayload(track, "trk", () -> {})));
        }
        // The file still holds the last bad contents here; with the zip extension the expected
        // message is the supported-type one, not the track one.
        assertEquals("Only Zallerex CPK mods and tracks are supported",
            failure(() -> WorkshopStore.validatePayload(track, "zip", () -> {})));
    }

    @Test
    public void firstLoadRecoversInterruptedDownloadsAndMissingFiles() throws Exception {
        File root = WorkshopStore.root(context);
        String pending = "items/5/00000000-0000-0000-0000-000000000001.cpk";
        File partial = new File(root, pending + ".part");
        assertTrue(partial.getParentFile().mkdirs());
        Files.write(partial.toPath(), new byte[] {1});
        // Entry 0 is mid-download with a partial file on disk; entry 1 claims an installed payload
        // that was never written.
        JSONObject item = new JSONObject().put("publishedfileid", "5").put("consumer_app_id", 508980);
        JSONArray items = new JSONArray()
            .put(new JSONObject().put("item", item).put("status", "downloading").put("pending", pending))
            .put(new JSONObject().put("item", new JSONObject(item.toString()).put("publishedfileid", "6"))
                .put("status", "installed").put("payload", "items/6/00000000-0000-0000-0000-000000000002.cpk")
                .put("installedSize", 10));
        State.update(context, "workshop", p -> p.setProperty("data", "{\"items\":" + items + "}"));
        // Loading starts no download, so the recovered one stays queued.
        List<WorkshopStore.Entry> entries = WorkshopStore.get(context).entries();
        assertEquals("queued", entries.get(0).status);
        assertFalse(partial.exists());
        assertEquals("failed", entries.get(1).status);
        // The installed entry's payload is absent on disk, so it is marked failed with this
        // reason.
        assertEquals("Installed mod file is missing or changed; download it again", entries.get(1).error);
        // This saved entry's payload path leaves the store root through .., and loading it must
        // fail.
        State.update(context, "workshop", p -> p.setProperty("data", "{\"items\":[{\"item\":" + item
            + ",\"payload\":\"../x.cpk\"}]}"));
        // Forces a new load, so the saved state just written is read.
        ReflectionHelpers.setStaticField(WorkshopStore.class, "instance", null);
        assertEquals("Invalid Workshop storage path", failure(() -> WorkshopStore.get(context)));
    }
}
