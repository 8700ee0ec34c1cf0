// The kernel plug-in that the plug-in ships as omo.zip (the build packs this folder into it) and, once installed from
// the chat page, lists under "plugin" in the kernel's config: the plainest module of the kernel's plug-in convention,
// an async function that is given the plug-in context and returns its hooks: its config hook adds the agents of
// ~/.config/opencode/oh-my-opencode.json (the file the plug-in side writes, each with its model) to the kernel's agents.
import { existsSync, readFileSync } from "node:fs";
import { homedir } from "node:os";
import { join } from "node:path";

export default async function plugin(input) {
    return {
        config: async (config) => {
            const file = join(homedir(), ".config", "opencode", "oh-my-opencode.json");
            if (existsSync(file)) {
                config.agent = { ...config.agent, ...JSON.parse(readFileSync(file, "utf8")).agents };
            }
        },
    };
}
