/*
 * Holds one Workshop item parsed from Steam JSON. The constructor rejects entries for another app,
 * failed results, banned items, bad IDs and out-of-range sizes. WorkshopApi builds instances from
 * both catalogue and API responses. json writes the fields back under the same keys the
 * constructor reads, so its output can be parsed again.
 */
package org.zallerex.port.launcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkshopItem {
    public final String id, title, description, previewUrl, fileUrl, fileName;
    public final long size, updated;
    public final List<String> tags;

    WorkshopItem(JSONObject object) throws IOException {
        id = WorkshopApi.extractId(object.optString("publishedfileid"));
        // Accepts either consumer_app_id or consumer_appid, with the first taking precedence; if
        // both are missing the value is 0 and the item is rejected.
        int app = object.optInt("consumer_app_id", object.optInt("consumer_appid", 0));
        // result defaults to 1 when absent; banned may be a number or a boolean, so both forms are
        // checked.
        if (app != WorkshopApi.APP_ID || object.optInt("result", 1) != 1
                || object.optInt("banned", 0) != 0 || object.optBoolean("banned", false))
            throw new IOException("This Workshop item is unavailable or belongs to another game");
        title = object.optString("title", id);
        description = object.optString("description", object.optString("short_description", ""));
        previewUrl = object.optString("preview_url", "");
        fileUrl = object.optString("file_url", "");
        fileName = object.optString("filename", "");
        // A missing file_size reads as 0, which downloadable treats as not downloadable.
        size = object.optLong("file_size", 0);
        updated = Math.max(0, object.optLong("time_updated", 0));
        if (size < 0 || size > WorkshopApi.MAX_FILE_SIZE)
            throw new IOException("Workshop file is too large");
        List<String> values = new ArrayList<>();
        JSONArray rawTags = object.optJSONArray("tags");
        // Tags come either as plain strings or as {"tag": ...} objects.
        for (int i = 0; rawTags != null && i < rawTags.length() && i < 64; ++i) {
            JSONObject tag = rawTags.optJSONObject(i);
            String value = tag == null ? rawTags.optString(i) : tag.optString("tag");
            // At most the first 64 entries are read; empty tags, tags over 100 characters and
            // repeated tags are dropped, keeping first-seen order.
            if (!value.isEmpty() && value.length() <= 100 && !values.contains(value)) values.add(value);
        }
        tags = Collections.unmodifiableList(values);
    }

    public boolean downloadable() {
        try {
            // An item is downloadable only with a positive size and a file URL on a Steam
            // user-content host. steamstatic hosts are not allowed here, and an empty or invalid
            // URL gives false.
            return size > 0 && WorkshopApi.validCdn(fileUrl, false) != null;
        } catch (IOException exception) {
            return false;
        }
    }

    JSONObject json() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("publishedfileid", id).put("consumer_app_id", WorkshopApi.APP_ID)
                .put("title", title).put("description", description)
                .put("preview_url", previewUrl).put("file_url", fileUrl)
                .put("filename", fileName).put("file_size", size)
                .put("time_updated", updated);
        JSONArray array = new JSONArray();
        for (String tag : tags) array.put(new JSONObject().put("tag", tag));
        return root.put("tags", array);
    }
}
