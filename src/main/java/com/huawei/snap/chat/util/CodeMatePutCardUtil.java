/*
 * Sends a list of guidance prompts to a project's chat view as a RETURN_PUT_CARD_PROMPT_LIST
 * message. getPutCardPromptList either replays a payload kept in static fields, or fetches one on
 * a background executor and passes the parsed reply to handlePutCardPromptList. That method splits
 * the prompts into zh-cn and en-us lists by name pattern. It keeps only published prompts, orders
 * them by the number inside the name, and wraps each list with its count. The cached payload and
 * the last refresh time are static, so all projects share them.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.PutCardPrompt;
import com.huawei.snap.chat.model.PutCardPromptResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CodeMate PUT CARD UTIL
 */
public class CodeMatePutCardUtil {
    private static final Logger log = LoggerFactory.getLogger(CodeMatePutCardUtil.class);
    /**
     * Matches names like CodeMatePutCard_7_Explain-Code_ZH; the number must be 1 to 100 with no
     * leading zero, so 0, 07 or 101 drop the prompt.
     */
    private static final Pattern ZH_PATTERN = Pattern.compile("^CodeMatePutCard_(?:[1-9][0-9]?|100)_.*_ZH$");
    /**
     * Same shape with an _EN suffix; since the suffixes differ, no prompt can land in both lists.
     */
    private static final Pattern EN_PATTERN = Pattern.compile("^CodeMatePutCard_(?:[1-9][0-9]?|100)_.*_EN$");
    private static final String CODEMATE_PUTCARD_PREFIX = "CodeMatePutCard_";
    /**
     * Null until a response passes the status check, so the first logged-in call always fetches.
     */
    private static LocalDateTime PUT_CARD_SUCCESS_REFRESH_TIME = null;
    /**
     * Written only by handlePutCardPromptList for a non-empty reply, and replayed while the
     * refresh time is fresh.
     */
    private static String PUT_CARD_CACHE_PROMPTS = null;

    /**
     * 获取卡片栏下引导prompt列表
     *
     */
    public static void getPutCardPromptList(Project project) {
        // Logged-out users get no message at all, not even the cached one.
        if (!LoginService.getInstance().isLogin()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_PUT_CARD_PROMPT_LIST.getType());
        LocalDateTime now = LocalDateTime.now();
        // -1 marks no earlier refresh; the null check below keeps it from counting as fresh.
        long secondsBetween = -1;
        if (PUT_CARD_SUCCESS_REFRESH_TIME != null) {
            Duration duration = Duration.between(PUT_CARD_SUCCESS_REFRESH_TIME, now);
            // toSeconds rounds down, so 299 or 300 seconds reuse the cache and 301 triggers a
            // fetch.
            secondsBetween = duration.toSeconds();
        }

        // reuse the cached prompts for five minutes after a successful refresh
        if (PUT_CARD_SUCCESS_REFRESH_TIME != null && secondsBetween <= 5 * 60) {
            chatMessage.setValue(PUT_CARD_CACHE_PROMPTS);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            return;
        }

        // The network call runs on the shared application pool and this method returns at once;
        // the message is sent from the pool thread.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
                Map<String, Object> params = new HashMap<>();
                params.put("keyword", CODEMATE_PUTCARD_PREFIX);
                params.put("offset", 0);
                // Only the first page is requested: offset 0, with up to 20 results.
                params.put("limit", 20);
                if (VersionUtil.isInternal()) {
                    headers.put("x-auth-token", LoginService.getInstance().getToken());
                }
                String url = TsBotServiceUtil.getPutCardPromptListUrl();
                Pair<Integer, String> response = RequestService.getInstance().applySyncPost(url, headers, params);
                log.info("[PutCardPromptList], response content: {}", JSON.toJSONString(response));
                // A failing status leaves the refresh time as it was, so the next call fetches
                // again.
                if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                    log.error("[PrompList] Get PutCard Prompt List error");
                    return;
                }
                // A missing or empty body still yields both language keys, each with an empty
                // list.
                chatMessage.setValue(handlePutCardPromptList(JSON.parseObject(response.getSecond(), PutCardPromptResponse.class)));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                // This is set only after sending, so an exception while parsing or sending leaves
                // the time unchanged.
                PUT_CARD_SUCCESS_REFRESH_TIME = LocalDateTime.now();
            } catch (Exception e) {
                log.error("getPromptList error: {}", e.getMessage());
            }
        });
    }

    /**
     * Builds the {"zh-cn": ..., "en-us": ...} payload. The empty case returns the same shape with
     * empty lists, and leaves the cache as it was.
     */
    private static String handlePutCardPromptList(PutCardPromptResponse putCardPromptResponse) {
        JSONObject jsonObject = new JSONObject();
        if (putCardPromptResponse == null || CollectionUtils.isEmpty(putCardPromptResponse.getPutCardPrompts())) {
            jsonObject.put("zh-cn", buildResponse(new ArrayList<>()));
            jsonObject.put("en-us", buildResponse(new ArrayList<>()));
            return jsonObject.toJSONString();
        } else {
            List<PutCardPrompt> zhList = filterZhOrEnPrompts(putCardPromptResponse.getPutCardPrompts(), ZH_PATTERN);
            List<PutCardPrompt> enList = filterZhOrEnPrompts(putCardPromptResponse.getPutCardPrompts(), EN_PATTERN);
            jsonObject.put("zh-cn", buildResponse(zhList));
            jsonObject.put("en-us", buildResponse(enList));
            PUT_CARD_CACHE_PROMPTS = jsonObject.toJSONString();
            return PUT_CARD_CACHE_PROMPTS;
        }
    }

    private static List<PutCardPrompt> filterZhOrEnPrompts(final List<PutCardPrompt> originList,
                                                           final Pattern pattern) {
        // Sorting must come before peek because extractNumber reads the original name; peek then
        // puts the display name on the response's own prompt objects. The sort is numeric, so
        // CodeMatePutCard_2_Fix-Bug_EN comes before CodeMatePutCard_10_Add-Docs_EN.
        return originList.stream()
                .filter(prompt -> pattern.matcher(prompt.getName()).matches())
                .filter(putCardPrompt -> StringUtils.equalsIgnoreCase(putCardPrompt.getStatus(), "published"))
                .sorted(Comparator.comparingInt(prompt -> extractNumber(prompt.getName())))
                .peek(prompt -> prompt.setName(extractName(prompt.getName())))
                .collect(Collectors.toList());
    }

    private static int extractNumber(final String name) {
        // After the pattern check the second underscore token is always 1 to 100, so parseInt
        // cannot fail here.
        return Integer.parseInt(name.split("_")[1]);
    }

    private static String extractName(final String name) {
        // Takes the third underscore token and turns hyphens into spaces, e.g.
        // CodeMatePutCard_5_Write-Unit-Tests_ZH becomes Write Unit Tests.
        return name.split("_")[2].replaceAll("-", " ");
    }

    private static PutCardPromptResponse buildResponse(List<PutCardPrompt> originList) {
        // count always equals the list size, which is zero for the empty case.
        return PutCardPromptResponse.builder().count(originList.size()).putCardPrompts(originList).build();
    }

}
