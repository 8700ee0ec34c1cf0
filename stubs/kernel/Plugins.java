/*
 * Part of the kernel stand-in (see KernelStandIn): the kernel's plug-ins. On start each plug-in of the global config's
 * "plugin" list (an ES module file whose default export, given the plug-in context, returns its hooks) is loaded and
 * its config hook applied to the kernel config that GET /config serves: node (from the PATH) runs a small module that
 * imports each file, calls its default export, then hooks.config(config), and prints the config; the keys the hooks
 * set are served over the kept config. Without node, or when a plug-in fails, the config is served without them.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class Plugins {
    private static final String APPLY = "import { readFileSync } from \"node:fs\";\n"
        + "import { pathToFileURL } from \"node:url\";\n"
        + "const config = JSON.parse(readFileSync(0, \"utf8\"));\n"
        + "for (const file of process.argv.slice(1)) {\n"
        + "    const hooks = await (await import(pathToFileURL(file).href)).default({ directory: process.cwd() });\n"
        + "    await hooks.config?.(config);\n"
        + "}\n"
        + "process.stdout.write(JSON.stringify(config));\n";

    private Plugins() {
    }

    static void register(KernelStandIn kernel) {
        JSONObject before = JSON.parseObject(kernel.store("config").toJSONString());
        JSONObject added = new JSONObject(true);
        apply(kernel.store("globalConfig").getJSONArray("plugin"), before).forEach((key, value) -> {
            if (!Objects.equals(value, before.get(key))) {
                added.put(key, value);
            }
        });
        kernel.route("GET", "/config", r -> {
            JSONObject served = new JSONObject(true);
            served.putAll(kernel.store("config"));
            served.putAll(added);
            return KernelStandIn.Reply.json(served);
        });
    }

    private static JSONObject apply(JSONArray plugins, JSONObject config) {
        if (plugins == null || plugins.isEmpty()) {
            return config;
        }
        List<String> command = new ArrayList<>(List.of("node", "--input-type=module", "-e", APPLY));
        command.addAll(plugins.toJavaList(String.class));
        try {
            Process node = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream in = node.getOutputStream()) {
                in.write(config.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return node.waitFor() == 0 ? JSON.parseObject(out) : config;
        } catch (Exception e) {
            System.out.println("[kernel] plug-ins not loaded: " + e);
            return config;
        }
    }
}
