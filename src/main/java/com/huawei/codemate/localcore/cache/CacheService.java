/*
 * Two-level cache of generated completions. The static L1 (InstantCacheService) and L2
 * (PersistentCacheService) stores are shared by every project, and each is a map from trigger type
 * to one size-bounded Guava cache, one for single-line and one for multi-line. Per-instance state
 * tracks the last shown item, the above text it was shown for, and a map holding the items last
 * produced for one key, so queryRecentCache and updateLastCacheByAnswerId can follow the user as
 * they type or switch answers. Inserts set this state; queries try L1 with it first, then fall
 * back to a similarity search in L2.
 */
package com.huawei.codemate.localcore.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheService {
    private static final Logger log = LoggerFactory.getLogger(CacheService.class);

    /**
     * Maximum entries per trigger type in L1, so up to 200 across both types.
     */
    private static final int L1_CACHE_SIZE = 100;

    private static final int L2_CACHE_SIZE = 100;

    /**
     * Static, so all projects share these stores, unlike the per-instance fields below.
     */
    private static InstantCacheService instantCacheService;

    private static PersistentCacheService persistentCacheService;

    /**
     * Trigger type of the last L1 insert; it is passed to later L1 queries along with
     * lastAboveText.
     */
    private String lastTriggerType;

    /**
     * Item most recently shown or inserted; hasModified compares against its above text, and
     * queryCache uses it to spot a repeated hit.
     */
    private CacheItem lastShowItem = null;

    // last matched item key & item list
    private Map<String, List<CacheItem>> lastItemList;

    /**
     * Key of the lastItemList entry that recent lookups read; both insertL1Cache and queryCache
     * set it.
     */
    private String lastAboveText = null;

    /**
     * Result of the last successful queryRecentCache, otherwise null; cleanInlay clears it.
     */
    private List<CacheItem> inlayItem = null;

    private String lastInlayString = "";

    /**
     * Static, so a value set from one project is seen by all of them.
     */
    private static boolean isDuringQuickTrigger = false;

    static {
        instantCacheService = new InstantCacheService(createCache(L1_CACHE_SIZE));
        persistentCacheService = new PersistentCacheService(createCache(L2_CACHE_SIZE));
    }

    {
        // Instance initializer, so every service starts with its own empty map before any
        // constructor body runs.
        lastItemList = new HashMap<>();
    }

    /**
     * Gets instance
     *
     * @param project project
     * @return the instance
     */
    @NotNull
    public static CacheService getInstance(@NotNull Project project) {
        // The platform's service registry keeps one instance per project.
        return project.getService(CacheService.class);
    }

    public List<CacheItem> getInlayItem() {
        return inlayItem;
    }

    public static void setQuickTrigger(boolean trigger) {
        isDuringQuickTrigger = trigger;
    }

    public void cleanInlay() {
        inlayItem = null;
    }

    public String getLastInlayString() {
        return lastInlayString;
    }

    public CacheItem getLastShowItem() {
        return lastShowItem;
    }

    private static HashMap<String, Cache<String, CacheItem>> createCache(int size) {
        HashMap<String, Cache<String, CacheItem>> map = new HashMap<>();
        // The map keys are the trigger types; each inner cache evicts entries once it holds more
        // than size.
        map.put("single_line", CacheBuilder.newBuilder().maximumSize(size).build());
        map.put("multi_line", CacheBuilder.newBuilder().maximumSize(size).build());
        return map;
    }

    /**
     * Delete last aboveText to cache.
     *
     * @param aboveText     above string
     * @param followingText following string
     * @param triggerType   trigger type
     */
    public void deleteKey(String aboveText, String followingText, String triggerType) {
        // Both levels must accept the trigger type. L1 removes the entry by above text, and L2
        // removes it by the near text derived from above and following text.
        if (instantCacheService.checkTriggerType(triggerType)) {
            if (persistentCacheService.checkTriggerType(triggerType)) {
                instantCacheService.deleteKey(aboveText, triggerType);
                persistentCacheService.deleteKey(CacheTools.getNearText(aboveText, followingText), triggerType);
            }
        }
    }

    /**
     * Query multi cache.
     *
     * @param aboveText above string
     * @return whether recent items match the above text
     */
    public boolean queryRecentCache(String aboveText) {
        // query multi items first
        // results are published in finally; they stay null when nothing matches
        String tempLastInlayString = null;
        List<CacheItem> tempInlayItemList = null;
        List<CacheItem> itemList;
        try {
            // Only the list stored under lastAboveText is searched; if the map holds another key
            // or nothing at all, this is a miss.
            itemList = lastItemList.getOrDefault(lastAboveText, null);
            if (CollectionUtils.isEmpty(itemList)) {
                return false;
            }
            // L1 filters the stored list against the new above text, measured against the text the
            // list was stored under.
            List<CacheItem> updatedQueryResultList = instantCacheService.queryPrefixList(
                aboveText, lastAboveText, itemList);
            if (CollectionUtils.isEmpty(updatedQueryResultList)) {
                return false;
            }
            tempInlayItemList = updatedQueryResultList;
            // Defaults to the first item's snippet, then prefers the item whose answer id matches
            // the last shown item, so the same answer stays on screen; e.g. items A and B with
            // lastShowItem B give B's snippet.
            tempLastInlayString = updatedQueryResultList.get(0).getGeneratedSnippet();
            CacheItem lastItem = lastShowItem;
            if (lastItem != null) {
                for (CacheItem result : updatedQueryResultList) {
                    if (lastItem.getAnswerId().equals(result.getAnswerId())) {
                        tempLastInlayString = result.getGeneratedSnippet();
                    }
                }
            }
            return true;
        } finally {
            // Runs on every exit, so a miss resets both fields to null instead of leaving values
            // from an earlier call.
            inlayItem = tempInlayItemList;
            lastInlayString = tempLastInlayString;
        }
    }

    /**
     * Query KV
     *
     * @param aboveText     above string
     * @param followingText following string
     * @param triggerType   trigger type
     * @return matched cache item or null
     */
    public CacheItem queryCache(String aboveText, String followingText, String triggerType) {
        if (instantCacheService.checkTriggerType(triggerType)) {
            if (persistentCacheService.checkTriggerType(triggerType)) {
                // L1 gets the previous query context (last above text, its item list and trigger
                // type) as well as the new text.
                List<CacheItem> itemList = lastItemList.getOrDefault(lastAboveText, null);
                // query from L1 cache and return state
                CacheItem queryResult = instantCacheService.queryCache(aboveText, triggerType, lastAboveText,
                    itemList, lastTriggerType);
                if (queryResult == null) {
                    // L2 similarity search is tried only when L1 misses.
                    queryResult = persistentCacheService.querySimilarCacheItem(aboveText, followingText, triggerType);
                    if (queryResult != null) {
                        log.debug("[LocalCore][Cache]Hit L2 Cache: {}", queryResult.getGeneratedSnippet());
                    }
                } else {
                    log.debug("[LocalCore][Cache]Hit L1 Cache: {}", queryResult.getGeneratedSnippet());
                }
                if (queryResult != null) {
                    // CacheItem does not override equals, so this is an identity check; a repeat
                    // of the same object returns early without touching the recent state.
                    if (queryResult.equals(lastShowItem)) {
                        log.debug("[LocalCore][Cache]Cache result equals last cache result, ignored: {}",
                            queryResult.getGeneratedSnippet());
                        return queryResult;
                    }
                }
                // A miss also updates the state: lastShowItem becomes null and lastItemList is
                // emptied. A hit whose stored above text is empty is returned but not recorded.
                if (queryResult == null || !queryResult.getAboveText().isEmpty()) {
                    lastShowItem = queryResult;
                    lastAboveText = aboveText;
                    putLastItemList(aboveText, queryResult);
                }
                return queryResult;
            }
        }
        return null;
    }

    /**
     * insert L1 Cache
     *
     * @param key         aboveText
     * @param value       Cache Item
     * @param triggerType Single/Multi line completion
     */
    public void insertL1Cache(String key, CacheItem value, String triggerType) {
        // insert to l1 cache directly
        if (key.isEmpty()) {
            // An empty key stores nothing and leaves the recent state unchanged.
            return;
        }
        if (!instantCacheService.checkTriggerType(triggerType)) {
            return;
        }
        instantCacheService.insertCache(key, value, triggerType);
        // The inserted value becomes the shown item and is appended to the recent list for its
        // key, so several answers for the same above text build up; a new key drops the old list.
        lastShowItem = value;
        lastAboveText = key;
        // add to last item list
        insertLastItemList(key, value);
        lastTriggerType = triggerType;
        log.debug("[LocalCore][Cache]Insert L1 Cache: {}", key);
    }

    /**
     * insert L2 Cache
     *
     * @param key         aboveText
     * @param value       Cache Item
     * @param triggerType Single/Multi line completion
     */
    public static void insertL2Cache(String key, CacheItem value, String triggerType) {
        // insert to l2 cache directly
        if (key.isEmpty()) {
            return;
        }
        if (!instantCacheService.checkTriggerType(triggerType)) {
            log.debug("[LocalCore][Cache]Don't insert L2 Cache because cache already has similar item {}", key);
            return;
        }
        // Static, so it writes only to the shared L2 store and leaves per-project recent state
        // alone.
        persistentCacheService.insertCache(key, value, triggerType);
        log.debug("[LocalCore][Cache]Insert L2 Cache: {}", key);
    }

    /**
     * Clean recent generated content.
     */
    public void cleanRecentCache() {
        // Only the recent list is dropped; L1, L2 and lastShowItem stay.
        lastItemList.clear();
    }

    /**
     * Insert last item list
     *
     * @param key         query text
     * @param value       query result
     */
    public void insertLastItemList(String key, CacheItem value) {
        // The map never holds more than one key: a new key clears every earlier list, and the same
        // key appends. E.g. A then B under "foo(" give {"foo(": [A, B]}, and then C under "bar"
        // gives {"bar": [C]}. A null value with a new key still clears the map.
        if (!lastItemList.containsKey(key)) {
            lastItemList.clear();
        }
        if (value == null) {
            return;
        }
        // Logs only the last five characters of the key, e.g. "return x;" logs "rn x;"; Math.max
        // keeps shorter keys whole.
        log.info("[Insert LastItemList] key: {}, value: {}", key.substring(Math.max(0, key.length() - 5)),
            value.getGeneratedSnippet());
        lastItemList.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * Replace last item list with a single item
     *
     * @param key         query text
     * @param value       query result
     */
    public void putLastItemList(String key, CacheItem value) {
        // Unlike insertLastItemList, this always clears first, leaving at most one item.
        lastItemList.clear();
        if (value == null) {
            return;
        }
        log.info("[Put LastItemList] key: {}, value: {}", key.substring(Math.max(0, key.length() - 5)),
            value.getGeneratedSnippet());
        lastItemList.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * Check cursor modify.
     *
     * @param editor editor
     * @return true/false
     */
    public boolean hasModified(Editor editor) {
        CacheItem cacheItem = lastShowItem;
        if (cacheItem == null) {
            // With no shown item, the state counts as modified.
            return true;
        }
        String originAboveText = cacheItem.getAboveText();
        int offset = editor.getCaretModel().getOffset();
        // The text before the caret is collapsed the same way the item stored it, so
        // whitespace-only differences count as unmodified; e.g. "int  a" matches "int a".
        String aboveText = editor.getDocument().getText().substring(0, offset);
        return !CacheTools.replaceSpace(aboveText).equals(originAboveText);
    }

    /**
     * Update last cache by answer id
     *
     * @param editor editor
     * @param answerId answer id
     */
    public void updateLastCacheByAnswerId(@NotNull Editor editor, @NotNull String answerId) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        int offset = editor.getCaretModel().getOffset();
        String aboveText = editor.getDocument().getText().substring(0, offset);
        // Refreshes inlayItem for the text before the caret; on a miss nothing changes.
        if (!queryRecentCache(aboveText)) {
            return;
        }
        List<CacheItem> inlayItems = inlayItem;
        // The inlay list is read once and then cleared.
        cleanInlay();
        if (CollectionUtils.isEmpty(inlayItems)) {
            return;
        }
        for (CacheItem cacheItem : inlayItems) {
            if (cacheItem == null || !answerId.equals(cacheItem.getAnswerId())) {
                continue;
            }
            // lastShowItem is taken from the recent list and can become null if no item there has
            // this answer id; the snippet comes from the matched inlay item.
            lastShowItem = getCacheItemByAnswerId(answerId);
            lastInlayString = cacheItem.getGeneratedSnippet();
            return;
        }
    }

    /**
     * Get CacheItem By AnswerId
     *
     * @param answerId answer id
     * @return CacheItem
     */
    private CacheItem getCacheItemByAnswerId(@NotNull String answerId) {
        Map<String, List<CacheItem>> lastItems = lastItemList;
        // Searches only when the map holds exactly one key, which is the most the two list methods
        // ever leave; otherwise the result is null.
        if (lastItems != null && lastItems.size() == 1) {
            Collection<List<CacheItem>> values = lastItems.values();
            for (List<CacheItem> cacheItems : values) {
                for (CacheItem item : cacheItems) {
                    if (answerId.equals(item.getAnswerId())) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public String getLastTriggerType() {
        return lastTriggerType;
    }

    public static boolean isDuringQuickTrigger() {
        return isDuringQuickTrigger;
    }
}
