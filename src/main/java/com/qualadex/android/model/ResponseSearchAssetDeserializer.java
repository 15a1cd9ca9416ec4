package com.qualadex.android.model;

import android.util.SparseIntArray;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads the online search response {@code {"suggest": .., "results": [{"type": "topic", "id": 12}, ..]}}
 * into a map of asset id to rank (0 = best) for the results of one type.
 */
public class ResponseSearchAssetDeserializer implements JsonDeserializer<SparseIntArray> {

    private final String assetType;

    /** @param assetType "category", "monograph" or "topic". */
    public ResponseSearchAssetDeserializer(String assetType) {
        this.assetType = assetType;
    }

    @Override
    public SparseIntArray deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        SparseIntArray ranks = new SparseIntArray();
        // Anything but an object holding a results array gives an empty map, never null.
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("results")
                || !json.getAsJsonObject().get("results").isJsonArray()) {
            return ranks;
        }
        for (JsonElement element : json.getAsJsonObject().getAsJsonArray("results")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject result = element.getAsJsonObject();
            JsonElement type = result.get("type");
            JsonElement id = result.get("id");
            // The type matches in any case, and only the first appearance of an id is kept. For
            // "topic", the results topic 12, monograph 5, topic 7, topic 12 give {12: 0, 7: 1}.
            if (type != null && type.isJsonPrimitive() && assetType.equalsIgnoreCase(type.getAsString())
                    && id != null && id.isJsonPrimitive() && ranks.indexOfKey(id.getAsInt()) < 0) {
                // The rank is the number of ids kept so far, so ranks run 0, 1, 2 without gaps.
                ranks.put(id.getAsInt(), ranks.size());
            }
        }
        return ranks;
    }
}
