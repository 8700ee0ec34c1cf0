/* Stand-in for the Git plug-in's GitRemote (not served by any registry): hands on to JGit; only the members the plug-in calls. */
package git4idea.repo;

import java.util.List;

public final class GitRemote {
    private final String name;

    private final List<String> urls;

    public GitRemote(String name, List<String> urls) {
        this.name = name;
        this.urls = urls;
    }

    public String getName() {
        return name;
    }

    public List<String> getUrls() {
        return urls;
    }

    /** Push URLs: the fetch URLs, as git uses them when no pushurl is set. */
    public List<String> getPushUrls() {
        // pushurl is ignored, unlike real GitRemote.
        return urls;
    }
}
