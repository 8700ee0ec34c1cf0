/*
 * Builds the parts array for a chat request from a list of reference entries. handleMessage routes
 * each entry by type, either to a registered ReferenceBase handler or to inline code. It collects
 * the outputs into a context list and the tags into the display text, and setAllRules then appends
 * expert rules. handleReference wraps this into one text part whose metadata holds the serialized
 * context list.
 */
package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * 引用处理器
 */
@Slf4j
public class ReferenceHandler {
    /**
     * handler map
     */
    private static final HashMap<String, ReferenceBase> referenceHandlerHashMap = new HashMap<String, ReferenceBase>() {
        {
            // Types are matched case-sensitively against these keys. An entry whose type is
            // neither registered here nor handled inline produces no output.
            put("file", new FileHandler());
            put("folder", new FolderHandler());
            put("terminal", new TerminalHandler());
            put("commit", new GitCommitHandler());
            put("knowledge", new KnowledgeHandler());
        }
    };

    /**
     * 处理引用
     *
     * @param messages       引用内容
     * @param taskParameters 任务参数，可包含专家规则与上下文
     * @return 处理结果 json数组
     */
    public JSONArray handleReference(JSONArray messages, Map<String, Object> taskParameters) {
        // Parts 数组
        JSONArray partsArray = new JSONArray();

        // 初始化metadata
        JSONObject mataData = new JSONObject();
        JSONArray contextPartArray = new JSONArray();

        // 初始化1号
        JSONObject textObject = new JSONObject();
        textObject.put("type", "text");

        // 初始化content
        JSONObject contentObject = new JSONObject();
        contentObject.put("type", "text");

        // A null list still gives one text part whose text is three spaces. Because isOnlyText
        // returns false for null, metadata then carries one text context of three spaces;
        // setAllRules does not run on this path.
        if (messages == null) {
            log.warn("query is invalid,messages is null");
            textObject.put("text", "   ");
            contentObject.put("content", "   ");
            contextPartArray.add(contentObject);
        } else {
            handleMessage(messages, contextPartArray, textObject, taskParameters);
        }

        // Metadata is skipped only when every entry has type text in exact case and a single
        // context part exists. One text entry gives a bare text part, while two text entries, a
        // text entry plus a rule, or an empty list all add metadata.
        if (!isOnlyText(messages, contextPartArray)) {
            mataData.put("context_part", contextPartArray.toJSONString());
            textObject.put("metadata", mataData);
        }
        partsArray.add(textObject);
        return partsArray;
    }

    /**
     * Branches are tried in order (folder, problem, registry, text, skill, picture), and the first
     * match wins. If one entry throws, for example because it is not an object, the exception is
     * logged and the rest still run. Tags a handler appended before throwing stay in the display
     * text. taskParameters must be non-null, since setAllRules runs outside the try.
     */
    private static void handleMessage(JSONArray messages, JSONArray contextPartArray, JSONObject textObject
            , Map<String, Object> taskParameters) {
        // All problem entries share this one object. It enters the context list at the first
        // problem entry's position with that entry's displayName and a single #problem tag, and
        // later entries only add to problem_list.
        JSONArray problemList = new JSONArray();
        StringBuilder showText = new StringBuilder();
        boolean problemFlag = true;
        JSONObject problem = new JSONObject();
        problem.put("problem_list", problemList);
        problem.put("type", "problem");
        for (Object obj : messages) {
            try {
                JSONObject jsonObject = (JSONObject) obj;
                String type = jsonObject.getString("type");
                // A null or blank path drops the folder entry without calling FolderHandler.
                if ("folder".equals(type)) {
                    String path = jsonObject.getString("path");
                    if (path != null) {
                        ReferenceBase referenceBase = referenceHandlerHashMap.get(type);
                        if (StringUtils.isNotBlank(path)) {
                            contextPartArray.add(referenceBase.handleRequest(jsonObject, showText));
                        }
                    }
                    continue;
                }
                if ("problem".equals(type)) {
                    if (problemFlag) {
                        showText.append("#").append("problem").append(" ");
                        problem.put("displayName", jsonObject.getString("displayName"));
                        contextPartArray.add(problem);
                        problemFlag = false;
                    }
                    problemList.add(jsonObject);
                    continue;
                }
                // Reached for file, terminal, commit and knowledge only, because folder and
                // problem are handled above.
                if (referenceHandlerHashMap.containsKey(type)) {
                    ReferenceBase referenceBase = referenceHandlerHashMap.get(type);
                    contextPartArray.add(referenceBase.handleRequest(jsonObject, showText));
                    continue;
                }
                // Case is ignored here, unlike in isOnlyText. The entry is kept as is, and its
                // content is appended with no tag or separator.
                if ("text".equalsIgnoreCase(type)) {
                    String content = jsonObject.getString("content");
                    if (StringUtils.isNotBlank(content)) {
                        showText.append(content);
                    }
                    contextPartArray.add(jsonObject);
                    continue;
                }
                // A skill appends / plus its displayName with no trailing space, unlike the #
                // tags.
                if ("skill".equalsIgnoreCase(type)) {
                    contextPartArray.add(jsonObject);
                    showText.append("/").append(jsonObject.getString("displayName"));
                    continue;
                }
                // A picture becomes a file part whose mime comes from the name's suffix; for
                // example, cat.png gives image/png. The content becomes the url and absolutePath
                // becomes the source path.
                if ("picture".equalsIgnoreCase(type)) {
                    JSONObject fileObject = new JSONObject();
                    fileObject.put("type", "file");
                    String name = jsonObject.getString("name");
                    // A name without a dot makes lastIndexOf return -1, so the whole name becomes the
                    // mime suffix; for example "img" gives "image/img". A null name throws and is
                    // caught below.
                    String extension = name.substring(name.lastIndexOf('.') + 1);
                    fileObject.put("mime", "image/" + extension);
                    fileObject.put("url", jsonObject.getString("content"));
                    fileObject.put("filename", jsonObject.getString("name"));

                    JSONObject sourceObject = new JSONObject();
                    sourceObject.put("type", "file");
                    sourceObject.put("path", jsonObject.getString("absolutePath"));
                    // The same textObject is stored by reference. When the context list is
                    // serialized, it holds type and the final text but no metadata yet.
                    sourceObject.put("text", textObject);
                    fileObject.put("source", sourceObject);
                    contextPartArray.add(fileObject);
                }
            } catch (Exception e) {
                log.error("some reference is error{}, obj:{}", e.getMessage(), obj);
            }
        }
        // Rules come after all references in the context list, and the display text is set only
        // once the loop ends.
        setAllRules(taskParameters, contextPartArray);
        textObject.put("text", showText.toString());
    }

    /**
     * expert_rules must be a JSONArray; each of its items is converted with JSON.toJSON and
     * labelled expert rules. From contexts, only items already typed expert rules are copied. A
     * wrong type throws a ClassCastException to the caller.
     */
    private static void setAllRules(Map<String, Object> taskParameters, JSONArray contextPartArray) {
        if (taskParameters.get("expert_rules") != null) {
            JSONArray expertRules = (JSONArray) taskParameters.get("expert_rules");
            for (Object objRule : expertRules) {
                JSONObject rule = (JSONObject) JSON.toJSON(objRule);
                rule.put("type", "expert rules");
                contextPartArray.add(rule);
            }
        }
        if (taskParameters.get("contexts") != null) {
            JSONArray contexts = (JSONArray) taskParameters.get("contexts");
            for (Object context : contexts) {
                if ("expert rules".equals(((JSONObject) context).getString("type"))) {
                    contextPartArray.add(context);
                }
            }
        }
    }

    /**
     * 判断是不是只有文本
     *
     * @param messages 消息
     * @param contextPartArray 已处理的上下文
     * @return 是否只有文本
     */
    private static boolean isOnlyText(JSONArray messages, JSONArray contextPartArray) {
        // Null or empty input counts as not only text, so handleReference still attaches metadata
        // in those cases.
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        // 除文本外还有规则等其他上下文时，不算只有文本
        if (contextPartArray.size() > 1) {
            return false;
        }
        // Any entry whose type is not exactly text returns false. An element that cannot be cast
        // is logged and ignored rather than deciding the result.
        for (Object obj : messages) {
            try {
                JSONObject jsonObject = (JSONObject) obj;
                String type = jsonObject.getString("type");
                if ("text".equals(type)) {
                    continue;
                }
                return false;
            } catch (Exception e) {
                log.error("some reference is error{}, obj:{}", e.getMessage(), obj);
            }
        }
        return true;
    }
}
