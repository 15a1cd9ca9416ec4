package com.qualadex.android;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.ResponseData;

import java.util.Map;

/**
 * Builds assets from API response bodies. A body is one of:
 * <ul>
 *     <li>a page {@code {"assets": [ … ], "totalRecords": N}} (N = the full count on the server);</li>
 *     <li>a list {@code [ … ]} (no paging);</li>
 *     <li>a single object {@code { … }}, read as a list of one.</li>
 * </ul>
 * Record keys are the models' @SerializedName values.
 */
public class AssetFactory {

    private static final Gson GSON = new Gson();

    private AssetFactory() {
    }

    @NonNull
    public static <T extends Asset> ResponseData<T> createAssetsFromResponse(@NonNull Class<T> assetClass, @Nullable String json) {
        return createAssetsFromResponse(assetClass, json, null);
    }

    /**
     * @param modelMapping Optional JSON object of server key → model key, applied to each record
     *                     before it is read (the product var "model_mapping_&lt;path&gt;").
     * @throws com.google.gson.JsonParseException for a body that is not JSON.
     */
    @NonNull
    public static <T extends Asset> ResponseData<T> createAssetsFromResponse(@NonNull Class<T> assetClass,
                                                                            @Nullable String json,
                                                                            @Nullable JsonElement modelMapping) {
        ResponseData<T> responseData = new ResponseData<>();
        // A null or empty body gives an empty ResponseData and no parse.
        if (TextUtils.isEmpty(json)) {
            return responseData;
        }

        JsonElement root = JsonParser.parseString(json);
        JsonArray records = new JsonArray();
        // The page test must come before the single-object case, because a page is also an object
        // and would otherwise be read as one asset.
        if (root.isJsonArray()) {
            records = root.getAsJsonArray();
        } else if (root.isJsonObject() && root.getAsJsonObject().has("assets")
                && root.getAsJsonObject().get("assets").isJsonArray()) {
            JsonObject page = root.getAsJsonObject();
            records = page.getAsJsonArray("assets");
            JsonElement total = page.get("totalRecords");
            // A missing or JSON-null totalRecords leaves the default count in place.
            if (total != null && total.isJsonPrimitive()) {
                responseData.totalRecords = total.getAsInt();
            }
        } else if (root.isJsonObject()) {
            // Any other root (a bare number, string or null) yields no assets.
            records.add(root);
        }

        for (JsonElement record : records) {
            // Elements of the list that are not objects are skipped.
            if (!record.isJsonObject()) {
                continue;
            }
            if (modelMapping != null && modelMapping.isJsonObject()) {
                JsonObject object = record.getAsJsonObject();
                for (Map.Entry<String, JsonElement> mapping : modelMapping.getAsJsonObject().entrySet()) {
                    if (object.has(mapping.getKey()) && mapping.getValue().isJsonPrimitive()) {
                        // Renames the key in the parsed record before Gson reads it. For example,
                        // a mapping {"title": "name"} moves a record's "title" value under "name".
                        // Entries apply in order, so a later entry can rename a key an earlier one
                        // added.
                        object.add(mapping.getValue().getAsString(), object.remove(mapping.getKey()));
                    }
                }
            }
            // The model's @SerializedName keys must match the record after the mapping.
            T asset = GSON.fromJson(record, assetClass);
            if (asset != null) {
                responseData.assets.add(asset);
            }
        }

        Debug.v("%s: %d assets, totalRecords: %d", assetClass.getSimpleName(), responseData.assets.size(), responseData.totalRecords);
        return responseData;
    }
}
