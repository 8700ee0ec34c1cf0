/*
 * Part of the cloud stand-in: the free benefits of the account (its package stays unpaid, see Billing). The common
 * benefit is open to the account, the education channel needs a student certification the account lacks, and the
 * account is in no examination domain. The gateway configs tell this; a claim (POST /api/claim-benefit, "" for the
 * common benefit or {"channel":...}) is kept per channel and refused where the channel is not open; the balance
 * (/api/tokens-balance?channel=) is the claimed grant of the channel, and /api/gateway-config?channel= lists the
 * free models of a claimed channel. Replies are {"error_code":"0000","result":...} or an error code and message.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Benefits {
    /** The tokens a claim of a channel grants. */
    private static final int GRANT = 1_000_000;

    private static final Set<String> CLAIMED = ConcurrentHashMap.newKeySet();

    private Benefits() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/benefit-gateway-config", request -> new JSONObject(Map.of("enabled", true,
            "examination_model_enable", false, "is_examination_domain", false)).toJSONString());
        cloud.handle("/api/education-gateway-config", request -> new JSONObject(Map.of("enabled", true,
            "is_student_certified", false)).toJSONString());
        cloud.handle("/api/claim-benefit", Benefits::claim);
        cloud.handle("/api/tokens-balance", Benefits::balance);
        cloud.handle("/api/gateway-config", Benefits::models);
    }

    /** The channel of a request: "benefit" (the common one) when none is named. */
    private static String channel(CloudStandIn.Request request) {
        String channel = "POST".equals(request.method()) ? request.json().getString("channel")
            : CloudStandIn.param(request, "channel");
        return channel == null || channel.isEmpty() ? "benefit" : channel;
    }

    private static String claim(CloudStandIn.Request request) {
        String channel = channel(request);
        if (!"benefit".equals(channel)) {
            return error("CE.0403", "the account may not claim the " + channel + " benefit");
        }
        boolean first = CLAIMED.add(channel);
        return result(Map.of("channel", channel, "claimed", true, "first_claim", first));
    }

    private static String balance(CloudStandIn.Request request) {
        String channel = channel(request);
        int total = CLAIMED.contains(channel) ? GRANT : 0;
        return result(Map.of("channel", channel, "total_tokens", total, "used_tokens", 0, "balance", total));
    }

    private static String models(CloudStandIn.Request request) {
        String channel = channel(request);
        if (!CLAIMED.contains(channel)) {
            return error("CE.0404", "no claimed " + channel + " benefit");
        }
        return result(Map.of("models", List.of(Map.of("model_id", channel + "-chat", "model_name",
            "Free chat model (" + channel + ")", "enable_queue", true))));
    }

    private static String result(Object result) {
        JSONObject reply = new JSONObject(true);
        reply.put("error_code", "0000");
        reply.put("result", result);
        return reply.toJSONString();
    }

    private static String error(String code, String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("error_code", code);
        reply.put("error_msg", message);
        return reply.toJSONString();
    }
}
