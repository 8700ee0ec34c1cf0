/*
 * Part of the cloud stand-in: the account's package and usage (/api/user-content-usage), as the billing service
 * answers for an account that has not paid: the free package, closed, with no credits and no paid models.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Billing {
    private Billing() {
    }

    static String usage(CloudStandIn.Request request) {
        JSONObject pack = new JSONObject(true);
        pack.put("status", "closed");
        pack.put("package_name_en", "Free");
        pack.put("spec_code", "free");
        pack.put("is_credit_package", true);
        pack.put("is_token_package", false);
        JSONObject credits = new JSONObject(true);
        credits.put("name", "usageTotalPackageCredit");
        credits.put("package_credit_amount", 0);
        credits.put("package_credit_used", 0);
        credits.put("package_credit_remain", 0);
        credits.put("value", 0);
        JSONObject usage = new JSONObject(true);
        usage.put("package", pack);
        usage.put("metrics", new JSONArray(java.util.List.of(credits)));
        usage.put("model_metrics", new JSONArray());
        usage.put("end_date", "");
        return usage.toJSONString();
    }
}
