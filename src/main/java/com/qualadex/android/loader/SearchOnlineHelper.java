/*
 * Runs an online search and turns the JSON response into locally loaded category, monograph and
 * topic lists. getSearchResults makes a blocking HTTP request as the active user and parses the
 * body. Each deserialize method registers a ResponseSearchAssetDeserializer for one asset kind,
 * extracts a SparseIntArray from that JSON, and passes it with the purchased ids from
 * PurchaseOrderHelper to an AssetHelper loader. For topic category queries, setupTopicCategory
 * adds the category type, subcategories, purchase flags and unanswered totals; loadCategoryTotals
 * computes those totals in bounded chunks. shouldSearchOnline decides whether the online path
 * applies at all.
 */
package com.qualadex.android.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.ResponseSearchAssetDeserializer;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class SearchOnlineHelper {
    /**
     * Blocks on the network, so it must not run on the main thread. It returns null when the
     * response is unsuccessful. A successful body is parsed as is, so malformed content makes
     * Gson's parser throw instead of returning null.
     */
    @Nullable
    @WorkerThread
    public static JsonElement getSearchResults(@NonNull Context context, @NonNull UserAsset activeUser, @NonNull String query) {
        Debug.v("query: %s", query);

        // The query is URL-encoded before it is placed into the q parameter, so spaces and
        // reserved characters such as & cannot break the query string.
        @SuppressLint("DefaultLocale")
        String url = String.format("https://search-api.example/api/v3/searches?q=%s&show_subtopics=true", Uri.encode(query));

        Response response = new NetworkClient.Builder(context).setUrl(url)
                                                              .setUserAsset(activeUser)
                                                              .buildAndRunSynchronously();

        if (response.successful) {
            return JsonParser.parseString(response.content);
        } else {
            return null;
        }
    }

    /**
     * The query category types do two jobs: they select which category types are loaded, and they
     * decide the navigation target of each result. When both "monograph_categories" and
     * "topic_categories" are present, setupTopicCategory runs after the monograph assignment and
     * overwrites the destination with "topic_categories".
     */
    @NonNull
    public static ArrayList<CategoryInfo> deserializeCategories(@NonNull Context context, @Nullable JsonElement searchResults, @NonNull String... queryCategoryTypes) {
        PurchaseOrderHelper.Data purchaseCategoryData = PurchaseOrderHelper.getPurchaseCategoryData(context);
        Type sparseIntArrayType = new TypeToken<SparseIntArray>(){}.getType();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // The adapter is registered for the SparseIntArray type token, so fromJson below goes
        // through ResponseSearchAssetDeserializer configured for "category" entries rather than
        // through Gson's reflective mapping.
        gsonBuilder.registerTypeAdapter(sparseIntArrayType, new ResponseSearchAssetDeserializer("category"));

        SparseIntArray orderedCategoriesIdMap = gsonBuilder.create().fromJson(searchResults, sparseIntArrayType);
        ArrayList<CategoryTypeAsset> categoryTypeAssets = AssetHelper.loadCategoryTypes(context.getContentResolver(), queryCategoryTypes);

        // Only the ids of the loaded category types are collected into a set. This lets
        // loadCategoriesWithOrder filter by type without the full assets.
        HashSet<Integer> categoryTypeIdsHashSet = new HashSet<>();
        for (CategoryTypeAsset categoryTypeAsset : categoryTypeAssets) {
            categoryTypeIdsHashSet.add(categoryTypeAsset.getId());
        }
        ArrayList<CategoryInfo> categoryInfosWithOrder = AssetHelper.loadCategoriesWithOrder(context, orderedCategoriesIdMap, categoryTypeIdsHashSet, purchaseCategoryData.purchasedCategoryIds);
        for (CategoryInfo categoryInfo : categoryInfosWithOrder) {
            if (ArrayUtils.contains(queryCategoryTypes, "monograph_categories")) {
                categoryInfo.setNavigationDestination("monograph_categories");
            }

            if (ArrayUtils.contains(queryCategoryTypes, "topic_categories")) {
                setupTopicCategory(context, categoryTypeAssets, categoryInfo, purchaseCategoryData.purchasedCategoryIds);
            }
        }

        return categoryInfosWithOrder;
    }

    /**
     * Same pipeline as deserializeCategories, but with the "monograph" entry kind and the
     * monograph purchase data. No per-item post-processing follows.
     */
    @NonNull
    public static ArrayList<MonographAsset> deserializeMonographs(@NonNull Context context, @Nullable JsonElement searchResults) {
        PurchaseOrderHelper.Data purchaseMonographData = PurchaseOrderHelper.getPurchaseMonographData(context);
        Type sparseIntArrayType = new TypeToken<SparseIntArray>(){}.getType();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(sparseIntArrayType, new ResponseSearchAssetDeserializer("monograph"));

        SparseIntArray orderedMonographsIdMap = gsonBuilder.create().fromJson(searchResults, sparseIntArrayType);
        return AssetHelper.loadMonographsWithOrder(context.getContentResolver(), orderedMonographsIdMap, purchaseMonographData.purchasedMonographIds);
    }

    /**
     * Same pipeline with the "topic" entry kind and the topic purchase data. The loader's list is
     * returned directly.
     */
    @NonNull
    public static ArrayList<TopicAsset> deserializeTopics(@NonNull Context context, @Nullable JsonElement searchResults) {
        PurchaseOrderHelper.Data purchaseTopicData = PurchaseOrderHelper.getPurchaseTopicData(context);
        Type sparseIntArrayType = new TypeToken<SparseIntArray>(){}.getType();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(sparseIntArrayType, new ResponseSearchAssetDeserializer("topic"));

        SparseIntArray orderedTopicsIdMap = gsonBuilder.create().fromJson(searchResults, sparseIntArrayType);
        return AssetHelper.loadTopicsWithOrder(context.getContentResolver(), orderedTopicsIdMap, purchaseTopicData.purchasedTopicIds);
    }

    /**
     * Returns null when the results are not a JSON object, or when "suggest" is missing or an
     * explicit JSON null. Any other value is read as a string.
     */
    @Nullable
    public static String deserializeSuggestion(@NonNull JsonElement searchResults) {
        if (!searchResults.isJsonObject()) {
            return null;
        }

        JsonElement suggestElement = searchResults.getAsJsonObject().get("suggest");
        if (suggestElement == null || suggestElement.isJsonNull()) {
            return null;
        } else {
            return suggestElement.getAsString();
        }
    }

    /**
     * Returns on the first type that is "monographs", "topics" or "internal_all_categories",
     * giving the current network availability. A set with none of these gives false even when
     * online, and an empty set also gives false.
     */
    static boolean shouldSearchOnline(@NonNull Context context, @NonNull Set<String> queryCategoryTypes) {
        boolean isNetworkAvailable = Utils.isNetworkAvailable(context);

        for (String queryCategoryType : queryCategoryTypes) {
            switch (queryCategoryType) {
                case "monographs":
                case "topics":
                case "internal_all_categories": {
                    return isNetworkAvailable;
                }
            }
        }
        return false;
    }

    static void setupTopicCategory(@NonNull Context context, @NonNull ArrayList<CategoryTypeAsset> categoryTypes, @NonNull CategoryInfo topicCategoryInfo, @NonNull HashSet<Integer> purchasedCategoryIds) {
        // Set unconditionally, so a topic category always navigates to "topic_categories",
        // whatever the caller assigned earlier.
        topicCategoryInfo.setNavigationDestination("topic_categories");

        // Attaches the first category type whose id matches the info's category type id. If none
        // matches, the category type is left unchanged.
        for (CategoryTypeAsset categoryType : categoryTypes) {
            if (categoryType.getId() == topicCategoryInfo.getCategoryTypeId()) {
                topicCategoryInfo.setCategoryType(categoryType);
                break;
            }
        }

        // The subcategory list is stored on the info before totals are computed, because
        // loadCategoryTotals is given that same stored list.
        ArrayList<CategoryInfo> subcategoryInfos = AssetHelper.loadCategorySubcategoriesRecursive(context.getContentResolver(), topicCategoryInfo, false);
        topicCategoryInfo.subcategoryInfos = subcategoryInfos;

        for (CategoryInfo subcategoryInfo : subcategoryInfos) {
            // Each subcategory's purchased flag is recomputed from the given purchased-id set, so
            // ids missing from the set mark the subcategory as not purchased.
            subcategoryInfo.setPurchased(purchasedCategoryIds.contains(subcategoryInfo.getId()));
        }

        loadCategoryTotals(context, topicCategoryInfo, topicCategoryInfo.subcategoryInfos, true);
    }

    /**
     * Splits long lists so that each built selection stays bounded. The tail
     * beyond 70 is handled first by recursion, and the head then adds its totals to those of the
     * tail on the same categoryInfo.
     */
    private static void loadCategoryTotals(@NonNull Context context, @NonNull CategoryInfo categoryInfo, @NonNull ArrayList<CategoryInfo> subcategoryInfos, boolean applyAggregateOfSubcategories) {
        // With 150 subcategories, the first call recurses on items 70..149 (80 items), which
        // recurses again on 140..149 and then handles 70..139, and finally handles 0..69 itself.
        // That makes three query pairs.
        final int CATEGORY_INFO_LIMIT = 70; // subcategories are processed in chunks of at most this size

        int categoryInfoSize = subcategoryInfos.size();
        if (categoryInfoSize > CATEGORY_INFO_LIMIT) {
            // Tail chunks always pass false for applyAggregateOfSubcategories, so only the first
            // 70 items are built with the caller's flag.
            loadCategoryTotals(context, categoryInfo, new ArrayList<>(subcategoryInfos.subList(CATEGORY_INFO_LIMIT, categoryInfoSize)), false);
            subcategoryInfos = new ArrayList<>(subcategoryInfos.subList(0, CATEGORY_INFO_LIMIT));
        }

        String[] selectionAndArgs = CategoriesLoader.buildCategoryInfoSelections(categoryInfo, subcategoryInfos, applyAggregateOfSubcategories);
        Uri uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS;
        // Both totals are added with += onto the info's existing values, so calling this twice for
        // the same info double-counts. setupTopicCategory calls it once per info.
        categoryInfo.unansweredPurchased += CategoriesLoader.getCategoryInfo(context, uri ,selectionAndArgs[0]);
        categoryInfo.unansweredTotal += CategoriesLoader.getCategoryInfo(context, uri, selectionAndArgs[1]);
    }
}
