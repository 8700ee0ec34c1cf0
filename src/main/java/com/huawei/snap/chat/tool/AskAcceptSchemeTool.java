/*
 * Collects the methods and classes an agent listed for a proposed change, finds the call chains
 * that link them, and adds a method-chain prompt to the outgoing model request. execute starts two
 * independent background tasks: one passes the message to dotSave, and the other does the
 * analysis. The analysis rebuilds a question from the stage "filequery" block and the model
 * output, then parses that block into method and class items. It resolves those items to PSI
 * elements and tests every ordered pair of methods for connectivity in two rounds. It folds the
 * resulting chains into FunctionInfo records and id-linked nodes, and writes the prompt from
 * MateCodeRecommendService into requestBody before sending it. The static pattern is shared by the
 * stage extraction and the parser, and the helpers read PSI through ReadAction.
 */
package com.huawei.snap.chat.tool;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.CallChain;
import com.huawei.snap.chat.model.FunctionChainById;
import com.huawei.snap.chat.model.FunctionInfo;
import com.huawei.snap.chat.model.MethodChainPrompt;
import com.huawei.snap.chat.model.TreeNode;
import com.huawei.snap.chat.service.ConnectedTreeAnalyser;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.util.PsiClassUtils;
import com.huawei.snap.codebase.util.HashUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJvmMember;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers such as convertToNodes, convertToPsiClasses, processNode and buildFunctionInfo's callers
 * use the project given to the constructor, while execute also receives a project argument that it
 * passes on separately.
 */
public class AskAcceptSchemeTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(AskAcceptSchemeTool.class);

    /**
     * The non-greedy group and DOTALL capture the body of a fenced filequery block across lines,
     * up to the first closing fence; callers use a single find(), so only the first block in a
     * text is read.
     */
    private static Pattern pattern = Pattern.compile("```filequery(.*?)```", Pattern.DOTALL);

    private final Project project;

    public AskAcceptSchemeTool(Project project) {

        this.project = project;
    }

    @Override
    public void getPermissions() {

    }

    @Override
    public void rollback() {

    }

    /**
     * Returns right after queuing two tasks on the shared application executor; nothing orders
     * them against each other, and an exception in one does not stop the other because submit
     * keeps it in the ignored Future.
     */
    @Override
    public void execute(JSONObject messageObj, Project project) {

        // Set on the calling thread before either task is queued, so the flag is already true when
        // they run.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        // Captured here and modified in place later by processTaskParameters inside the analysis
        // task before it is serialised and sent.
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String chatId = messageObj.getString("chatId");
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            dotSave(messageObj, "", project, false);
        });
        // 静态扫描异步执行
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Built from the stage filequery block (placed first) plus the model output cut at the
            // ask_accept_scheme tag, so parseContentStructure normally reads the stage's block.
            String question = extractQuestionContent(messageObj);
            List<JSONObject> jsonObjects = parseContentStructure(question);
            // Every item from parseFileQueryContent carries a type, so the equals calls see
            // "method" or "class" and each item lands in exactly one of the two lists.
            List<JSONObject> methodModificationList = jsonObjects.stream().filter(item -> item.getString("type").equals("method")).collect(Collectors.toList());
            List<JSONObject> classModificationList = jsonObjects.stream().filter(item -> item.getString("type").equals("class")).collect(Collectors.toList());
            log.info("methodModificationList: ==> {}", JSONObject.toJSONString(methodModificationList));
            // Stays empty if any step in the try throws, so the request is still sent, with an
            // empty methodChainPrompt.
            String chainPrompt = "";
            try {
                // Items whose file yields no class, or whose signature matches no non-constructor
                // method, are dropped here, so treeNodes can be shorter than
                // methodModificationList.
                List<com.huawei.snap.chat.model.TreeNode> treeNodes = convertToNodes(methodModificationList);
                // 获取类列表
                List<PsiClass> modifyClassList = convertToPsiClasses(classModificationList);
                //生成排列组合列表
                List<List<com.huawei.snap.chat.model.TreeNode>> allBidirectionalPairs = getAllOrderedPairs(treeNodes);
                //判断是否路径连通
                Map<String, com.huawei.snap.chat.model.TreeNode> classModifyPoints = new HashMap<>();
                // Each run gives the analyser a new empty map through setConnectivityCache before
                // any pair is checked.
                ConnectedTreeAnalyser.setConnectivityCache(new HashMap<>());
                List<Pair<Boolean, CallChain>> chainList = checkNodesConnection(project, allBidirectionalPairs, modifyClassList, classModifyPoints);
                List<com.huawei.snap.chat.model.TreeNode> unConnectedNodes = new ArrayList<>();
                // A method counts as connected only if its id appears in some chain whose pair
                // flag is true; all others are retried in the second round.
                for (com.huawei.snap.chat.model.TreeNode treeNode : treeNodes) {
                    if (!containsIdInValidCallChains(chainList, treeNode.getId())) {
                        unConnectedNodes.add(treeNode);
                    }
                }
                //保留所有的类，所有的知识类节点都保留，加入到未连通的列表中
                unConnectedNodes.addAll(new ArrayList<>(classModifyPoints.values()));
                //针对分散的点之间的连通关系进行补充
                List<com.huawei.snap.chat.model.TreeNode> newUnConnectedNodes = new ArrayList<>(unConnectedNodes.stream().collect(
                        Collectors.toMap(com.huawei.snap.chat.model.TreeNode::getId, treeNode1 -> treeNode1, (existing, replacement)
                                -> existing)).values());
                //生成新的排列组合
                List<List<com.huawei.snap.chat.model.TreeNode>> unConnectedNodePairs = getAllOrderedPairs(newUnConnectedNodes);
                // The second round gets a new empty map, so any class points the analyser records
                // now are not used further.
                List<Pair<Boolean, CallChain>> otherChainList = checkNodesConnection(project, unConnectedNodePairs, modifyClassList, new HashMap<>());
                // Results of both rounds, including pairs whose flag is false, are merged into one
                // list for processChainList.
                chainList.addAll(otherChainList);
                HashMap<String, FunctionChainById> functionChainByIdMap = new HashMap<>();
                HashSet<FunctionInfo> functions = new HashSet<>();
                if (CollectionUtils.isNotEmpty(chainList)) {
                    processChainList(chainList, project, functionChainByIdMap, functions);
                }
                List<FunctionChainById> nodeList = new ArrayList<>(functionChainByIdMap.values());
                // Rebuilds the nodes so that former links become sub links on the former method,
                // producing the node list used in the prompt request.
                List<FunctionChainById> nodes = processFunctionChainNodes(nodeList);
                Optional<String> functionChainPrompt = MateCodeRecommendService.getFunctionChainPrompt(buildMethodChainPrompt(project, nodes, functions, question, chatId));
                chainPrompt = functionChainPrompt.orElse("");
            } catch (Exception e) {
                log.error("AskAcceptSchemeTool exception:", e);
            }
            // Placed outside the try, so the request is rewritten and sent even when the analysis
            // failed.
            processTaskParameters(requestBody, chainPrompt, question);
            sendModelRequest(project, requestBody.toJSONString());
        });
    }

    /**
     * Writes the chain prompt into taskParameters and changes "value" to match the question. A
     * plain string becomes a one-element array such as [{"type":"text","content":"ok"}]. In an
     * existing array, every element whose type is text, ignoring case, gets its nested "value"
     * object's "input" set to the question.
     */
    private void processTaskParameters(JSONObject requestBody, String chainPrompt, String question) {
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        taskParameters.put("methodChainPrompt", chainPrompt);
        requestBody.put("taskParameters", taskParameters);
        try {
            if (requestBody.get("value") instanceof String) {
                JSONArray toolConfirmRes = new JSONArray();
                JSONObject confirmText = new JSONObject();
                confirmText.put("type", "text");
                confirmText.put("content", requestBody.get("value").toString());
                toolConfirmRes.add(confirmText);
                requestBody.put("value", toolConfirmRes);
            } else {
                JSONArray valueArray = requestBody.getJSONArray("value");
                for (Object o2 : valueArray) {
                    if (o2 instanceof JSONObject obj) {
                        String type = obj.getString("type");
                        if (StringUtils.equalsIgnoreCase("text", type)) {
                            // The whole rebuilt question, including any think block, replaces the
                            // previous input of this text entry.
                            JSONObject jsonObject = obj.getJSONObject("value");
                            jsonObject.put("input", question);
                        }
                    }
                }
                requestBody.put("value", valueArray);
            }
        } catch (Exception e) {

            // Changes made before the exception stay on requestBody; only the remaining conversion
            // is skipped.
            log.error("processTaskParameters exception: ", e);
        }
    }

    /**
     * Builds a new map from the nodes. A node with former ids yields its own node with its sub
     * ids, plus one node per former id whose sub list points back to it. For example, A with
     * former [P] and subs [C] becomes A→[C] and P→[A]. The nodes built here carry only a current
     * id and sub ids, and entries sharing an id are merged through addFunctionChainById.
     */
    private List<FunctionChainById> processFunctionChainNodes(List<FunctionChainById> nodeList) {
        HashMap<String, FunctionChainById> functionChainByIdMap;
        // 构建初步节点关系
        functionChainByIdMap = new HashMap<>();
        for (FunctionChainById functionChain : nodeList) {
            if (CollectionUtils.isNotEmpty(functionChain.getFormerFunctionIds())) {
                // 处理需要双向引用的特殊情况
                addReverseReferences(functionChainByIdMap, functionChain);
            } else {
                // 创建基础节点
                FunctionChainById basicNode = createBasicNode(functionChain.getCurrentFunctionId(), functionChain.getSubFunctionIds());
                addFunctionChainById(functionChainByIdMap, basicNode);
            }
        }
        List<FunctionChainById> functionChainByIds = new ArrayList<>(functionChainByIdMap.values());
        // When no node is produced the caller gets the immutable Collections.emptyList() rather
        // than an empty ArrayList.
        return CollectionUtils.isEmpty(functionChainByIds) ? Collections.emptyList() : functionChainByIds;
    }

    /**
     * The first node stored for an id stays in the map, and later nodes with the same current id
     * are merged into it through FunctionChainById.merge.
     */
    public void addFunctionChainById(HashMap<String, FunctionChainById> functionChainByIdMap, FunctionChainById node) {
        if (functionChainByIdMap.containsKey(node.getCurrentFunctionId())){
            functionChainByIdMap.get(node.getCurrentFunctionId()).merge(node);
        }else {
            functionChainByIdMap.put(node.getCurrentFunctionId(), node);
        }
    }


    private void addReverseReferences(HashMap<String, FunctionChainById> nodesMap, FunctionChainById originalNode) {
        // 创建当前方法节点的基础记录
        FunctionChainById currentFunction = createBasicNode(
                originalNode.getCurrentFunctionId(),
                originalNode.getSubFunctionIds()
        );
        addFunctionChainById(nodesMap, currentFunction);
        // 为每个前置方法创建反向引用
        for (String formerId : originalNode.getFormerFunctionIds()) {
            FunctionChainById reverseNode = createBasicNode(
                    formerId,
                    List.of(originalNode.getCurrentFunctionId()) // 前置方法需要指向当前方法
            );
            addFunctionChainById(nodesMap, reverseNode);
        }
    }


    /**
     * Leaves the former ids unset; subIds is passed straight to the setter.
     */
    private FunctionChainById createBasicNode(String currentId, List<String> subIds) {
        FunctionChainById node = new FunctionChainById();
        node.setCurrentFunctionId(currentId);
        node.setSubFunctionIds(subIds);
        return node;
    }

    /**
     * A pair flagged true triggers buildFunctionInfoSet over every true chain in the whole list,
     * not just this pair. A false pair records its source and target methods, each with its own
     * direct parents and children, through processNode.
     */
    private void processChainList(List<Pair<Boolean, CallChain>> chainList, Project project, HashMap<String, FunctionChainById> functionChainByIdMap, HashSet<FunctionInfo> functions) {
        for (Pair<Boolean, CallChain> booleanCallChainPair : chainList) {
            if (booleanCallChainPair.first) {
                functions.addAll(buildFunctionInfoSet(project, chainList, functionChainByIdMap));
            } else {
                CallChain callChain = booleanCallChainPair.getSecond();
                TreeNode source = callChain.getSource();
                TreeNode target = callChain.getTarget();
                FunctionInfo sourceFunctionInfo = buildFunctionInfo(source.getCurrentPsiMethodNode(), project);
                functions.add(sourceFunctionInfo);
                FunctionInfo targetFunctionInfo = buildFunctionInfo(target.getCurrentPsiMethodNode(), project);
                functions.add(targetFunctionInfo);
                // processNode keys entries by FunctionInfo uid, which is computed by the same hash
                // call as the tree node ids from convertToNodes.
                processNode(sourceFunctionInfo, source, functionChainByIdMap, functions);
                processNode(targetFunctionInfo, target, functionChainByIdMap, functions);
            }
        }
    }

    /**
     * Pairs are visited in order, and a pair is skipped when both ids already sit in a true chain
     * collected earlier in this same call. Every checked pair, connected or not, is appended to
     * the returned list.
     */
    private List<Pair<Boolean, CallChain>> checkNodesConnection(Project project, List<List<com.huawei.snap.chat.model.TreeNode>> allBidirectionalPairs, List<PsiClass> modifyClassList, Map<String, com.huawei.snap.chat.model.TreeNode> classModifyPoints) {
        List<Pair<Boolean, CallChain>> chianList = new ArrayList<>();
        log.info("areNodesConnected start");
        for (List<com.huawei.snap.chat.model.TreeNode> allBidirectionalPair : allBidirectionalPairs) {
            com.huawei.snap.chat.model.TreeNode startTreeNode = allBidirectionalPair.get(0);
            com.huawei.snap.chat.model.TreeNode endTreeNode = allBidirectionalPair.get(1);
            if (hasPathBetweenNodesInCallChains(startTreeNode, endTreeNode, chianList)) {
                continue;
            }
            Pair<Boolean, CallChain> booleanTreeNodePair = ConnectedTreeAnalyser.areNodesConnected(startTreeNode, endTreeNode, 3, 50, project, modifyClassList, classModifyPoints);
            chianList.add(booleanTreeNodePair);
        }
        log.info("areNodesConnected end");
        return chianList;
    }

    private List<PsiClass> convertToPsiClasses(List<JSONObject> classModificationList) {
        if (CollectionUtils.isEmpty(classModificationList)) {
            return Collections.emptyList();
        }
        List<PsiClass> classList = new ArrayList<>();
        LocalFileSystem fileSystem = LocalFileSystem.getInstance();
        // Item paths are taken as relative to the project base directory and joined by
        // buildFilePath.
        String basePath = project.getBasePath();
        PsiManager psiManager = PsiManager.getInstance(project);
        for (JSONObject jsonObject : classModificationList) {
            String path = jsonObject.getString("path");
            String filePath = buildFilePath(basePath, path);
            classList.add(PsiClassUtils.getPsiClassByFilePath(fileSystem, psiManager, filePath));
        }

        return classList;
    }

    /**
     * Acts only the first time a uid is seen, so an entry already placed by buildFunctionInfoSet
     * or an earlier pair is neither replaced nor merged. Child and parent methods are turned into
     * FunctionInfo records, added to the shared set, and their uids become the sub and former
     * lists.
     */
    private void processNode(FunctionInfo functionInfo, TreeNode node, HashMap<String, FunctionChainById> functionChainByIdMap, HashSet<FunctionInfo> functions) {
        if (!functionChainByIdMap.containsKey(functionInfo.getUid())) {
            List<String> childIds = new ArrayList<>();
            List<TreeNode> childrenList = node.getChildren();
            if (CollectionUtils.isNotEmpty(childrenList)) {
                for (TreeNode child : childrenList) {
                    FunctionInfo childFunctionInfo = buildFunctionInfo(child.getCurrentPsiMethodNode(), project);
                    functions.add(childFunctionInfo);
                    childIds.add(childFunctionInfo.getUid());
                }
            }
            // 处理前置方法
            List<String> parentIds = new ArrayList<>();
            List<TreeNode> parents = node.getParent();
            if (CollectionUtils.isNotEmpty(parents)) {
                for (TreeNode parent : parents) {
                    FunctionInfo parentFunctionInfo = buildFunctionInfo(parent.getCurrentPsiMethodNode(), project);
                    functions.add(parentFunctionInfo);
                    parentIds.add(parentFunctionInfo.getUid());
                }
            }

            // 创建当前方法的FunctionChainById对象
            FunctionChainById functionChainById = new FunctionChainById();
            functionChainById.setCurrentFunctionId(functionInfo.getUid());
            functionChainById.setSubFunctionIds(childIds);
            functionChainById.setFormerFunctionIds(parentIds);
            functionChainByIdMap.put(functionInfo.getUid(), functionChainById);
        }
    }

    /**
     * Walks every chain with a true flag. Each node becomes a FunctionInfo and a link entry
     * pointing to its neighbours, merged into the map by tree node id. A chain [A,B,C] gives A→sub
     * B, B→former A and sub C, and C→former B.
     */
    @NotNull
    private HashSet<FunctionInfo> buildFunctionInfoSet(Project project, List<Pair<Boolean, CallChain>> chianList, HashMap<String, FunctionChainById> functionChainByIdMap) {
        List<CallChain> collect = filterAndExtractCallChains(chianList);
        HashSet<FunctionInfo> functions = new HashSet<>();
        collect.forEach(callChain -> {
            if (callChain == null) {
                return;
            }
            log.info("callChain ==> {}", callChain.printlnChain());
            if (CollectionUtils.isEmpty(callChain.getChain())) {
                return;
            }
            List<TreeNode> chain = callChain.getChain();
            if (CollectionUtils.isEmpty(chain)) {
                return;
            }
            for (int i = 0; i < chain.size(); i++) {
                TreeNode treeNode = chain.get(i);
                FunctionInfo functionInfo = buildFunctionInfo(treeNode.getCurrentPsiMethodNode(), project);
                functions.add(functionInfo);
                FunctionChainById functionChainById = getFunctionChainById(i, chain);
                if (functionChainByIdMap.containsKey(treeNode.getId())) {
                    functionChainByIdMap.get(treeNode.getId()).merge(functionChainById);
                } else {
                    functionChainByIdMap.put(treeNode.getId(), functionChainById);
                }

            }
        });
        return functions;
    }

    @NotNull
    private MethodChainPrompt buildMethodChainPrompt(Project project, List<FunctionChainById> functionChainByIds, HashSet<FunctionInfo> functions, String question, String chatId) {
        MethodChainPrompt reRankRequest = new MethodChainPrompt();
        reRankRequest.setNodes(functionChainByIds);
        // The set is copied into a list, so the order of functions in the request is not fixed.
        reRankRequest.setFunctions(new ArrayList<>(functions));
        // The rebuilt question is sent as the codebase answer field of the request.
        reRankRequest.setCodebaseAnswer(question);
        reRankRequest.setChatId(chatId);
        reRankRequest.setGitUrls(AgentUtil.getGitInfo(project));
        return reRankRequest;
    }

    /**
     * Links the element at index i to its direct neighbours only; the first element gets no former
     * ids and the last gets no sub ids, since those setters are skipped rather than given empty
     * lists.
     */
    @NotNull
    private FunctionChainById getFunctionChainById(int i, List<TreeNode> chain) {
        FunctionChainById functionChainById = new FunctionChainById();
        // 设置当前方法ID
        functionChainById.setCurrentFunctionId(chain.get(i).getId());
        // 设置子方法ID（列表下一个元素）
        if (i + 1 < chain.size()) {
            functionChainById.setSubFunctionIds(List.of(chain.get(i + 1).getId()));
        }
        // 设置前置方法ID（列表上一个元素）
        if (i - 1 >= 0) {
            functionChainById.setFormerFunctionIds(List.of(chain.get(i - 1).getId()));
        }
        return functionChainById;
    }

    /**
     * Resolves each method item by reading its file's class and comparing each method's
     * PsiClassUtils signature with the item's name. It takes the first non-constructor match, and
     * the node id is the hash of the method text, so two methods with identical text share one id.
     */
    public List<com.huawei.snap.chat.model.TreeNode> convertToNodes(List<JSONObject> methodJsonList) {
        List<com.huawei.snap.chat.model.TreeNode> treeNodes = new ArrayList<>();
        LocalFileSystem fileSystem = LocalFileSystem.getInstance();
        String basePath = project.getBasePath();
        PsiManager psiManager = PsiManager.getInstance(project);
        for (JSONObject jsonObject : methodJsonList) {
            if (jsonObject == null) {
                continue;
            }
            String path = jsonObject.getString("path");
            String searchMethodSignature = jsonObject.getString("name");
            String filePath = buildFilePath(basePath, path);
            PsiClass psiClass = PsiClassUtils.getPsiClassByFilePath(fileSystem, psiManager, filePath);
            if (psiClass == null) {
                continue;
            }
            // The method array is read in one read action and filtered in a second, because both
            // getMethods and the signature checks touch PSI.
            PsiMethod[] names = ReadAction.compute(psiClass::getMethods);
            Optional<PsiMethod> first = ReadAction.compute(() -> Arrays.stream(names).filter(method -> !StringUtils.isBlank(method.getName()) &&
                            PsiClassUtils.getMethodSignature(method).equals(searchMethodSignature)).filter(method -> !method.isConstructor())
                    .findFirst());
            if (first.isEmpty()) {
                continue;
            }
            com.huawei.snap.chat.model.TreeNode treeNode = new com.huawei.snap.chat.model.TreeNode();
            treeNode.setId(getPsiMethodId(first.get()));
            treeNode.setCurrentPsiMethodNode(first.get());
            treeNodes.add(treeNode);
        }

        return treeNodes;
    }

    /**
     * 判断两个方法聚类在调用链中是否存在路径，如果存在直接跳过
     */
    private boolean hasPathBetweenNodesInCallChains(com.huawei.snap.chat.model.TreeNode startTreeNode, com.huawei.snap.chat.model.TreeNode endTreeNode, List<Pair<Boolean, CallChain>> chainList) {
        // Only chains from pairs flagged true are searched, and the two ids may appear anywhere in
        // the same chain, in either order and not necessarily adjacent.
        List<CallChain> callChains = filterAndExtractCallChains(chainList);

        for (CallChain callChain : callChains) {
            if (CollectionUtils.isEmpty(callChain.getChain())) {
                return false;
            }
            if (containsBothIds(callChain.getChain(), startTreeNode.getId(), endTreeNode.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs two separate scans, so order and adjacency of the two ids in the chain do not matter.
     */
    private boolean containsBothIds(List<TreeNode> nodes, String id, String id1) {
        return nodes.stream().anyMatch(obj -> obj.getId().equals(id)) &&
                nodes.stream().anyMatch(obj -> obj.getId().equals(id1));
    }

    private boolean containsId(List<TreeNode> nodes, String id) {
        return nodes.stream().anyMatch(obj -> obj.getId().equals(id));
    }

    /**
     * Searches only chains from pairs flagged true; a match anywhere in such a chain counts.
     */
    private boolean containsIdInValidCallChains(List<Pair<Boolean, CallChain>> chainList, String id) {
        List<CallChain> callChains = filterAndExtractCallChains(chainList);

        for (CallChain callChain : callChains) {
            if (CollectionUtils.isEmpty(callChain.getChain())) {
                return false;
            }
            if (containsId(callChain.getChain(), id)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private List<CallChain> filterAndExtractCallChains(List<Pair<Boolean, CallChain>> chainList) {
        // Keeps pairs whose Boolean flag is true and unwraps their CallChain values.
        return chainList.stream().filter(p -> p.getFirst()).map(p -> p.getSecond()).collect(Collectors.toList());
    }


    /**
     * Pairs every index with every other index, so [A,B,C] yields AB, AC, BA, BC, CA, CB. Equal
     * elements at different positions are still paired, and a single element A yields just [A,A].
     */
    public <T> List<List<T>> getAllOrderedPairs(List<T> elements) {

        if (elements.isEmpty()) {
            return Collections.emptyList();
        }
        // 处理边界条件：只有一个元素时返回[元素,元素]
        if (elements.size() == 1) {
            T singleElement = elements.get(0);
            return Collections.singletonList(Arrays.asList(singleElement, singleElement));
        }
        return IntStream.range(0, elements.size())
                .boxed()
                .flatMap(i -> IntStream.range(0, elements.size())
                        .filter(j -> i != j)
                        .mapToObj(j -> Arrays.asList(elements.get(i), elements.get(j))))
                .collect(Collectors.toList()); // 直接收集为列表
    }

    private String buildFilePath(String basePath, String path) {
        return basePath + File.separator + path;
    }


    /**
     * Builds the question text from the message. The stage filequery body, if any, is wrapped in a
     * think block with its own fenced filequery section, so parseContentStructure can find it
     * again. A line separator and the model output follow, where "plan<ask_accept_scheme>rest"
     * contributes only "plan".
     */
    private String extractQuestionContent(JSONObject requestBody) {
        String stageStr = requestBody.getString("stage");
        List<JSONObject> stageList = JSONArray.parseArray(stageStr, JSONObject.class);
        StringBuilder question = new StringBuilder();
        String thinkFileContent = getThinkFileContent(stageList);
        if (StringUtils.isNotBlank(thinkFileContent)) {
            question.append("<think>");
            question.append(System.lineSeparator());
            question.append("以下为可能存在相关性的文件或方法：");
            question.append(System.lineSeparator());
            question.append("```filequery");
            question.append(System.lineSeparator());
            question.append(getThinkFileContent(stageList));
            question.append(System.lineSeparator());
            question.append("```");
            question.append(System.lineSeparator());
            question.append("</think>");
        }
        // The leading line separator is appended even when there is no think block or model
        // output.
        String modelOutput = requestBody.getString("modelOutput");
        question.append(System.lineSeparator());
        if (StringUtils.isBlank(modelOutput)) {
            return question.toString();
        }
        int endIndex = modelOutput.indexOf("<ask_accept_scheme>");
        if (endIndex == -1) {
            question.append(modelOutput);
        } else {
            question.append(modelOutput.substring(0, endIndex));
        }
        return question.toString();
    }

    /**
     * Returns the trimmed body of the first filequery block in the concatenated stage text, or an
     * empty string when there is none or any step throws.
     */
    private String getThinkFileContent(List<JSONObject> stageList) {
        try {
            StringBuilder stage = getStage(stageList);
            if (stage.length() == 0) {
                return "";
            }

            Matcher matcher = pattern.matcher(stage.toString());
            if (!matcher.find()) {
                return "";
            }
            return matcher.group(1).trim();
        } catch (Exception e) {
            log.error("getThinkFileContent exception:{}", e.getMessage());
            return "";
        }
    }

    /**
     * Concatenates, without separators, the non-blank "value" strings from every entry's inner
     * "stage" array. A failure such as a non-object entry is logged, and the text gathered up to
     * that point is returned.
     */
    private StringBuilder getStage(List<JSONObject> stageList) {
        StringBuilder question = new StringBuilder("");
        try {
            for (JSONObject stageObj : stageList) {
                if (stageObj == null) {
                    continue;
                }
                JSONArray stage = stageObj.getJSONArray("stage");
                if (stage == null) {
                    continue;
                }

                for (Object o : stage) {
                    if (Objects.isNull(o)) {
                        continue;
                    }
                    JSONObject obj = (JSONObject) o;
                    String value = obj.getString("value");
                    question.append(StringUtils.isBlank(value) ? "" : value);
                }
            }
        } catch (Exception e) {
            log.error("getStage exception:", e);
        }
        return  question;
    }

    /**
     * 解析包含Markdown格式标记的类和方法信息文本
     *
     * @param content 包含类和方法信息的文本（可能包含 ```filequery ``` 标记）
     * @return List<JSONObject> 包含类和方法信息的JSON对象数组
     */
    public static List<JSONObject> parseContentStructure(String content) {
        // Only the first filequery block is parsed; with no block the result is an empty mutable
        // list.
        Matcher matcher = pattern.matcher(content);
        List<JSONObject> structureItems = new ArrayList<>();
        if (matcher.find()) {
            // 获取 ```filequery 和 ``` 之间的内容
            String fileQueryContent = matcher.group(1).trim();
            structureItems = parseFileQueryContent(fileQueryContent);
        }

        return structureItems;
    }

    /**
     * 解析 ```filequery 块内的内容
     *
     * @param content ```filequery 块内的内容
     * @return List<JSONObject> 提取出的所有项目
     */
    private static List<JSONObject> parseFileQueryContent(String content) {
        List<JSONObject> items = new ArrayList<>();
        // Splits on "\n" only; the trim of each line removes a trailing "\r" from Windows line
        // endings.
        String[] lines = content.split("\n");
        int index = 0;
        while (index < lines.length) {
            String currentLine = lines[index].trim();
            if (currentLine.startsWith("- 类名:")) {
                // 提取类名
                String name = extractValue(currentLine);
                if ((index + 1) < lines.length) {
                    index++;
                    String pathLine = lines[index].trim();
                    if (pathLine.startsWith("路径:")) {
                        String path = extractValue(pathLine);
                        JSONObject item = createStructureItem(name, path, "class");
                        items.add(item);

                    }
                }
            } else if (currentLine.startsWith("- 方法:")) {
                // 提取方法名
                String name = extractValue(currentLine);
                // 检查下一行是否是路径
                if ((index + 1) < lines.length) {
                    index++; // 移动到路径行
                    String pathLine = lines[index].trim();
                    if (pathLine.startsWith("路径:")) {
                        String path = extractValue(pathLine);
                        JSONObject item = createStructureItem(name, path, "method");
                        items.add(item);
                    }
                }
            } else if (currentLine.startsWith("路径:")) {
                // 单独的路径行，跳过
                index++;
                continue;
            }
            index++;
        }

        return items;
    }

    /**
     * 从行中提取值（冒号后面的内容）
     *
     * @param line 包含标签的行
     * @return 提取出的值
     */
    private static String extractValue(String line) {
        // Cuts at the first colon, so "路径: C:\a\B.java" gives "C:\a\B.java"; a line without a
        // colon gives an empty string.
        int colonIndex = line.indexOf(":");
        return colonIndex != -1 ? line.substring(colonIndex + 1).trim() : "";
    }

    /**
     * 创建结构项目的JSON对象
     *
     * @param name 名称（类名或方法名）
     * @param path 路径
     * @param type 类型（"class" 或 "method"）
     * @return JSONObject 结构项目对象
     */
    private static JSONObject createStructureItem(String name, String path, String type) {
        JSONObject item = new JSONObject();
        item.put("name", name);
        item.put("path", path);
        item.put("type", type);
        return item;
    }

    /**
     * The id is HashUtil.SHA256 of the method's full text, body and comments included, so any edit
     * to the method changes its id.
     */
    public static String getPsiMethodId(PsiMethod psiMethod) {
        // 对PSI的访问都必须在Read Action下进行
        return HashUtil.SHA256(ReadAction.compute(psiMethod::getText));
    }


    /**
     * Collects the method's signature, content, relative path, class name and other attributes for
     * the prompt request. The uid comes from the same hash of the same text as getPsiMethodId, so
     * it equals the ids given to tree nodes in convertToNodes.
     */
    public FunctionInfo buildFunctionInfo(PsiMethod psiMethod, Project project) {
        FunctionInfo functionInfo = new FunctionInfo();
        functionInfo.setSignature(PsiClassUtils.getMethodSignature(psiMethod));
        functionInfo.setContent(PsiClassUtils.parseContentByMethod(psiMethod));
        functionInfo.setFilePath(FileUtil.getRelativeFilePath(ReadAction.compute(psiMethod::getContainingFile).getVirtualFile(), project));
        // Methods with no containing class get an empty class name; the class is checked in one
        // read action and its qualified name read in another.
        functionInfo.setClassName(ReadAction.compute(((PsiJvmMember) psiMethod)::getContainingClass) != null ? ReadAction.compute(() -> psiMethod.getContainingClass().getQualifiedName()) : "");
        functionInfo.setExtendedFrom(PsiClassUtils.parseExtendedByMethod(psiMethod));
        functionInfo.setImplementedBy(PsiClassUtils.getimplementsByMethod(psiMethod));
        functionInfo.setAnnotations(PsiClassUtils.parseAnnotationByMethod(psiMethod));
        functionInfo.setExceptions(PsiClassUtils.parseExceptionByMethod(psiMethod));
        functionInfo.setReturnType(PsiClassUtils.parseReturnTypeByMethod(psiMethod));
        functionInfo.setUid(HashUtil.SHA256(ReadAction.compute(psiMethod::getText)));
        functionInfo.setComment(PsiClassUtils.parseCommentByMethod(psiMethod));
        return functionInfo;
    }

}
