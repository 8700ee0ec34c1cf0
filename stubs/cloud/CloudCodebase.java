/*
 * Stand-in for the cloud codebase service (below the plug-in's codebase search address, /api/codebase-search): its code
 * host is this machine's file system, a repository's path being the group and name the plug-in sends ("/group/name.git",
 * as a file URL's path gives them). The parse status (queryBranchTreeV2) lists a repository as parsed with its branches
 * when the git URL opens as a Git repository; the wiki question (repo/wiki/ask/stream) is answered as server-sent events
 * in chat-completions form with the lines of the branch's files that hold a word of the query ("path:line: text"), the
 * files with most matching words first.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CloudCodebase {
    private static final String BASE = "/api/codebase-search/parsetaskmgt/api/v1";

    private CloudCodebase() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle(BASE + "/groupRepoBranch/queryBranchTreeV2", CloudCodebase::parseStatus);
        cloud.handle(BASE + "/repo/wiki/ask/stream", CloudCodebase::ask);
    }

    private static String parseStatus(CloudStandIn.Request request) {
        String gitUrl = request.json().getString("gitUrl");
        JSONArray data = new JSONArray();
        try (Git git = Git.open(new File(URI.create(gitUrl).getPath()))) {
            JSONObject repo = new JSONObject(true);
            repo.put("gitUrl", gitUrl);
            repo.put("branches", git.branchList().call().stream().map(Ref::getName).map(Repository::shortenRefName).toList());
            data.add(repo);
        } catch (Exception e) {
            // not a repository of this code host: nothing parsed
        }
        return CloudStandIn.ok(data);
    }

    private static String ask(CloudStandIn.Request request) {
        JSONObject body = request.json();
        File path = new File("/" + body.getString("group") + "/" + body.getString("repoName") + ".git");
        List<String> words = Arrays.stream(body.getString("query").toLowerCase(Locale.ROOT).split("\\W+"))
            .filter(word -> word.length() > 2).toList();
        Map<String, List<String>> hits = new LinkedHashMap<>();
        try (Git git = Git.open(path); RevWalk walk = new RevWalk(git.getRepository());
             TreeWalk tree = new TreeWalk(git.getRepository())) {
            ObjectId branch = git.getRepository().resolve(body.getString("branch"));
            tree.addTree(walk.parseCommit(branch == null ? git.getRepository().resolve("HEAD") : branch).getTree());
            tree.setRecursive(true);
            while (tree.next()) {
                String[] lines = new String(git.getRepository().open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8)
                    .split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].toLowerCase(Locale.ROOT);
                    if (words.stream().anyMatch(line::contains)) {
                        hits.computeIfAbsent(tree.getPathString(), key -> new ArrayList<>())
                            .add(tree.getPathString() + ":" + (i + 1) + ": " + lines[i].trim());
                    }
                }
            }
        } catch (Exception e) {
            return CloudStandIn.reply(404, Map.of(), "{\"error\":\"no repository " + path + "\"}");
        }
        StringBuilder events = new StringBuilder();
        hits.values().stream().sorted((a, b) -> b.size() - a.size()).flatMap(List::stream)
            .forEach(line -> events.append(delta(line + "\n")));
        if (hits.isEmpty()) {
            events.append(delta("No code in " + body.getString("repoName") + " matches: " + body.getString("query")));
        }
        return events.append("data: [DONE]\n\n").toString();
    }

    private static String delta(String content) {
        JSONObject choice = new JSONObject();
        choice.put("delta", new JSONObject().fluentPut("content", content));
        return "data: " + new JSONObject().fluentPut("choices", List.of(choice)).toJSONString() + "\n\n";
    }
}
