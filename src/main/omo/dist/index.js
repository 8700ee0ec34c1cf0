// The kernel plug-in that the plug-in ships as omo.zip (the build packs this folder into it) and, once installed from
// the chat page, lists under "plugin" in the kernel's config: the plainest module of the kernel's plug-in convention,
// an async function that is given the plug-in context and returns its hooks (none).
export default async function plugin(input) {
    return {};
}
