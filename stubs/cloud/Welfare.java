/*
 * Part of the cloud stand-in: the operations service's welfare campaigns for the IDE channel (a two-campaign
 * catalogue; the rewards are credits the campaign hands out, the account's package stays unpaid, see Billing).
 * /api/ops-delivery?channel=IDE lists the campaigns with the account's state of each (unclaimed, claimed, confirmed);
 * /api/ops-claim claims one (a repeated idempotentKey gets the first answer, a second claim is refused) and gives a
 * receipt; /api/ops-confirm confirms the claim of that receipt; /api/ops-invite-generate gives the account's invite
 * code of an invite campaign. Replies are {"code":0,"message":"ok","data":...} or a non-zero code with a message.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Welfare {
    private static final List<Map<String, Object>> CAMPAIGNS = List.of(
        Map.of("campaignId", 1, "name", "Daily check-in", "rewardCredits", 20, "invite", false),
        Map.of("campaignId", 2, "name", "Invite a friend", "rewardCredits", 100, "invite", true));

    /** campaign id -> its claim: receipt, idempotent key, confirmed. */
    private static final Map<Integer, JSONObject> CLAIMS = new ConcurrentHashMap<>();

    private Welfare() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/ops-delivery", Welfare::delivery);
        cloud.handle("/api/ops-claim", Welfare::claim);
        cloud.handle("/api/ops-confirm", Welfare::confirm);
        cloud.handle("/api/ops-invite-generate", Welfare::invite);
    }

    private static String delivery(CloudStandIn.Request request) {
        if (!"IDE".equals(CloudStandIn.param(request, "channel"))) {
            return reply(400, "unknown channel", null);
        }
        List<JSONObject> items = new ArrayList<>();
        for (Map<String, Object> campaign : CAMPAIGNS) {
            JSONObject item = new JSONObject(true);
            item.putAll(campaign);
            JSONObject claim = CLAIMS.get((Integer) campaign.get("campaignId"));
            item.put("status", claim == null ? "unclaimed" : claim.getBooleanValue("confirmed") ? "confirmed" : "claimed");
            items.add(item);
        }
        return reply(0, "ok", Map.of("items", items));
    }

    private static synchronized String claim(CloudStandIn.Request request) {
        JSONObject body = request.json();
        Map<String, Object> campaign = campaign(body.getIntValue("campaignId"));
        if (campaign == null || !"IDE".equals(body.getString("channel"))) {
            return reply(404, "no such campaign in the channel", null);
        }
        JSONObject claim = CLAIMS.get(body.getIntValue("campaignId"));
        if (claim != null && !(body.containsKey("idempotentKey")
            && body.getString("idempotentKey").equals(claim.getString("idempotentKey")))) {
            return reply(409, "already claimed", Map.of("campaignId", campaign.get("campaignId"),
                "receipt", claim.getString("receipt")));
        }
        if (claim == null) {
            claim = new JSONObject(true);
            claim.put("receipt", "receipt-" + campaign.get("campaignId") + "-" + (CLAIMS.size() + 1));
            claim.put("idempotentKey", body.getString("idempotentKey"));
            claim.put("confirmed", false);
            CLAIMS.put(body.getIntValue("campaignId"), claim);
        }
        return reply(0, "ok", Map.of("campaignId", campaign.get("campaignId"), "receipt", claim.getString("receipt"),
            "rewardCredits", campaign.get("rewardCredits")));
    }

    private static String confirm(CloudStandIn.Request request) {
        JSONObject body = request.json();
        JSONObject claim = CLAIMS.get(body.getIntValue("campaignId"));
        if (claim == null || !claim.getString("receipt").equals(body.getString("receipt"))) {
            return reply(400, "no claim with this receipt", null);
        }
        claim.put("confirmed", true);
        return reply(0, "ok", Map.of("campaignId", body.getIntValue("campaignId"), "confirmed", true));
    }

    private static String invite(CloudStandIn.Request request) {
        Map<String, Object> campaign = campaign(request.json().getIntValue("campaignId"));
        if (campaign == null || !(Boolean) campaign.get("invite")) {
            return reply(400, "not an invite campaign", null);
        }
        String code = Integer.toString(Math.floorMod(("dev-user:" + campaign.get("campaignId")).hashCode(), 1 << 30), 36)
            .toUpperCase(java.util.Locale.ROOT);
        return reply(0, "ok", Map.of("campaignId", campaign.get("campaignId"), "inviteCode", code));
    }

    private static Map<String, Object> campaign(int id) {
        return CAMPAIGNS.stream().filter(c -> c.get("campaignId").equals(id)).findFirst().orElse(null);
    }

    private static String reply(int code, String message, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("message", message);
        if (data != null) {
            reply.put("data", data);
        }
        return reply.toJSONString();
    }
}
