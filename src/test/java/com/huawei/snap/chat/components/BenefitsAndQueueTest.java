package com.huawei.snap.chat.components;

import static com.huawei.snap.chat.components.ChatWindowTest.OPEN;
import static com.huawei.snap.chat.components.ChatWindowTest.SIGN_IN;
import static com.huawei.snap.chat.components.ChatWindowTest.pageMessages;
import static com.huawei.snap.chat.components.ChatWindowTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Jobs of the chat window's account side, from the host start: the page's requests for the free benefits, the
 * welfare campaigns and the token usage reach the cloud service and its answers come back to the page; a question
 * the page marks for the queue (this build is the hc edition) waits, its place shown on the page, while another holds
 * its model's slot, and is asked once that one is answered and has freed the slot.
 */
class BenefitsAndQueueTest {
    /** The value of the last message of that type the page got, as JSON. */
    private static JSONObject last(List<String> lines, String type) {
        // The whole output is joined once so that any failing assertion can print everything the
        // host printed.
        String output = String.join("\n", lines);
        // reduce keeps the last matching message, so a type the page got several times is judged
        // by its final answer; a type that never came fails with the type name and the output.
        Object value = pageMessages(lines).stream().filter(m -> type.equals(m.getString("type")))
            .reduce((first, second) -> second).orElseThrow(() -> new AssertionError(type + "\n" + output)).get("value");
        // The value comes either as a nested object or as a JSON string that needs a second parse;
        // any other kind fails the cast.
        return value instanceof JSONObject json ? json : JSON.parseObject((String) value);
    }

    @Test
    void benefitsWelfareAndUsageAskedByThePageAreAnsweredByTheService(@TempDir Path folder) throws Exception {
        // The waits after sign-in and opening give the page time to load before it posts; the
        // education claim and the two welfare requests are posted back to back.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500",
            "post SnapChat {\"type\":\"getTokenPackageInfo\"}", "wait 1500", "post SnapChat {\"type\":\"getClaimBenefit\"}",
            "wait 1500", "post SnapChat {\"type\":\"enableBenefitClaim\",\"value\":\"education\"}",
            "post SnapChat {\"type\":\"getWelfareDelivery\"}",
            "post SnapChat {\"type\":\"claimWelfare\",\"value\":\"{\\\"campaignId\\\":1}\"}", "wait 1500",
            "post SnapChat {\"type\":\"updateModelInfo\",\"value\":\"{\\\"input_length\\\":20000,\\\"truncate_length\\\":16000}\"}",
            "wait 1500");
        String output = String.join("\n", lines);
        JSONObject usage = last(lines, "returnTokenPackageInfo");
        // An account that has not paid reads as a free package, with isPay false.
        assertTrue("Free".equals(usage.getString("packageType")) && !usage.getBooleanValue("isPay"), output);
        assertTrue(lines.contains("[cloud] POST /api/claim-benefit"), output);
        // Only the last balance message counts, so earlier balances sent on the way are ignored.
        assertEquals(1000000, last(lines, "returnTokensBalance").getIntValue("balance"), output);
        assertEquals("benefit", last(lines, "returnGatewayConfig").getJSONArray("models").getJSONObject(0)
            .getString("maas_type"), output);
        // the account is no certified student: its education claim is refused
        assertEquals("ERROR", pageMessages(lines).stream().filter(m -> "returnEnableBenefitClaim".equals(m.getString("type")))
            .findFirst().orElseThrow(() -> new AssertionError(output)).getString("status"), output);
        assertEquals(2, last(lines, "returnWelfareDelivery").getJSONObject("data").getJSONArray("items").size(), output);
        assertEquals("receipt-1-1", last(lines, "returnWelfareClaim").getJSONObject("data").getString("receipt"), output);
        // the unpaid account's closed package is told to the page as unsubscribed
        assertEquals("PACKAGE_UNSUBSCRIBE", last(lines, "returnTokenPackageErrorInfo").getString("status"), output);
    }

    @Test
    void aQueuedQuestionWaitsWhileAnotherHoldsItsModelsSlotAndIsAnsweredOnceItIsFreed(@TempDir Path folder)
        throws Exception {
        // The first %s is the chat id (empty for a new chat) and the second is the question; both
        // questions go to the same model, benefit-chat, and both are marked for the queue.
        String ask = "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"%s\",\"isQueue\":true,"
            + "\"modelId\":\"benefit-chat\",\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"%s\"}}]}";
        // The 300 ms wait lets the first question take the slot before the second one is posted.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500", "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            String.format(ask, "", "How do I reverse a list?"), "wait 300", String.format(ask, "ses_chat-7", "How do I sort a list?"),
            "wait 12000");
        String output = String.join("\n", lines);
        // Each task polls the queue status many times; distinct keeps one entry per task id, in
        // the order first seen, so index 0 is the first question's task.
        List<String> tasks = lines.stream().filter(line -> line.startsWith("[cloud] GET /api/queue-status?model=benefit-chat&"))
            .map(line -> line.substring(line.indexOf("task_id="))).distinct().collect(Collectors.toList());
        assertEquals(2, tasks.size(), output);
        // Each relevant line becomes one step: an answer request with its question, a waiting
        // notice with its place, or a freed slot with its task's index; every other line becomes
        // "" and is dropped.
        List<String> steps = lines.stream().map(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
                ? "answer " + JSON.parseObject(line.substring(line.indexOf('{'))).getJSONArray("messages").getJSONObject(0)
                    .getString("content")
                : line.startsWith("[js] window.postMessageForJava(") && line.contains("\"queueStatus\":true")
                    ? "waiting " + JSON.parseObject(line.substring(line.indexOf('{'), line.length() - 2)).getString("waitNum")
                    : line.startsWith("[cloud] DELETE /api/queue-status?") ? "free " + tasks.indexOf(line.substring(
                        line.indexOf("task_id="))) : "")
            .filter(step -> !step.isEmpty()).collect(Collectors.toList());
        // The second question is told it waits at place 1 before the first question's slot is
        // freed.
        assertTrue(steps.indexOf("waiting 1") >= 0 && steps.indexOf("waiting 1") < steps.indexOf("free 0"), output);
        // Without the waiting steps, the order is: the first question is answered and its task
        // freed, then the second task is freed and asked, and its slot is freed again after its
        // answer.
        assertEquals(List.of("answer How do I reverse a list?", "free 0", "free 1", "answer How do I sort a list?", "free 1"),
            steps.stream().filter(step -> !step.startsWith("waiting")).collect(Collectors.toList()), output);
    }
}
