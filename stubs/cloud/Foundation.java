/*
 * Part of the cloud stand-in: the endpoints the foundation part (codeelf, toolkit) calls. The plug-in repository lists
 * one newer build of the plug-in whose archive it also serves; the health checks of the API gateway answer on both
 * addresses (main and backup). Feedback: the upload address of a feedback file is a storage address below
 * /obs/feedback that takes the file by PUT; the feedback itself is taken only when each file it names was stored.
 * Telemetry: OTLP logs and traces are taken only with a valid AK/SK signature (SDK-HMAC-SHA256) made with temporary
 * credentials the sign-in issued; 401 otherwise. Complaints: GET /complain is the complaint page in the theme asked for
 * (its script reads the user, scene and dialog cards from the plug-in's window.complainJSInterface and posts the
 * complaint); POST /complain takes a complaint that names its app and scene and has a text, and gives its receipt.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.sdk.core.auth.AKSKSigner;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Foundation {
    /** Version the repository offers; newer than the plug-in's own, so the update check finds it. */
    static final String OFFERED_VERSION = "1.1.0";

    private Foundation() {
    }

    /** The plug-in repository's list (updatePlugins.xml form). */
    static String plugins(CloudStandIn.Request request) {
        return "<plugins>\n"
            + "  <plugin id=\"com.huawei.codemate\" url=\"/download/plugin.zip\" version=\"" + OFFERED_VERSION + "\">\n"
            + "    <idea-version since-build=\"251\"/>\n"
            + "    <name>CodeArts Snap</name>\n"
            + "  </plugin>\n"
            + "</plugins>\n";
    }

    /** The archive of the offered build (an empty zip: the host installs nothing into itself). */
    static String pluginArchive(CloudStandIn.Request request) {
        return "PK\u0005\u0006" + "\u0000".repeat(18);
    }

    static String health(CloudStandIn.Request request) {
        return CloudStandIn.ok("UP");
    }

    /** Feedback files stored by PUT: name -> size in bytes. */
    private static final Map<String, Integer> FEEDBACK_FILES = new ConcurrentHashMap<>();

    /** Where to PUT a feedback file of the name asked for (url, headers of the PUT, name to refer to it by). */
    static String feedbackUploadUrl(CloudStandIn.Request request) {
        String name = CloudStandIn.param(request, "name");
        if (name.isEmpty() || CloudStandIn.param(request, "file_type").isEmpty()) {
            throw new IllegalArgumentException("name and file_type are needed");
        }
        JSONObject reply = new JSONObject(true);
        reply.put("url", "http://" + request.header("Host") + "/obs/feedback/" + name);
        reply.put("headers", Map.of("Content-Type", "application/octet-stream"));
        reply.put("file_name", name);
        return reply.toJSONString();
    }

    /** The storage: PUT /obs/feedback/NAME keeps the file. */
    static String storeFeedbackFile(CloudStandIn.Request request) {
        if (!"PUT".equals(request.method())) {
            throw new IllegalArgumentException("files are stored by PUT");
        }
        FEEDBACK_FILES.put(request.path().substring("/obs/feedback/".length()), request.body().length());
        return "";
    }

    /** The feedback (POST): its attachment names files stored before. */
    static String feedback(CloudStandIn.Request request) {
        JSONObject body = request.json();
        String attachment = body.getString("attachment");
        for (String name : attachment == null || attachment.isEmpty() ? new String[0] : attachment.split(",")) {
            if (!FEEDBACK_FILES.containsKey(name)) {
                throw new IllegalArgumentException("attachment not uploaded: " + name);
            }
        }
        if (!"POST".equals(request.method()) || body.getString("description") == null) {
            throw new IllegalArgumentException("feedback needs a description");
        }
        return CloudStandIn.ok(true);
    }

    private static final AtomicInteger COMPLAINTS = new AtomicInteger();

    /** The complaint page (GET, in the theme of the query) or a complaint posted from it (POST). */
    static String complaint(CloudStandIn.Request request) {
        if ("POST".equals(request.method())) {
            JSONObject body = request.json();
            if (body.getString("appId") == null || body.getString("sceneId") == null
                || body.getString("text") == null || body.getString("text").isBlank()) {
                throw new IllegalArgumentException("a complaint needs appId, sceneId and a text");
            }
            return CloudStandIn.ok(Map.of("complaint_id", "complaint-" + COMPLAINTS.incrementAndGet()));
        }
        boolean dark = "dark".equals(CloudStandIn.param(request, "theme"));
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Complaint</title></head>\n"
            + "<body style=\"color:" + (dark ? "#e6e6e6" : "#1f1f1f") + "\">\n<h3>Report this answer</h3>\n"
            + "<ol id=\"cards\"></ol>\n<textarea id=\"text\" rows=\"5\" cols=\"60\"></textarea>\n"
            + "<button id=\"send\">Submit</button>\n<p id=\"receipt\"></p>\n<script>\n"
            + "var info = JSON.parse(window.complainJSInterface.complainAddInfo());\n"
            + "document.body.style.background = info.theme.backgroundColor" + (dark ? "Night" : "Light") + ";\n"
            + "Object.keys(info.additionalContext).sort().forEach(function (key) {\n"
            + "  var card = document.createElement('li'); card.textContent = info.additionalContext[key];\n"
            + "  document.getElementById('cards').appendChild(card);\n});\n"
            + "document.getElementById('send').onclick = function () {\n"
            + "  info.text = document.getElementById('text').value;\n"
            + "  fetch('/complain', {method: 'POST', body: JSON.stringify(info)})\n"
            + "    .then(function (r) { return r.json(); })\n"
            + "    .then(function (r) { document.getElementById('receipt').textContent = r.data.complaint_id; });\n"
            + "};\n</script>\n</body></html>\n";
        return CloudStandIn.reply(200, Map.of("Content-Type", "text/html; charset=utf-8"), page);
    }

    private static final Pattern AUTHORIZATION = Pattern.compile(
        AKSKSigner.ALGORITHM + " Access=([^,]+), SignedHeaders=([^,]+), Signature=([0-9a-f]+)");

    /** OTLP logs and traces (protobuf, taken as they come) signed with issued credentials. */
    static String telemetry(CloudStandIn.Request request) {
        String refusal = refusal(request);
        return refusal == null ? "" : refusal;
    }

    /** The 401 reply to a request not signed (AK/SK) with credentials the sign-in issued, null for a signed one. */
    static String refusal(CloudStandIn.Request request) {
        Matcher authorization = AUTHORIZATION.matcher(request.header("Authorization"));
        String secret = authorization.matches() ? SignIn.secret(authorization.group(1)) : null;
        if (secret == null) {
            return CloudStandIn.reply(401, Map.of(), "{\"code\":401,\"message\":\"unsigned or unknown access key\"}");
        }
        TreeMap<String, String> headers = new TreeMap<>();
        for (String name : authorization.group(2).split(";")) {
            headers.put(name, request.header(name));
        }
        String bodyHash = AKSKSigner.UNSIGNED_PAYLOAD.equals(request.header("X-Sdk-Content-Sha256"))
            ? AKSKSigner.UNSIGNED_PAYLOAD : AKSKSigner.hex(AKSKSigner.sha256(request.body()));
        String signature = AKSKSigner.signature(request.method(), request.path(), request.query(), headers, bodyHash,
            request.header(AKSKSigner.HEADER_DATE), secret);
        if (!signature.equals(authorization.group(3))) {
            return CloudStandIn.reply(401, Map.of(), "{\"code\":401,\"message\":\"signature mismatch\"}");
        }
        return null;
    }
}
