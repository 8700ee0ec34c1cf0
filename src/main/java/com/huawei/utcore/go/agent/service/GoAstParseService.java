/*
 * Pulls test-relevant context out of the Go PSI tree for a file or a single function or method.
 * For a function it gathers its text, receiver, the constants and struct declarations it uses and
 * the callees it resolves to, dropping anything under the Go root path. A second path starts from
 * interface method calls whose names appear in a JSON array supplied by the caller. It then finds
 * implementations whose receiver text mentions Mock/mock and collects the functions that reference
 * them, one and two levels up. The service keeps no state between calls; PSI reads on the mock
 * path run inside read actions and hand results out through AtomicReference holders.
 */
package com.huawei.utcore.go.agent.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.goide.psi.GoArrayOrSliceType;
import com.goide.psi.GoBlock;
import com.goide.psi.GoCallExpr;
import com.goide.psi.GoConstDefinition;
import com.goide.psi.GoExpression;
import com.goide.psi.GoFieldDeclaration;
import com.goide.psi.GoFile;
import com.goide.psi.GoFunctionDeclaration;
import com.goide.psi.GoFunctionOrMethodDeclaration;
import com.goide.psi.GoMapType;
import com.goide.psi.GoMethodDeclaration;
import com.goide.psi.GoMethodSpec;
import com.goide.psi.GoPointerType;
import com.goide.psi.GoReferenceExpression;
import com.goide.psi.GoSignature;
import com.goide.psi.GoStructType;
import com.goide.psi.GoType;
import com.goide.psi.GoTypeReferenceExpression;
import com.goide.psi.GoTypeSpec;
import com.huawei.utcore.go.agent.exception.UTGenException;
import com.huawei.utcore.go.agent.model.ast.GoConst;
import com.huawei.utcore.go.agent.model.ast.GoFileContext;
import com.huawei.utcore.go.agent.model.ast.GoFuncContext;
import com.huawei.utcore.go.agent.model.ast.GoMockContext;
import com.huawei.utcore.go.agent.model.ast.GoStruct;
import com.huawei.utcore.go.agent.util.GoAstUtils;
import com.intellij.codeInsight.navigation.ImplementationSearcher;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Application-level service with no fields besides the logger, so every result is built fresh on
 * each call and nothing is shared between callers.
 */
public class GoAstParseService {
    private static final Logger LOG = Logger.getInstance(GoAstParseService.class);

    /**
     * Callers obtain the instance through getInstance rather than by construction.
     */
    private GoAstParseService() {
        // ignore
    }

    /**
     * 获取GoAstParseService单例
     *
     * @return GoAstParseService 单例
     */
    public static GoAstParseService getInstance() {
        // Returns the instance held by the application's service container, so every caller gets
        // the same object.
        return ApplicationManager.getApplication().getService(GoAstParseService.class);
    }

    /**
     * 解析Go文件
     *
     * @param goFile goFile
     * @return goFileContext
     */
    public GoFileContext parseGoFileContext(GoFile goFile) {
        // Records only file-level metadata and imports; function bodies are handled separately by
        // parseGoFuncContext.
        GoFileContext goFileContext = new GoFileContext();

        // 获取文件路径
        goFileContext.setFilePath(goFile.getVirtualFile().getPath());
        // 获取文件名
        goFileContext.setFileName(goFile.getName());
        // 获取包名
        goFileContext.setPackageName(goFile.getPackageName());
        // 解析 import 信息
        goFileContext.setImports(GoAstUtils.parseImports(goFile));
        return goFileContext;
    }

    /**
     * 通过遍历子节点来获取目标方法/函数的方法体，以及方法体包含的函数和方法体
     *
     * @param originDeclaration 目标方法/函数
     * @return 原函数相关信息
     */
    public GoFuncContext parseGoFuncContext(GoFunctionOrMethodDeclaration originDeclaration) {
        // Each of the three parse calls below walks the declaration on its own, so the body is
        // traversed once per call.
        GoFuncContext goFuncContext = new GoFuncContext();

        goFuncContext.setFuncName(originDeclaration.getName()); // func name
        goFuncContext.setFuncContent(originDeclaration.getText()); // original func content
        goFuncContext.setReceiver(GoAstUtils.parseReceiver(originDeclaration)); // receiver
        goFuncContext.setConstDefinitions(parseConst(originDeclaration));
        goFuncContext.setStructs(parseStructs(originDeclaration));
        // Callee entries carry only their source text, not names or nested context, so the result
        // is one level deep.
        goFuncContext.setCalledFunctionsAndMethods(parseCalledFunctionsAndMethods(originDeclaration));

        return goFuncContext;
    }

    /**
     * get const
     *
     * @param declaration 待分析方法对象
     * @return 方法底关联的常量
     */
    public List<GoConst> parseConst(GoFunctionOrMethodDeclaration declaration) {
        // Result keeps the order in which constants are first referenced in the body.
        List<GoConst> goConstList = new ArrayList<>();
        // 获取方法/函数块
        GoBlock block = declaration.getBlock();

        // 定义一个集合来跟踪已处理过的定义
        Set<GoConstDefinition> processedConstants = new HashSet<>();
        // findChildrenOfType searches all descendants, so references inside nested blocks and
        // closures are included too.
        Collection<GoReferenceExpression> references = PsiTreeUtil.findChildrenOfType(block, GoReferenceExpression.class);
        for (GoReferenceExpression e : references) {
            PsiReference reference = e.getReference();
            PsiElement resolved = reference.resolve();
            // Only references that resolve to a constant are kept; variables, functions and
            // unresolved names are skipped here.
            if (!(resolved instanceof GoConstDefinition)) {
                continue;
            }

            // The parent node's text is later wrapped as a const block, so a parent text of
            // MaxRetry = 3 becomes const (\n\tMaxRetry = 3\n).
            GoConstDefinition constDefinition = (GoConstDefinition) resolved;
            // 检查当前常量定义是否已经处理过
            if (processedConstants.contains(constDefinition)) {
                continue;
            }

            // 将当前常量定义添加到已处理集合中
            processedConstants.add(constDefinition);

            // 获取包名
            String packageName = constDefinition.getContainingFile().getPackageName();
            // 获取文件路径
            String filePath = constDefinition.getContainingFile().getVirtualFile().getPath();
            // 获取常量定义内容
            String text = constDefinition.getParent().getText();

            // 包装为 const 块
            text = String.format("const (\n\t%s\n)", text);

            // 如果常量文件在系统库中，则跳过
            String path = constDefinition.getContainingFile().getVirtualFile().getPath();
            // The root path is looked up again for every constant and passed to GoAstUtils to
            // classify the constant's file.
            String goRootPath = GoAstUtils.getGoRootPath(constDefinition.getProject());
            if (GoAstUtils.isFromStandardLibrary(path, goRootPath)) {
                continue;
            }

            // 构造GoConst对象
            GoConst goConst = new GoConst(packageName, filePath, text);
            goConstList.add(goConst);
        }

        return goConstList;
    }

    /**
     * get struct
     *
     * @param declaration 待分析方法对象
     * @return 方法底关联的结构体
     */
    public List<GoStruct> parseStructs(GoFunctionOrMethodDeclaration declaration) {
        // Collects candidates from receiver, parameters, results and body, then filters and
        // deduplicates once at the end.
        List<GoStruct> goStructList = new ArrayList<>();
        // 接收者涉及的结构体
        if (declaration instanceof GoMethodDeclaration) {
            // Only method declarations have a receiver; its struct is added without expanding the
            // struct's own fields.
            goStructList.addAll(parseStructOfElement(((GoMethodDeclaration) declaration).getReceiver(), false));
        }
        // 入参涉及的结构体
        // 出参涉及的结构体
        GoSignature goSignature = declaration.getSignature();
        // The signature can be null, in which case parameters and results contribute nothing.
        if (goSignature != null) {
            // Only parameters pass true, so only structs named in parameters also bring in the
            // declarations their fields refer to.
            goStructList.addAll(parseStructOfElement(goSignature.getParameters(), true));
            goStructList.addAll(parseStructOfElement(goSignature.getResult(), false));
        }
        // 方法体涉及的结构体
        goStructList.addAll(parseStructOfElement(declaration.getBlock(), false));

        // Filtering runs after all sources, including nested field entries, so library types found
        // at any depth are removed.
        String goRootPath = GoAstUtils.getGoRootPath(declaration.getProject());
        // 去掉标准库相关结构体
        goStructList.removeIf(item -> GoAstUtils.isFromStandardLibrary(item.getFilePath(), goRootPath));

        //去重
        goStructList = goStructList.stream().distinct().collect(Collectors.toList());
        // distinct() relies on GoStruct's equals and hashCode and keeps the first occurrence, e.g.
        // a struct used as both parameter and local appears once.
        return goStructList;
    }

    /**
     * 查询方法体块调用的函数和方法
     *
     * @param declaration 函数/方法
     * @return 调用的函数和方法
     */
    public List<GoFuncContext> parseCalledFunctionsAndMethods(GoFunctionOrMethodDeclaration declaration) {
        List<GoFuncContext> funOrMethodList = new ArrayList<>();

        // 获取方法/函数块
        GoBlock block = declaration.getBlock();
        // A declaration without a body yields an empty list rather than null.
        if (block == null) {
            return funOrMethodList;
        }

        // 查找块中的所有调用表达式
        Collection<GoCallExpr> callExpressions = PsiTreeUtil.findChildrenOfType(block, GoCallExpr.class);
        // Covers every call in the body, including calls nested inside arguments and function
        // literals.
        for (GoCallExpr call : callExpressions) {
            GoExpression expression = call.getExpression();
            GoFunctionOrMethodDeclaration funOrMethod = null;

            // 如果被调用的是一个引用表达式，尝试解析它以获取方法/函数声明
            if (expression instanceof GoReferenceExpression) {
                // Only callees written as a name or selector are resolved; calls on other
                // expressions, such as the result of another call, are skipped.
                PsiElement resolved = ((GoReferenceExpression) expression).resolve();
                // Interface method calls resolve to a method spec rather than a declaration, so
                // they are not included here.
                if (resolved instanceof GoFunctionOrMethodDeclaration) {
                    funOrMethod = (GoFunctionOrMethodDeclaration) resolved;
                }
            }

            if (funOrMethod == null) {
                continue;
            }

            // 如果关联的方法/函数在系统库中，则跳过
            String path = funOrMethod.getContainingFile().getVirtualFile().getPath();
            String goRootPath = GoAstUtils.getGoRootPath(funOrMethod.getProject());
            if (GoAstUtils.isFromStandardLibrary(path, goRootPath)) {
                continue;
            }

            // Only the callee's full text is filled in; name, receiver and other fields stay
            // unset.
            GoFuncContext context = new GoFuncContext();
            context.setFuncContent(funOrMethod.getText());
            funOrMethodList.add(context);
        }
        // 去重
        funOrMethodList = funOrMethodList.stream().distinct().collect(Collectors.toList());
        // Repeated calls to the same callee collapse only as far as GoFuncContext's equals treats
        // their entries as equal.
        return funOrMethodList;
    }

    /**
     * 在模型返回的目标在对应的json串中，是否含有指定的interface返回， 比如: <br>
     * [ <br>
     * { <br>
     * "lineNum": 1, <br>
     * "level": 0, <br>
     * "code": "func goroutinePool(hostCountMap map[string]int,execF func(goroutine *xo.Goroutine) error) (*RuntimeInfo, error) {", <br>
     * "declare": "func goroutinePool(hostCountMap map[string]int, execF func(goroutine *xo.Goroutine) error) (*RuntimeInfo, error)", <br>
     * "called": [] <br>
     * } <br>
     * ] <br>
     *
     * @param jsonString jsonString
     * @param target     target
     * @return 目标interface是否在json信息中的"declare"的值中存在
     * @throws Exception 异常
     */
    public static boolean containsTargetValue(String jsonString, String target) throws Exception {
        // 1. 清理json字符串，移除可能的非json内容
        String cleanJson = jsonString.replaceAll("(?s)^.*?(\\[.*\\]).*$", "$1");

        // 2. 解析json
        ObjectMapper mapper = new ObjectMapper();
        // The regex above keeps the text from the first [ to the last ], so reply text like
        // Here:\n[{...}]\nDone reduces to [{...}]. Without brackets the string reaches Jackson
        // unchanged and parsing throws. The match below is plain substring containment, so a
        // target Get also matches a declare holding GetUser.
        List<Map<String, String>> items = mapper.readValue(cleanJson, List.class);

        // 3. 检查任意项目的declare是否包含指定的值
        return items.parallelStream()
                .map(item -> item.get("declare"))
                .anyMatch(declare -> declare != null && declare.contains(target));
    }

    /**
     * getTargetMock
     *
     * @param declaration      declaration
     * @param mockTaget        mockTaget
     * @param originalFuncName originalFuncName
     * @return List
     */
    public List<GoMethodSpec> getTargetMock(GoFunctionOrMethodDeclaration declaration, String mockTaget,
                                              String originalFuncName) {
        // The holder lets the list built inside the lambda reach the caller, since captured locals
        // must be effectively final.
        AtomicReference<List<GoMethodSpec>> targetMockList = new AtomicReference<>(new ArrayList<>());
        // runReadAction runs the lambda synchronously, so the holder is filled before the return
        // below reads it.
        ApplicationManager.getApplication().runReadAction(() -> {
            // 获取方法/函数块
            List<GoMethodSpec> targetMockLt = new ArrayList<>();
            GoBlock block = declaration.getBlock();
            // A missing body is only logged; the caller then receives an empty list.
            if (block == null) {
                LOG.warn(String.format("convey_mock model get func %s  block content failed", originalFuncName));
            } else {
                // 查找方法体块中的所有调用表达式
                Collection<GoCallExpr> callExpressions = PsiTreeUtil.findChildrenOfType(block, GoCallExpr.class);
                for (GoCallExpr call : callExpressions) {
                    GoExpression expression = call.getExpression();
                    PsiElement resolved = null;
                    GoMethodSpec interfaceSpec = null;
                    // 如果被调用的是一个引用表达式，尝试解析它以获取方法/函数定义
                    if (expression instanceof GoReferenceExpression) {
                        resolved = ((GoReferenceExpression) expression).resolve();
                        // Keeps only calls that resolve to a method declared inside an interface
                        // type.
                        if (resolved instanceof GoMethodSpec) {
                            interfaceSpec = (GoMethodSpec) resolved;
                        }
                    }

                    if (interfaceSpec == null) {
                        continue;
                    }
                    // 如果interface定义在系统库中，则跳过
                    String path = interfaceSpec.getContainingFile().getVirtualFile().getPath();
                    String goRootPath = GoAstUtils.getGoRootPath(interfaceSpec.getProject());
                    // Interface methods declared in files under the Go root are never offered as
                    // mock targets.
                    if (GoAstUtils.isFromStandardLibrary(path, goRootPath)) {
                        continue;
                    }
                    // The interface method's name is the string searched for in each declare value
                    // of the JSON.
                    String infSpecName = interfaceSpec.getName();
                    try {
                        // 判断定义的interface中是否包含指定interface
                        if (containsTargetValue(mockTaget, infSpecName)) {
                            // No deduplication: calling the same interface method twice adds its
                            // spec twice, and the JSON is parsed again for every call.
                            targetMockLt.add(interfaceSpec);
                        }
                    } catch (Exception e) {
                        // Any parse or lookup failure aborts the whole search with UTGenException
                        // instead of skipping one call.
                        throw new UTGenException("convey_mock model get mocked target error. " + e);
                    }
                }
            }
            // Set at the end of the read action, so a thrown exception leaves the initial empty
            // list in the holder.
            targetMockList.set(targetMockLt);
        });
        return targetMockList.get();
    }

    /**
     * 获取Mock函数上下文信息
     *
     * @param goMockContext 模型返回的待Mock目标对象类型列表
     * @param interfaceSpec 待Mock目标对象
     * @param editor        项目的编辑器
     * @return mockcontext
     */
    private GoMockContext getmockMethodDependency(GoMockContext goMockContext, GoMethodSpec interfaceSpec, Editor editor) {
        // Mock函数实现
        AtomicReference<GoMethodDeclaration> mockMethodImp = new AtomicReference<>();
        // 获取待Mock函数实现处函数名称
        AtomicReference<String> mockMethodImpNm = new AtomicReference<>();
        // Without a spec there is nothing to search, so null is returned instead of a context.
        if (interfaceSpec == null) {
            return null;
        }
        // getName reads the PSI, so even the log line runs under a read action.
        ApplicationManager.getApplication().runReadAction(() ->
                LOG.warn("convey_mock model start to find interface " + interfaceSpec.getName() + " Mock implementation")
        );
        // 获取Mock函数实现
        String mockMethodImplContext = getMockMethodImp(interfaceSpec, mockMethodImp, editor);
        // getMockMethodImp writes the chosen implementation into the holder and returns its text,
        // so both are set or left empty together.
        GoMethodDeclaration mockMethodImpl = mockMethodImp.get();
        // 获取待Mock函数实现处的函数名称
        ApplicationManager.getApplication().runReadAction(() -> {
            // With no implementation the name holder stays empty and the logs below print null.
            if (mockMethodImpl == null) {
                return;
            }
            String mockMethodImplementName = mockMethodImpl.getName();
            mockMethodImpNm.set(mockMethodImplementName);
        });
        // The name is read here, outside the read action, so later log lines need no PSI access.
        String mockMethodImplName = mockMethodImpNm.get();
        // Gives up only when neither the implementation text nor its declaration was found.
        if (StringUtils.isBlank(mockMethodImplContext) && mockMethodImpl == null) {
            LOG.warn("convey_mock model find mock interface " + mockMethodImplName + " Mock implementation failed");
            return null;
        }
        // 将Mock函数实现的上下文添加到Mock函数的依赖中
        goMockContext.addMethodDependency(mockMethodImplContext);
        // 查找前，Mock函数依赖的个数值
        int methodDependencyCnt = goMockContext.getMethodDependency().size();
        // The dependency count taken just before this lets the check below tell whether the
        // reference search added anything.
        LOG.warn("convey_mock model start to find mock interface implementation " + mockMethodImplName + " reference(s)");
        // 获取Mock函数的上下文信息
        goMockContext = getMockMethodRef(goMockContext, interfaceSpec, mockMethodImpl);
        // No templates and an unchanged dependency count means the search found nothing; this is
        // logged, but the context is still returned.
        if (goMockContext.getMockedMehtodTemplate().isEmpty()
                && goMockContext.getMethodDependency().size() == methodDependencyCnt) {
            LOG.warn("convey_mock model find mock interface " + mockMethodImplName + " reference(s) failed");
        }
        return goMockContext;

    }

    /**
     * getMockMethodImp
     *
     * @param interfaceSpec     interfaceSpec
     * @param methodImplement   methodImplement
     * @param editor            editor
     * @return methodImplement
     */
    private String getMockMethodImp(GoMethodSpec interfaceSpec, AtomicReference<GoMethodDeclaration> methodImplement, Editor editor)  {
        boolean includeSelf = false;
        boolean checkDeep = true;
        try {
            AtomicReference<String> methodImplementation = new AtomicReference<>();
            // Uses the platform's implementation search starting from the interface method spec.
            ImplementationSearcher searcher = new ImplementationSearcher();
            // 获取定义的interface 对象的实现信息
            PsiElement[] implementations = searcher.searchImplementations(interfaceSpec, editor, includeSelf, checkDeep);
            // With no implementations the text holder stays empty and the method returns null.
            if (implementations != null && implementations.length > 0) {
                ApplicationManager.getApplication().runReadAction(() -> {
                    // getName and getText read the PSI, so the filtering loop runs under a read
                    // action.
                    LOG.warn(interfaceSpec.getName() + "get " + implementations.length + " implementation(s)");
                    for (PsiElement impl : implementations) {
                        // Only concrete method declarations are considered; other implementing
                        // elements are ignored.
                        if (impl instanceof GoMethodDeclaration) {
                            GoMethodDeclaration methodImp = (GoMethodDeclaration) impl;
                            // 只保留接收者中含有 Mock/mock 的实现，后找到的覆盖先找到的
                            if (methodImp.getReceiver().getText().contains("Mock") || methodImp.getReceiver().getText().contains("mock")) {
                                methodImplement.set(methodImp);
                                methodImplementation.set(methodImp.getText());
                            }
                        }
                    }
                });
            }
            // Null when no implementation had a receiver matching Mock/mock.
            return methodImplementation.get();
        } catch (Exception e) {
            // Search failures are logged and reported as null, the same as finding nothing.
            LOG.warn("when find interface " + interfaceSpec.getName() + " implementation error occurred: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * getMockMethodRef
     *
     * @param goMockContext goMockContext
     * @param interfaceSpec interfaceSpec
     * @param methodImp methodImp
     * @return GoMockContext
     */
    private GoMockContext getMockMethodRef(GoMockContext goMockContext, GoMethodSpec interfaceSpec, GoMethodDeclaration methodImp) {
        // Returns null only when there is no implementation and the context holds no mocked-method
        // dependency yet.
        if (methodImp == null && goMockContext.getMockedMehtodDependency().size() == 0) {
            return null;
        }
        // The holder starts with an empty context, so getGoMockContext below always receives a
        // non-null value.
        AtomicReference<GoMockContext> tmpMockCxt = new AtomicReference<>(new GoMockContext());
        ApplicationManager.getApplication().runReadAction(() -> {
            PsiElement mockMethodReference = null;
            GoMockContext goMockCxt = new GoMockContext();
            // 过滤文本中含有 "// 函数名" 的引用
            String filterStr = "// " + methodImp.getName();
            List<PsiReference> fileReferences = new ArrayList<>();
            // true restricts the search to references inside the implementation's own file.
            fileReferences = mockMethodRef(methodImp, true);
            if (fileReferences != null && !fileReferences.isEmpty()) {
                try {
                    for (PsiReference reference : fileReferences) {
                        PsiElement element = reference.getElement();
                        // References whose text contains "// " followed by the method name are
                        // skipped, e.g. "// Get" for an implementation named Get.
                        if (element.getText().contains(filterStr)) {
                            continue;
                        } else {
                            // Climbs to the enclosing block and then its parent, the function or
                            // method that contains the reference, and stores that whole
                            // declaration's text as a dependency.
                            mockMethodReference = PsiTreeUtil.getParentOfType(element, GoBlock.class).getParent();
                            String mockMethodRefContext = mockMethodReference.getText();
                            goMockCxt.addMethodDependency(mockMethodRefContext);
                            // Only when the enclosing code is itself a method does the search go
                            // one level further, project-wide, via getMockMethodTwoLayerRef.
                            if (mockMethodReference instanceof GoMethodDeclaration) {
                                GoMethodDeclaration mockMethodTargetRef = (GoMethodDeclaration) mockMethodReference;
                                // 获取Mock函数实现处的引用，再向下查找一层
                                String mockMethodRefUsageContext = getMockMethodTwoLayerRef(mockMethodTargetRef);
                                if (StringUtils.isNotBlank(mockMethodRefUsageContext)) {
                                    // The outer function that references the enclosing method
                                    // becomes the usage template.
                                    goMockCxt.addMethodTemplate(mockMethodRefUsageContext);
                                } else {
                                    LOG.warn("convey_mock model can not get mock implementation reference  "
                                            + mockMethodTargetRef.getName() + " usages in project");
                                    goMockCxt.addMethodTemplate(mockMethodRefUsageContext);
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception ends the loop but keeps whatever was collected into the
                    // temporary context before it.
                    LOG.warn("convey_mock model when find interface "
                            + interfaceSpec.getName() + " reference(s), something error happens: " + e.getMessage(), e);
                }
            } else {
                LOG.warn("convey_mock model can not get mock implementation " + methodImp.getName() + " reference");
            }
            tmpMockCxt.set(goMockCxt);
        });
        // The temporary context is merged into the caller's context rather than replacing it.
        return getGoMockContext(goMockContext, tmpMockCxt);
    }

    /**
     * getGoMockContext
     *
     * @param goMockContext goMockContext
     * @param tmpMockCxt    tmpMockCxt
     * @return GoMockContext
     */
    public GoMockContext getGoMockContext(GoMockContext goMockContext, AtomicReference<GoMockContext> tmpMockCxt) {
        // Merges at most one dependency and one template into the caller's context.
        GoMockContext mockCxt = tmpMockCxt.get();
        if (mockCxt != null) {
            // 只取临时上下文中的第一个依赖和第一个模板
            Set<String> mockMethodDependency = mockCxt.getMockedMehtodDependency();
            // Which element counts as first is whatever each set's iterator yields first.
            Set<String> mockMethodTemplate = mockCxt.getMockedMehtodTemplate();
            if (mockMethodDependency != null && !mockMethodDependency.isEmpty()) {
                // Adds to the caller's context and returns that same object, so the argument is
                // mutated in place.
                goMockContext.addMethodDependency(mockMethodDependency.iterator().next());
            }
            if (mockMethodTemplate != null && !mockMethodTemplate.isEmpty()) {
                goMockContext.addMethodTemplate(mockMethodTemplate.iterator().next());
            }
            return goMockContext;
        } else {
            // With an empty holder the caller's context is returned as it was.
            return goMockContext;
        }
    }

    /**
     * mockMethodRef
     *
     * @param methodImp 待查找Mock函数实现
     * @param searchScope 是否判定查询范围
     * @return List
     */
    private List<PsiReference> mockMethodRef(GoMethodDeclaration methodImp, boolean searchScope) {
        // Filled inside the read action and returned after it finishes, since runReadAction is
        // synchronous.
        List<PsiReference> fileReferences = new ArrayList<>();
        ApplicationManager.getApplication().runReadAction(() -> {
            PsiFile containingFile = methodImp.getContainingFile();
            if (containingFile == null) {
                LOG.warn("interface mock implementation reference " + methodImp.getName() + " find failed");
                fileReferences.addAll(null);
            }
            Query<PsiReference> query = null;
            // true limits the search to the declaring file; false leaves the scope to
            // ReferencesSearch's default for the element.
            if (searchScope) {
                GlobalSearchScope fileScope = GlobalSearchScope.fileScope(containingFile);
                query = ReferencesSearch.search(methodImp, fileScope);
            } else {
                query = ReferencesSearch.search(methodImp);
            }
            // findAll gathers every hit before returning, so the caller gets the complete list at
            // once.
            fileReferences.addAll(query.findAll());
        });
        return fileReferences;
    }

    /**
     * getMockMethodTwoLayerRef
     *
     * @param mockMethodTargetRef mockMethodTargetRef
     * @return String
     */
    private String getMockMethodTwoLayerRef(GoMethodDeclaration mockMethodTargetRef) {
        // Returns the text of the first plain function that references the method, an empty string
        // when none qualifies, or null when there are no references at all.
        List<PsiReference> fileReferences = new ArrayList<>();
        String context = "";
        GoFunctionDeclaration mockMethodTwoLayerRef = null;
        // Searches the default scope, not only the method's own file.
        fileReferences = mockMethodRef(mockMethodTargetRef, false);
        if (fileReferences != null && !fileReferences.isEmpty()) {
            // 过滤文本中含有 "// 函数名" 的引用
            String filterStr = "// " + mockMethodTargetRef.getName();
            try {
                for (PsiReference reference : fileReferences) {
                    PsiElement element = reference.getElement();
                    // Same "// name" filter as in getMockMethodRef, applied to references of this
                    // method.
                    if (element.getText().contains(filterStr)) {
                        continue;
                    } else {
                        // 找到包含该引用的函数声明
                        mockMethodTwoLayerRef = PsiTreeUtil.getParentOfType(element, GoFunctionDeclaration.class);
                        // 如果向上找的为函数，则直接给出context
                        if (mockMethodTwoLayerRef != null) {
                            // Only plain functions count; a reference inside another method finds
                            // no enclosing function and leaves context unchanged.
                            context = mockMethodTwoLayerRef.getText();
                        }
                        // 如果取到的实现的引用信息不为空，则直接返回该值
                        if (StringUtils.isNotBlank(context)) {
                            // The first reference whose enclosing function has non-blank text
                            // decides the result.
                            return context;
                        }
                    }
                }
                // Reached when no reference lies inside a plain function; context is then still
                // empty.
                return context;
            } catch (Exception e) {
                LOG.warn("when get mock implementation reference " + mockMethodTargetRef.getName()
                        + " usages context, something error happens: " + e.getMessage(), e);
            }
            // After an exception the empty context is returned, the same as finding nothing.
            return context;
        } else {
            // 如果函数的引用没有找到，则返回 null
            LOG.warn("the mock implementation reference " + mockMethodTargetRef.getName() + " usages gets failed");
            // No references gives null, which callers testing with isNotBlank treat like the empty
            // string.
            return null;
        }
    }

    /**
     * flag controls whether structs found here also pull in the declarations their fields refer
     * to.
     */
    private List<GoStruct> parseStructOfElement(PsiElement psiElement, boolean flag) {
        List<GoStruct> goStructs = new ArrayList<>();

        // Null is allowed, e.g. a missing result list or body, and yields an empty list.
        if (psiElement == null) {
            return goStructs;
        }

        // Each type reference is resolved to its declaration; duplicates are kept and removed
        // later in parseStructs.
        List<PsiElement> elementLists = getTypeReferences(psiElement);
        for (PsiElement element : elementLists) {
            // Each resolved declaration contributes at most one struct entry plus, with flag set,
            // its field types.
            goStructs.addAll(parseStructInElement(element, flag));
        }

        return goStructs;
    }

    /**
     * element is the resolved target of a type reference, typically a type spec.
     */
    private List<GoStruct> parseStructInElement(PsiElement element, boolean flag) {
        List<GoStruct> goStructs = new ArrayList<>();

        List<PsiElement> goStructTypes = getStructs(element);
        // Accepts the element only if some non-empty struct type lies anywhere beneath it.
        if (!goStructTypes.isEmpty() && element.getChildren().length > 0) {
            GoStruct goStruct = new GoStruct();
            goStruct.setPackageName(parsePackage(element.getContainingFile()));
            // The canonical path is what parseStructs checks against the Go root path.
            goStruct.setFilePath(element.getContainingFile().getVirtualFile().getCanonicalPath());
            // Stores the parent's text, so the entry covers the enclosing declaration rather than
            // only the spec.
            goStruct.setText(element.getParent().getText());
            goStructs.add(goStruct);
            // 需要时继续获取结构体字段中引用的结构体
            if (flag) {
                // Field expansion is one level deep; fields of those field types are not followed.
                obtainStructureByFieldReference(goStructs, element);
            }
        }
        return goStructs;
    }

    private void obtainStructureByFieldReference(List<GoStruct> goStructs, PsiElement element) {
        // Only type specs are expanded; other resolved elements add nothing more.
        if (element instanceof GoTypeSpec) {
            GoTypeSpec typeSpec = (GoTypeSpec) element;
            GoType type = typeSpec.getSpecType().getType();
            // Skips specs whose underlying type is not a struct, e.g. a slice type of struct
            // elements.
            if (type instanceof GoStructType) {
                GoStructType structType = (GoStructType) type;
                LOG.info("Getting nested structure inside the structure.");
                List<GoFieldDeclaration> fields = structType.getFieldDeclarationList();
                for (GoFieldDeclaration filed : fields) {
                    // Field types are unwrapped and resolved by getConstructInner before being
                    // recorded.
                    PsiElement elementInner = getConstructInner(filed);

                    // The resolved declaration is recorded without checking that it is a struct,
                    // so a field of a named integer type adds that type's declaration too.
                    if (elementInner != null) {
                        GoStruct goStruct = new GoStruct();
                        goStruct.setPackageName(parsePackage(elementInner.getContainingFile()));
                        goStruct.setFilePath(elementInner.getContainingFile().getVirtualFile().getCanonicalPath());
                        goStruct.setText(elementInner.getParent().getText());
                        goStructs.add(goStruct);
                    }
                }
            }
        }
    }

    /**
     * Unwraps in one fixed pass: map value, then array or slice element, then pointer target.
     * map[string][]*User ends at User, while []map[string]*User stops at the map type, since the
     * map check runs before the slice check.
     */
    private PsiElement getConstructInner(GoFieldDeclaration filed) {
        GoType fieldType = filed.getType();

        // 如果是map类型，则获取它的值类型
        if (fieldType instanceof GoMapType) {
            GoMapType mapType = (GoMapType) fieldType;
            fieldType = mapType.getValueType();
        }

        // 如果是数组/切片类型，则获取它的元素类型
        if (fieldType instanceof GoArrayOrSliceType) {
            GoArrayOrSliceType arrayType = (GoArrayOrSliceType) fieldType;
            fieldType = arrayType.getType();
        }

        // 如果是指针类型，则获取它指向的类型
        if (fieldType instanceof GoPointerType) {
            GoPointerType pointerType = (GoPointerType) fieldType;
            fieldType = pointerType.getType();
        }

        // Null when the field, map value, element or pointer target has no type node.
        if (fieldType == null) {
            return null;
        }

        // 如果是命名类型（例如，从另一个包引入的类型），解析到原始类型声明
        return fieldType.contextlessResolve();
    }

    /**
     * Non-Go files yield an empty package name instead of failing.
     */
    private String parsePackage(PsiFile psiFile) {
        if (psiFile instanceof GoFile) {
            GoFile goFile = (GoFile) psiFile;
            return goFile.getPackageName();
        }
        return "";
    }

    private List<PsiElement> getTypeReferences(PsiElement element) {
        List<PsiElement> references = new ArrayList<>();

        if (element == null) {
            return references;
        }
        // 获取该方法体块中的所有类型引用表达式
        Collection<GoTypeReferenceExpression> typeReferenceExpressions = PsiTreeUtil.findChildrenOfType(element, GoTypeReferenceExpression.class);
        // Walks every type reference under the element, including those in nested blocks.
        for (GoTypeReferenceExpression typeReferenceExpression : typeReferenceExpressions) {
            // 解析该类型引用表达式以获得它指向的类型
            PsiElement reference = typeReferenceExpression.resolve();
            // References that cannot be resolved are skipped rather than aborting the scan.
            if (reference == null) {
                continue;
            }
            // Kept once per occurrence, so a type named twice is resolved and returned twice.
            references.add(reference);
        }
        return references;
    }

    /**
     * Collects every struct type under the element, including anonymous ones nested in fields.
     */
    private List<PsiElement> getStructs(PsiElement element) {
        List<PsiElement> structs = new ArrayList<>();

        // 查找元素中的所有结构体类型
        Collection<GoStructType> goStructTypes = PsiTreeUtil.findChildrenOfType(element, GoStructType.class);
        for (GoStructType goStructType : goStructTypes) {
            // 忽略 struct{}
            if (goStructType.getChildren().length == 0) {
                continue;
            }
            structs.add(goStructType);
        }
        return structs;
    }
}
