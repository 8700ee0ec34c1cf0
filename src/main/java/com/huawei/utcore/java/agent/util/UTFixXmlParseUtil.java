/*
 * Turns a model's XML-like reply into a DOM tree and a list of line-based repair actions for a
 * test file, and offers DOM helpers for reading tool-call elements. Text goes through preprocess,
 * which wraps it in a root, marks each dollar sign, drops stray text after thinking and escapes
 * the inner text of listed tags, then into XmlUtil by way of parseXml. parseRepairActions reads
 * each repair_action, adjusts each one by action type against the original file's lines in
 * rectifyActions, then sorts them and resolves overlaps in rerankRepairActions. Line numbers are
 * 1-based and inclusive throughout. The only shared state is the two static tag lists, which no
 * method modifies.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.bean.XmlParseResult;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.XmlUtil;
import com.huawei.utcore.java.agent.constant.FixEnum;
import com.huawei.utcore.java.agent.constant.ToolNameEnum;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.tool.RepairAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.impl.source.PsiJavaFileImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and keep no per-call state, so the helpers can be called in any order.
 */
public class UTFixXmlParseUtil {
    // 支持的工具名称列表
    private static final List<String> TOOLS = Stream.of(ToolNameEnum.values())
        .map(ToolNameEnum::getName)
        .collect(Collectors.toList());

    /**
     * These are the tags whose inner text is XML-escaped before parsing, in this order. Because
     * thinking comes first, any listed tag nested inside a thinking block has already become text
     * such as &lt;content&gt; by the time its own pass runs, and that pass leaves it alone. Tags
     * missing from this list, such as repair_action, keep their child elements.
     */
    private static final List<String> ESCAPE_TAGS = Arrays.asList(
        "thinking", "line_num", "variable_name", "variable_location",
        "context_id", "context_type", "method_name", "full_qualified_name", "method_location",
        "class_name", "class_location", "start_line", "end_line",
        "content", "action", "reflect_content", "condense_content", "plan",
        "description", "update_fix_plan", "result", "improve_test_plan", "skill_name",
        "test_code"
    );

    /**
     * 安全解析XML字符串
     *
     * @param content XML文本
     * @return 解析成功则返回Document，失败则返回异常消息字符串
     */
    public static Object parseXml(String content) {
        // The root wrap and the escaping let a reply parse even when it has several top-level
        // tags, or has '<' and '&' inside the listed tags.
        String preprocess = preprocess(content);
        XmlParseResult xmlParseResult = XmlUtil.parseXml(preprocess);
        // A non-null exception means parsing failed. Returning a String in that case lets callers
        // tell failure apart with an instanceof Document check, as parseRepairActions does.
        Exception exception = xmlParseResult.getException();
        if (exception == null) {
            return xmlParseResult.getDocument();
        }
        return "安全解析XML失败: " + exception.getMessage();
    }

    /**
     * 解析XML响应以提取修复操作。
     *
     * @param originTestFileContent 用于修复的原始测试文件内容
     * @param xmlParser             包含XML内容的解析器
     * @return 修复操作列表
     */
    public static List<RepairAction> parseRepairActions(String originTestFileContent, XmlParser xmlParser) {
        // 获取行尾符
        String lineBreak = CommonContentUtil.getLineBreak(originTestFileContent);
        List<RepairAction> repairActions = new ArrayList<>();

        // 解析XML文本并遍历repair_action节点
        Object xmlParseResult = parseXml(xmlParser.getXmlText());
        // On a parse failure the list stays empty, so the rectify and rerank steps below run on
        // nothing and the method returns an empty list instead of throwing.
        if (xmlParseResult instanceof Document) {
            Document document = (Document) xmlParseResult;

            document.getDocumentElement().normalize();
            // The search reaches any depth, so repair_action elements are found wherever they sit
            // under the root, and they come back in document order.
            NodeList repairActionNodes = document.getElementsByTagName("repair_action");
            for (int i = 0; i < repairActionNodes.getLength(); i++) {
                Node node = repairActionNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && node instanceof Element) {
                    Element element = (Element) node;

                    // 提取修复操作信息
                    String startLineText = StringUtils.trim(element.getElementsByTagName("start_line").item(0).getTextContent());
                    // 去除首尾空白
                    startLineText = startLineText.trim();
                    // Each repair_action must have start_line, end_line, content and action
                    // children, and only the first of each is read. Integer.parseInt throws
                    // NumberFormatException on non-numeric line text, and that exception passes up
                    // to the caller.
                    int startLine = Integer.parseInt(startLineText);
                    String endLineText = element.getElementsByTagName("end_line").item(0).getTextContent();
                    // 去除首尾空白
                    endLineText = endLineText.trim();
                    int endLine = Integer.parseInt(endLineText);
                    String content = StringUtils.trim(element.getElementsByTagName("content").item(0).getTextContent());
                    String action = StringUtils.trim(element.getElementsByTagName("action").item(0).getTextContent());

                    // The patch methods treat these numbers as 1-based and inclusive, so start 3
                    // and end 5 cover the file's third to fifth lines.
                    RepairAction repairAction = new RepairAction(startLine, endLine, content, action);
                    repairActions.add(repairAction);
                }
            }
        }
        // 进行数据纠正
        List<RepairAction> patchedRes = rectifyActions(originTestFileContent, repairActions, xmlParser.getProject(), lineBreak);
        // 重新排序
        return rerankRepairActions(patchedRes, lineBreak);
    }

    /**
     * 对修复操作进行数据纠正。
     *
     * @param originTestFileContent 用于修复的原始测试文件内容
     * @param repairActions         待纠正的修复操作
     * @param project               用于校验的项目上下文
     * @param lineBreak             行尾符
     * @return 纠正后的修复操作列表
     */
    private static List<RepairAction> rectifyActions(String originTestFileContent, List<RepairAction> repairActions,
                                                     Project project, String lineBreak) {
        // 遍历处理每个修复操作
        List<RepairAction> patchedRes = new ArrayList<>();
        for (RepairAction item : repairActions) {
            // The three checks are separate ifs, but each patch method returns an action of the
            // same type it received, so at most one rewrite applies to each item. An action string
            // that matches none of them is kept unchanged.
            if (FixEnum.DELETE.getValue().equals(item.getAction())) {
                // 单独处理delete操作，覆盖原item
                item = deletePatch(item, originTestFileContent, project, lineBreak);
            }
            if (FixEnum.ADD.getValue().equals(item.getAction())) {
                // 单独处理add操作，覆盖原item
                item = addPatch(item, originTestFileContent, lineBreak);
            }
            if (FixEnum.REPLACE.getValue().equals(item.getAction())) {
                // 单独处理replace操作，覆盖原item
                item = replacePatch(item, originTestFileContent, lineBreak);
            }
            patchedRes.add(item);
        }
        return patchedRes;
    }

    /**
     * 对修复操作进行重新排序，调整重叠关系，相邻关系等重新定义行与操作的关系
     *
     * @param repairActions 修复操作
     * @param lineBreak     换行符
     * @return 经过重新组织/拆分过的修复动作列表
     */
    private static List<RepairAction> rerankRepairActions(List<RepairAction> repairActions, String lineBreak) {
        // 用一个列表来保存重新排序后的动作
        List<RepairAction> rerankedActions = new ArrayList<>();

        // 如果没有动作，则直接返回
        if (repairActions == null || repairActions.isEmpty()) {
            return rerankedActions;
        }

        // 根据开始行号对动作进行排序，并将第一个元素加入到返回的列表中
        repairActions.sort(Comparator.comparing(RepairAction::getStartLine));
        // The caller's list is sorted in place by start line. The first action is always kept and
        // becomes the first action the later ones are checked against.
        rerankedActions.add(repairActions.get(0));

        // 遍历修复动作，与返回列表中的最后一个元素进行比较
        for (int i = 1; i < repairActions.size(); i++) {
            // 当前修复动作 待补丁的动作
            RepairAction currentAction = repairActions.get(i);
            // 返回列表中的最后一个元素 已确定的动作
            RepairAction previousAction = rerankedActions.get(rerankedActions.size() - 1);

            // 情况1：正常拼接动作，直接加入返回列表
            if (currentAction.getStartLine() > previousAction.getEndLine()) {
                // Each action is compared only with the last kept one, never with earlier ones. A
                // start past that action's end means no overlap: after [3,5], an action starting
                // at 6 is simply appended. When the last kept item is a synthesized add with end
                // line -1, any following action with a start of 0 or more is appended here.
                rerankedActions.add(currentAction);
                continue;
            }
            // 情况2：动作可能重叠或错位，需要特殊处理

            // 已确定动作的操作类型
            String prevAction = previousAction.getAction();
            // 当前动作的操作类型
            String curAction = currentAction.getAction();

            // Reaching this point means the current start is at or before the previous end. Pairs
            // not handled below, such as an add after an add, or any action after an add, drop the
            // current action.
            if (prevAction.equals(curAction)) {
                // 相同操作，进行拼接或整合操作
                if (prevAction.equals(FixEnum.DELETE.getValue())) {
                    // 如果是删除动作，直接合并（位置拼接）
                    int newStart = previousAction.getStartLine();
                    // Delete [3,5] followed by delete [4,8] becomes delete [3,8]. Delete [3,9]
                    // followed by delete [4,6] stays [3,9], because the larger end is kept.
                    int newEnd = Math.max(previousAction.getEndLine(), currentAction.getEndLine());
                    RepairAction mergedAction = new RepairAction(newStart, newEnd, "", FixEnum.DELETE.getValue());
                    rerankedActions.remove(rerankedActions.size() - 1); // 移除最后添加的动作
                    rerankedActions.add(mergedAction); // 添加合并后的动作

                } else if (prevAction.equals(FixEnum.REPLACE.getValue())) {
                    // Of two overlapping replaces, only the one whose content has more lines is
                    // kept, counting lines by splitting on the line break, and a tie keeps the
                    // current one. A previous two-line replace loses to a current three-line one,
                    // while a previous four-line replace stays and the current one is dropped.
                    int prevContentLines = previousAction.getContent().split(lineBreak).length;
                    int curContentLines = currentAction.getContent().split(lineBreak).length;
                    if (prevContentLines <= curContentLines) {
                        // 看谁的内容多留谁的
                        // 替换动作，替换掉原来的动作
                        rerankedActions.remove(rerankedActions.size() - 1);
                        rerankedActions.add(currentAction);
                    }
                }
            } else {
                if (prevAction.equals(FixEnum.DELETE.getValue())) {
                    if (curAction.equals(FixEnum.ADD.getValue())) {
                        // 第一个动作里有一个delete,第二个有一个add
                        // 在删除范围之后插入一条add指令
                        int newStart = previousAction.getEndLine() + 1;
                        // An end line of -1 marks an add with no range of its own. The new add
                        // starts on the line after the deletion and carries the overlapping add's
                        // own content.
                        int newEnd = -1;
                        String newContent = currentAction.getContent();
                        String newAction = FixEnum.ADD.getValue();
                        // The overlapping add itself is not kept. The delete stays as it was, and
                        // this new add at the previous end plus one takes the add's place.
                        rerankedActions.add(new RepairAction(newStart, newEnd, newContent, newAction));
                    } else if (curAction.equals(FixEnum.REPLACE.getValue())) {
                        // 第一个动作里有一个delete,第二个有一个replace
                        int newEnd = Math.max(previousAction.getEndLine(), currentAction.getEndLine());
                        // 替换指令的范围超出了删除指令
                        if (newEnd != previousAction.getEndLine()) {
                            // 扩大删除范围，并把替换内容作为添加指令放在删除范围之后
                            // 移除并重放删除指令
                            rerankedActions.remove(rerankedActions.size() - 1);
                            rerankedActions.add(new RepairAction(previousAction.getStartLine(), newEnd, "", FixEnum.DELETE.getValue()));
                            // 添加指令的起始行为新删除范围的下一行
                            int addStart = newEnd + 1;
                            int addEnd = -1;
                            String addContent = currentAction.getContent();
                            String addAction = FixEnum.ADD.getValue();
                            rerankedActions.add(new RepairAction(addStart, addEnd, addContent, addAction));
                        }
                    }
                } else if (prevAction.equals(FixEnum.REPLACE.getValue())) {
                    if (curAction.equals(FixEnum.ADD.getValue())) {
                        // 第一个动作里有一个replace,第二个有一个add
                        int prevContentLines = previousAction.getContent().split(lineBreak).length;
                        int curContentLines = currentAction.getContent().split(lineBreak).length;
                        // This uses the same line-count rule as two replaces. When the add wins,
                        // which includes a tie, the replace is removed entirely and only the add
                        // stays.
                        if (prevContentLines <= curContentLines) {
                            // 看谁的内容多留谁的
                            // 替换动作，替换掉原来的动作
                            rerankedActions.remove(rerankedActions.size() - 1);
                            rerankedActions.add(currentAction);
                        }
                    } else if (curAction.equals(FixEnum.DELETE.getValue())) {
                        // 第一个动作里有一个replace,第二个有一个delete
                        int newEnd = Math.max(previousAction.getEndLine(), currentAction.getEndLine());
                        // 删除指令的结束行不早于替换指令
                        if (newEnd == currentAction.getEndLine()) {
                            // 将替换指令截短至删除指令起始行之前，再加入删除指令
                            rerankedActions.remove(rerankedActions.size() - 1);

                            // Replace [3,6] followed by delete [5,9] becomes replace [3,4] with
                            // unchanged content, then delete [5,9]. A delete that ends on the same
                            // line as the replace also takes this path. One that ends earlier,
                            // such as delete [4,5], is dropped and the replace is kept whole.
                            rerankedActions.add(new RepairAction(previousAction.getStartLine(), currentAction.getStartLine() - 1, previousAction.getContent(), FixEnum.REPLACE.getValue()));
                            rerankedActions.add(currentAction);
                        }
                    }
                }
            }
        }
        // Start lines in the result never decrease. Every step either appends an action that
        // starts no earlier than the last one, or swaps the last one for actions that start no
        // earlier.
        return rerankedActions;
    }

    /**
     * 处理替换操作，确保替换后的代码块包含必要的结构标记
     * 如果被替换的代码块以"}"结尾但替换内容不是，则自动补充"}"
     * 如果被替换的代码块以package开头且原始文件首行为package，则以去掉首行后的原始文件内容作为替换内容
     *
     * @param repairAction          修复操作，包含开始行号、结束行号、替换内容和操作类型
     * @param originTestFileContent 原始测试文件内容
     * @param lineBreak             换行符
     * @return 处理后的修复操作
     */
    private static RepairAction replacePatch(RepairAction repairAction, String originTestFileContent, String lineBreak) {
        int startLine = repairAction.getStartLine();
        int endLine = repairAction.getEndLine();
        String content = repairAction.getContent();
        String[] originalContentLines = content.split(lineBreak);
        String[] originalCodeLines = originTestFileContent.split(lineBreak);
        String[] replacedPart = new String[endLine-startLine + 1];
        // With start 3 and end 5, indices 2 to 4 of the file's lines are copied into a
        // three-element array. A range beyond the end of the file makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(originalCodeLines, startLine-1, replacedPart, 0, endLine-startLine + 1);
        // 检查被替换的代码块是否以"}"结尾
        if (replacedPart[replacedPart.length - 1].trim().equals("}") && !originalContentLines[originalContentLines.length - 1].trim().equals("}")) {
            // 如果被替换的代码块以"}"结尾，但内容块不是，补上"}"
            content += lineBreak + "}";
            // split drops trailing empty strings, so trailing blank lines in the content never
            // count as its last line. Both sides are compared trimmed, so a line reading '  }'
            // counts as a lone brace. For example, if the replaced lines end in '}' and the
            // content ends with 'return x;', a '}' is appended and the range stays the same.
            return new RepairAction(startLine, endLine, content, FixEnum.REPLACE.getValue());
        }
        // 检查被替换的代码块是否以package开头
        if (replacedPart[0].trim().startsWith("package") && originalCodeLines[0].trim().startsWith("package")) {
            // 使用去掉首行后的原始文件内容作为替换内容
            String newContent = String.join(lineBreak, Arrays.asList(originalCodeLines).subList(1, originalCodeLines.length));
            // This check runs only when no brace was appended. The new content comes from the
            // original file rather than from the action, so the action's own text is discarded
            // while its start and end lines are kept.
            return new RepairAction(startLine, endLine, newContent, FixEnum.REPLACE.getValue());
        }
        return repairAction;
    }

    /**
     * 处理添加操作，确保添加后的代码块不包含冗余的结构标记
     * 如果添加的代码块以"@Test"结尾且原始文件起始行也是"@Test"，则移除最后的"@Test"
     *
     * @param repairAction          修复操作，包含开始行号、结束行号、添加内容和操作类型
     * @param originTestFileContent 原始测试文件内容
     * @param lineBreak             换行符
     * @return 处理后的修复操作
     */
    private static RepairAction addPatch(RepairAction repairAction, String originTestFileContent, String lineBreak) {
        int startLine = repairAction.getStartLine();
        String content = repairAction.getContent();
        String[] originalContentLines = content.split(lineBreak);
        String[] originalCodeLines = originTestFileContent.split(lineBreak);
        // 检查代码块是否以"@Test"结尾
        if (originalContentLines.length > 0 && originalCodeLines.length >= startLine && originalContentLines[originalContentLines.length - 1].trim().equals("@Test") && originalCodeLines[startLine-1].trim().equals("@Test")) {
            // 如果增加的代码块以"@Test"结尾，且该startLine原始内容也是"@Test"，移除末尾的"@Test"
            String newContent = String.join(lineBreak, Arrays.copyOfRange(originalContentLines, 0, originalContentLines.length - 1));
            return new RepairAction(startLine, startLine, newContent, FixEnum.ADD.getValue());
        }
        return repairAction;
    }

    /**
     * 处理删除操作，确保删除的是完整的方法
     * 如果待删除的代码块是一个完整的方法，且该代码块的起始位置前一行是"@Test"，则将删除的代码块扩展为包括前一行
     *
     * @param deleteAction          待删除的操作
     * @param originTestFileContent 原始的测试文件内容
     * @param project               当前项目
     * @param lineBreak             换行符
     * @return 处理后的修复操作
     */
    private static RepairAction deletePatch(RepairAction deleteAction, String originTestFileContent, Project project, String lineBreak) {
        int startLine = deleteAction.getStartLine();
        int endLine = deleteAction.getEndLine();
        String[] originalCodeLines = originTestFileContent.split(lineBreak);

        // 检查待删除的代码块是否是一个完整的方法
        String waitingToDeleteSnippet = String.join(lineBreak, Arrays.copyOfRange(originalCodeLines, startLine - 1, endLine));
        if (isMethod(waitingToDeleteSnippet, project, lineBreak)) {
            // 如果是完整的方法，检查该代码块的起始位置前一行是否是"@Test"
            if (startLine > 1 && originalCodeLines[startLine - 2].trim().equals("@Test")) {
                int newStartLine = startLine - 1;
                // 如果是，将删除的代码块扩展为包括前一行
                return new RepairAction(newStartLine, endLine, "", FixEnum.DELETE.getValue());
            }
        }
        return deleteAction;
    }


    /**
     * 判断待删除的代码块是否是一个方法
     * 由于传入的待删除代码块是从原始代码中截取的代码块 可能出现在类中部 顶部 底部 可能只拿一小部分方法下来
     * 借助PSI文件分析待删除代码块是否恰好是一个完整的方法
     *
     * @param waitingToDeleteSnippet 待删除的代码块
     * @param project                当前项目
     * @param lineBreak              换行符
     * @return 如果待删除的代码块是一个方法，返回true；否则，返回false
     */
    private static boolean isMethod(String waitingToDeleteSnippet, Project project, String lineBreak) {
        // The snippet becomes the sole body of a throwaway class so the PSI parser can find its
        // members. The wrapper always puts \n after the opening brace, whatever lineBreak is.
        String classBody = "public class TempClass {\n" + waitingToDeleteSnippet + lineBreak + "}";
        PsiFile psiFile = com.huawei.utcore.java.utils.PsiFileUtil.createPsiJavaFile(project, "TempClass.java", classBody);
        // Any result other than a Java PSI file counts as not a method.
        if (!(psiFile instanceof PsiJavaFileImpl)) {
            return false;
        }
        PsiJavaFileImpl psiJavaFile = ReadAction.compute(() -> (PsiJavaFileImpl) psiFile);
        // PSI reads go through ReadAction.compute, which runs them inside an IDE read action.
        PsiClass[] classes = ReadAction.compute(psiJavaFile::getClasses);
        if (classes.length == 1) {
            PsiClass psiClass = classes[0];
            PsiMethod[] methods = ReadAction.compute(psiClass::getMethods);
            // Exactly one class and one method are required, so a snippet holding two methods, or
            // none, is rejected.
            if (methods.length == 1) {
                PsiMethod psiMethod = methods[0];
                PsiCodeBlock methodBody = psiMethod.getBody();
                if (methodBody != null) {
                    // The text comparison rejects a snippet holding anything besides the one
                    // method, such as a field declared before it. A method without a body is
                    // rejected before this point.
                    return psiMethod.getText().trim().equals(waitingToDeleteSnippet.trim());
                }
            }
        }
        return false;
    }


    public static boolean hasLabel(Document doc, String labelName) {
        NodeList nodeList = doc.getElementsByTagName(labelName);
        // The search covers descendants at any depth, not only direct children.
        return nodeList.getLength() > 0;
    }


    /**
     * 获取当前节点所有子元素的标签名
     */
    public static Set<String> getTagsName(Element toolCallNode) {
        NodeList repairActionChildren = toolCallNode.getChildNodes();
        Set<String> childTags = new HashSet<>();
        // Only direct element children are read. Text and whitespace nodes are skipped, and
        // repeated tag names collapse into one entry.
        for (int i = 0; i < repairActionChildren.getLength(); i++) {
            Node child = repairActionChildren.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child instanceof Element) {
                childTags.add(((Element) child).getTagName());
            }
        }
        return childTags;
    }


    /**
     * 获取当前节点下repair_actions子元素的数量
     *
     * @param toolCallNode 父节点
     * @return repair_actions子元素的数量
     */
    public static int getRepairActionsCount(Element toolCallNode) {
        NodeList repairActionChildren = toolCallNode.getChildNodes();
        int repairActionsCount = 0;
        for (int i = 0; i < repairActionChildren.getLength(); i++) {
            Node child = repairActionChildren.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child instanceof Element) {
                Element element = (Element) child;
                // This matches the plural tag repair_actions among direct children only.
                // repair_action elements nested deeper are never counted.
                if ("repair_actions".equals(element.getTagName())) {
                    repairActionsCount++;
                }
            }
        }
        return repairActionsCount;
    }


    /**
     * 获取某个节点内部的具体内容，并返回其内容。
     * 如果指定标签不存在或其内容为null，则返回空字符串。
     *
     * @param toolCallNode     父节点
     * @param contextSignature 标签名
     * @return 去除首尾空白后的文本内容
     */
    public static String getElementsByTagName(Element toolCallNode, String contextSignature) {
        // Unlike getElementByTagName, this searches descendants at any depth and takes the first
        // match in document order, so a tag inside a nested element is still found.
        NodeList nodes = toolCallNode.getElementsByTagName(contextSignature);
        if (nodes.getLength() == 0 || nodes.item(0) == null) {
            return "";
        }
        String content = nodes.item(0).getTextContent();
        return content != null ? content.trim() : "";
    }


    /**
     * 从父容器中根据标签名获取元素。如果不存在则返回 null。
     *
     * @param toolCallNode 父节点
     * @param tagName      标签名
     * @return 匹配的直接子元素，不存在时为 null
     */
    public static Element getElementByTagName(Element toolCallNode, String tagName) {
        NodeList children = toolCallNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node instanceof Element) {
                Element element = (Element) node;
                // Only direct children are checked and the first one with the name wins, so a
                // deeper element with the same name is never returned.
                if (element.getTagName().equals(tagName)) {
                    return element;
                }
            }
        }
        return null;
    }


    /**
     * 遍历某个节点的直接子元素，收集子元素及其标签名
     *
     * @param repairActionsElement 父节点，为 null 时不做处理
     * @param elementChildTags     用于收集子元素标签名
     * @param elementChildren      用于收集子元素
     */
    public static void getChildNodes(Element repairActionsElement, Set<String> elementChildTags, Set<Element> elementChildren) {
        if (repairActionsElement == null) {
            return;
        }

        // 遍历修复操作的每一个子节点
        NodeList childrenNodes = repairActionsElement.getChildNodes();
        for (int i = 0; i < childrenNodes.getLength(); i++) {
            Node repairActionTag = childrenNodes.item(i);

            // 如果是元素节点，则处理
            if (repairActionTag.getNodeType() == Node.ELEMENT_NODE && repairActionTag instanceof Element) {
                // Results go into the caller's sets, which are not cleared first, so repeated
                // calls add up. A tag name seen on several children is stored once in
                // elementChildTags.
                elementChildren.add((Element) repairActionTag);
                elementChildTags.add(((Element) repairActionTag).getTagName());
            }
        }
    }

    /**
     * 获取某个节点内部第一个子元素
     *
     * @param toolCallNode 父节点
     * @return 第一个子元素，不存在时为 null
     */
    public static Element getNodeFirst(Element toolCallNode) {
        Element repairActionsElement = null;
        NodeList children = toolCallNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Text, comment and whitespace nodes before the first element are skipped, so
            // indentation between tags never counts as the first child.
            if (node.getNodeType() == Node.ELEMENT_NODE && node instanceof Element) {
                repairActionsElement = (Element) node;
                break;
            }
        }
        return repairActionsElement;
    }


    /**
     * 从 XML 文档中提取唯一的合法工具节点。
     */
    public static Optional<Element> parseToolNode(Document document) {
        // For a document built by parseXml, the root is the added wrapper, so its direct children
        // are the reply's top-level tags.
        Element root = document.getDocumentElement();
        NodeList children = root.getChildNodes();

        List<Element> toolElements = new ArrayList<>();

        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            // Text and other non-element nodes, including any text left between tags, are skipped.
            if (!(item instanceof Element)) {
                continue;
            }

            Element elem = (Element) item;
            // 忽略 thinking 标签
            if (elem.getTagName().equals("thinking")) {
                continue;
            }

            toolElements.add(elem);
        }

        // 要求且仅允许出现一个工具节点
        if (toolElements.size() != 1) {
            // A thinking tag followed by one tool tag yields that tool. Two tool tags, or only a
            // thinking tag, yield empty.
            return Optional.empty();
        }

        Element toolElem = toolElements.get(0);
        String toolName = toolElem.getTagName();

        // 判断是否为合法工具
        List<String> tools = Stream.of(ToolNameEnum.values())
            .map(ToolNameEnum::getName)
            .collect(Collectors.toList());
        // The list built here holds the same names as TOOLS. An unknown tag name yields empty even
        // when it is the only element.
        if (!tools.contains(toolName)) {
            return Optional.empty();
        }

        return Optional.of(toolElem);
    }

    /**
     * 对输入的 XML 字符串进行预处理，包括包裹根节点、处理"$"、
     * 去除非法内容以及转义标签内的特殊字符。
     *
     * @param input 原始 XML 字符串
     * @return 预处理后的 XML 字符串
     */
    public static String preprocess(String input) {
        // 包裹外层根节点，防止 XML 顶层多个标签非法
        String addRoot = "<root>" + input + "</root>";
        // 将 "$" 替换为 "\\$"，避免在正则替换中被当作分组引用
        String replaceDollar = addRoot.replace("$", "\\$");
        // 清除非法内容（如 </thinking> 后紧跟文本等）
        String removeInvalidContent = removeInvalidContent(replaceDollar);
        // Escaping runs after cleanup. Until escapeXml restores it inside the listed tags, every
        // '$' in the text keeps the backslash added above.
        return escapeXml(removeInvalidContent);
    }

    /**
     * 对 XML 标签中的文本内容进行转义处理（如 <、>、&）
     *
     * @param xml 原始 XML 字符串
     * @return 转义后的 XML 字符串
     */
    private static String escapeXml(String xml) {
        // The AtomicReference only serves as a mutable holder, since a lambda cannot reassign a
        // local variable. Each tag's pass runs on the output of the pass before it.
        AtomicReference<String> atomic = new AtomicReference<>(xml);
        ESCAPE_TAGS.forEach(tag -> {
            String output = escapeXml(atomic.get(), tag);
            atomic.set(output);
        });
        return atomic.get();
    }

    private static String escapeXml(String input, String tag) {
        // The lazy group ends each match at the first closing tag of the same name, and the
        // opening tag must be written exactly as <tag>, with no attributes. For example,
        // <content>List<String> a & b</content> becomes <content>List&lt;String&gt; a &amp;
        // b</content>.
        Pattern pattern = Pattern.compile("<" + tag + ">([\\s\\S]*?)</" + tag + ">");
        Matcher matcher = pattern.matcher(input);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String originalContent = matcher.group(1);
            // 转义标签内容中的 XML 敏感字符
            String escapeXml = StringEscapeUtils.escapeXml10(originalContent);
            // The "\$" added in preprocess turns back into a plain "$" here, and the replacement is
            // quoted so that any other backslash stays as written. Text outside any listed tag is
            // never passed through a replacement, so it keeps the backslash.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                "<" + tag + ">" + escapeXml.replace("\\$", "$") + "</" + tag + ">"));
        }
        // appendTail copies the text after the last match, so input without this tag comes back
        // unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 删除 </thinking> 标签与工具标签之间的非空白文本。
     *
     * @param input 原始 XML 字符串
     * @return 清除非法内容后的 XML 字符串
     */
    private static String removeInvalidContent(String input) {
        // Tool names are joined into a regex alternation, so names a and b give <(a|b)>. The lazy
        // group stops at the first tool opening tag after each </thinking>.
        String join = String.join("|", TOOLS);
        Pattern pattern = Pattern.compile("</thinking>([\\s\\S]*?)<(" + join + ")>");
        Matcher matcher = pattern.matcher(input);

        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String empty = "";
            String originalContent = matcher.group(1);
            // Text made only of whitespace is kept as it is, and any other text is dropped. If X
            // is a tool name, '</thinking> Now call it <X>' becomes '</thinking><X>', while a line
            // break alone between the two tags stays.
            if (originalContent.trim().isEmpty()) {
                empty = originalContent;
            }
            String tag = matcher.group(2);
            matcher.appendReplacement(result, "</thinking>" + empty + "<" + tag + ">");
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
