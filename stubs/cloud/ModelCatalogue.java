/*
 * Part of the cloud stand-in: the prompt center's model catalogue for the chat page's model settings. The built-in
 * models (/api/model-builtin), each marked available only when the account's package includes it (the account has not
 * paid, see Billing: only the free models are); the vendors a custom model can name (/api/llm-vendors: provider, API
 * format, default address), their display names in the request's language (X-Language, zh-cn or en-us).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

final class ModelCatalogue {
    /** model id, name, the package that includes it, input length. */
    private static final String[][] BUILTIN = {
        {"snap-chat-lite", "Snap Chat Lite", "free", "32000"},
        {"snap-coder", "Snap Coder", "free", "64000"},
        {"snap-coder-pro", "Snap Coder Pro", "pro", "128000"}};

    /** provider, English name, Chinese name, API format, default address. */
    private static final String[][] VENDORS = {
        {"openai", "OpenAI compatible", "OpenAI 兼容", "openai", "https://api.openai.com/v1"},
        {"anthropic", "Anthropic", "Anthropic", "anthropic", "https://api.anthropic.com"},
        {"ollama", "Ollama (local)", "Ollama（本地）", "openai", "http://127.0.0.1:11434/v1"}};

    private ModelCatalogue() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/model-builtin", ModelCatalogue::builtin);
        cloud.handle("/api/llm-vendors", ModelCatalogue::vendors);
    }

    private static String builtin(CloudStandIn.Request request) {
        JSONArray models = new JSONArray();
        for (String[] model : BUILTIN) {
            JSONObject item = new JSONObject(true);
            item.put("model_id", model[0]);
            item.put("model_name", model[1]);
            item.put("package", model[2]);
            item.put("input_length", Integer.parseInt(model[3]));
            item.put("available", "free".equals(model[2])); // the account's package is the free one
            models.add(item);
        }
        return new JSONObject(Map.of("models", models, "total", models.size())).toJSONString();
    }

    private static String vendors(CloudStandIn.Request request) {
        boolean chinese = request.header("X-Language").toLowerCase(java.util.Locale.ROOT).startsWith("zh");
        JSONArray vendors = new JSONArray();
        for (String[] vendor : VENDORS) {
            JSONObject item = new JSONObject(true);
            item.put("provider", vendor[0]);
            item.put("name", chinese ? vendor[2] : vendor[1]);
            item.put("api_format", vendor[3]);
            item.put("default_url", vendor[4]);
            vendors.add(item);
        }
        return new JSONObject(Map.of("vendors", vendors, "total", vendors.size())).toJSONString();
    }
}
