/*
 * Part of the cloud stand-in: the account's privacy setting (/docs/privacy). GET tells whether the IDE shows the
 * privacy mode switch (it does) and whether usage data may be collected (not while the privacy mode is on); POST
 * {"mode": true|false} turns the privacy mode on or off and answers 204.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

final class Privacy {
    private static volatile boolean mode;

    private Privacy() {
    }

    static String privacy(CloudStandIn.Request request) {
        if ("POST".equals(request.method())) {
            mode = JSON.parseObject(request.body()).getBooleanValue("mode");
            return CloudStandIn.reply(204, Map.of(), "");
        }
        JSONObject setting = new JSONObject(true);
        setting.put("show_switch", true);
        setting.put("collect_data", !mode);
        return setting.toJSONString();
    }
}
