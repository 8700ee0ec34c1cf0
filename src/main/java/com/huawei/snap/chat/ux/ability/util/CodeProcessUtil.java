/*
 * Pulls code out of a language-model answer and prepares it for insertion into a project, and
 * offers related PSI and import helpers. getCodeText scans the fenced blocks and parses each one
 * with the extended TypeScript language. When needed it wraps bare members in a struct, then asks
 * getCodeByIdentityName to locate the named page, class, function, property or in-function
 * statement; the first block that yields a match replaces the prompt text. The finders share
 * getCodeByType, a breadth-first search whose name test is isFind. getImportClassSet turns class
 * names into import lines from the page map or a bundled JSON resource, and formatFiles reformats,
 * optimizes imports and rearranges files that were written to disk.
 */
package com.huawei.snap.chat.ux.ability.util;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptComponentStatement;
import com.huawei.ace.language.psi.JavaScriptEtsClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.ace.language.psi.JavaScriptFieldDefinition;
import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.JavaScriptLabelledStatement;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.JavaScriptPrimaryExpression;
import com.huawei.ace.language.psi.JavaScriptPropertyDefinition;
import com.huawei.ace.language.psi.JavaScriptStructDeclaration;
import com.huawei.ace.language.psi.lang.ExtendTypeScriptLanguage;
import com.huawei.ace.psi.JavaScriptFile;
import com.huawei.snap.chat.ux.ability.model.FileType;
import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.huawei.snap.chat.ux.enums.CreatePromptType;
import com.intellij.codeInsight.actions.AbstractLayoutCodeProcessor;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.codeInsight.actions.RearrangeCodeProcessor;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code process util
 */
public class CodeProcessUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CodeProcessUtil.class);


    /**
     * Language used to parse each extracted code block into a temporary PSI file.
     */
    private static final Language TYPE_SCRIPT = ExtendTypeScriptLanguage.INSTANCE;
    /**
     * Non-greedy with DOTALL, so each fenced block is matched on its own even across lines, with
     * its fences included.
     */
    private static final Pattern PATTERN = Pattern.compile("```.*?```", Pattern.DOTALL);
    /**
     * Matches a tag-like line such as '<tag>\n'; getCodeText skips any block that contains one.
     */
    private static final Pattern PATTERN_OTHER = Pattern.compile("<.*?>\n", Pattern.DOTALL);
    private static final String COMPONENT_PACKAGE_CONFIG_FILE = "componentUx/componentPackageConfig.json";
    private static final String IMPORT_CODE_TEMPLATE = "import {%s} from '%s';";
    /**
     * Relative import path built as '../<last path segment>/<name>'.
     */
    private static final String IMPORT_PACKAGE_CODE_TEMPLATE = "../%s/%s";
    /**
     * Prompt types whose answer is wrapped in a struct when the block has no struct or class of
     * its own.
     */
    private static final List<CreatePromptType> STRUCT_CLASS_MEMBERS =
        List.of(CreatePromptType.CLASS, CreatePromptType.PAGE, CreatePromptType.PROPERTY, CreatePromptType.FUNCTION);
    /**
     * Prompt types whose extracted text gets an export keyword through addExport.
     */
    private static final List<CreatePromptType> PAGE_TYPES = List.of(CreatePromptType.CLASS, CreatePromptType.PAGE);

    /**
     * Get function call context
     *
     * @param codeContext codeContext
     * @return PsiElement
     */
    public static PsiElement getPrimaryCall(PsiElement codeContext) {
        return getPsiElementByClass(codeContext, JavaScriptPrimaryExpression.class);
    }

    /**
     * Get function code block context
     *
     * @param codeContext codeContext
     * @return PsiElement
     */
    public static PsiElement getBlockContext(PsiElement codeContext) {
        return getPsiElementByClass(codeContext, JavaScriptBlockStatement.class);
    }

    /**
     * Returns the first direct child of type cls; failing that, recurses through each child
     * looking for cls and returns the first deeper match in child order.
     */
    private static PsiElement getPsiElementByClass(PsiElement codeContext, Class<?> cls) {
        if (codeContext == null) {
            return null;
        }
        // A direct child wins over any deeper match, so the result is not always the first match
        // in document order; every child subtree is searched in full before the first hit is
        // taken.
        PsiElement insertPoint =
            Arrays.stream(codeContext.getChildren()).filter(cls::isInstance).findFirst().orElse(null);
        if (insertPoint == null) {
            List<PsiElement> list =
                Arrays.stream(codeContext.getChildren()).map(child -> getPsiElementByClass(child, cls)).filter(Objects::nonNull)
                    .toList();
            if (!list.isEmpty()) {
                return list.get(0);
            }
        }
        return insertPoint;
    }

    /**
     * get the corresponding page, function, property, etc. by their names.
     *
     * @param codeText code context
     * @param funName target name
     * @param promptType type
     * @return code
     */
    public static PsiElement getCodeByIdentityName(PsiElement codeText, String funName, CreatePromptType promptType) {
        PsiElement elementBuild;
        // PAGE and CLASS share one finder; any other type, including null, yields null.
        if (promptType == CreatePromptType.PAGE || promptType == CreatePromptType.CLASS) {
            elementBuild = getPage(codeText, funName);
        } else if (promptType == CreatePromptType.FUNCTION) {
            elementBuild = getFunc(codeText, funName);
        } else if (promptType == CreatePromptType.PROPERTY) {
            elementBuild = getProp(codeText, funName);
        } else if (promptType == CreatePromptType.IN_FUNCTION) {
            elementBuild = getInFunc(codeText, funName);
        } else {
            elementBuild = null;
        }

        if (elementBuild == null) {
            return null;
        }
        // remove import Declaration
        Arrays.stream(elementBuild.getChildren())
            .filter(v -> v instanceof JavaScriptImportDeclaration)
            .forEach(v -> elementBuild.deleteChildRange(v, v));
        // The returned node was edited in place, so the imports are also gone from the tree that
        // codeText belongs to.
        return elementBuild;
    }

    /**
     * Tries function declarations, then method definitions, then component statements; the first
     * type with any match wins even if a later type has a shallower one.
     */
    private static PsiElement getFunc(PsiElement codeText, String funName) {
        Class<?>[] funcClasses = new Class<?>[]{JavaScriptFunctionDeclaration.class, JavaScriptMethodDefinition.class,
            JavaScriptComponentStatement.class};
        PsiElement func = null;
        for (Class<?> funcClass : funcClasses) {
            func = getCodeByType(codeText, funName, funcClass);
            if (func != null) {
                break;
            }
        }
        // Climbs until the parent is a struct or class declaration, so the result is the whole
        // member as it sits in its container; with no such ancestor it climbs to the topmost
        // element, whose parent is null.
        while (func != null && func.getParent() != null && !(func.getParent() instanceof JavaScriptStructDeclaration)
            && !(func.getParent() instanceof JavaScriptClassDeclaration)) {
            func = func.getParent();
        }
        return func;
    }

    /**
     * Same search-then-climb pattern as getFunc, for labelled statements, property definitions and
     * field definitions.
     */
    private static PsiElement getProp(PsiElement codeText, String funName) {
        Class<?>[] propClasses = new Class<?>[]{JavaScriptLabelledStatement.class, JavaScriptPropertyDefinition.class,
            JavaScriptFieldDefinition.class};
        PsiElement prop = null;
        for (Class<?> propClass : propClasses) {
            prop = getCodeByType(codeText, funName, propClass);
            if (prop != null) {
                break;
            }
        }
        while (prop != null && prop.getParent() != null && !(prop.getParent() instanceof JavaScriptStructDeclaration)
            && !(prop.getParent() instanceof JavaScriptClassDeclaration)) {
            prop = prop.getParent();
        }
        return prop;
    }

    /**
     * Looks for a struct, class or ETS class declaration, in that order; the name '*' takes the
     * first one found.
     */
    private static PsiElement getPage(PsiElement codeText, String funName) {
        Class<?>[] pageClasses = new Class<?>[]{JavaScriptStructDeclaration.class, JavaScriptClassDeclaration.class,
            JavaScriptEtsClassDeclaration.class};
        PsiElement page = null;
        for (Class<?> pageClass : pageClasses) {
            page = getCodeByType(codeText, funName, pageClass);
            if (page != null) {
                break;
            }
        }
        // Steps up to an enclosing export declaration so the returned text keeps its export
        // keyword.
        if (page != null && page.getParent() instanceof JavaScriptExportDeclaration) {
            page = page.getParent();
        }
        return page;
    }

    private static PsiElement getInFunc(PsiElement codeText, String funName) {
        Class<?>[] inFuncClasses = new Class<?>[]{JavaScriptComponentStatement.class, JavaScriptIdentifierName.class};
        PsiElement inFunc = null;
        for (Class<?> inFuncClass : inFuncClasses) {
            inFunc = getCodeByType(codeText, funName, inFuncClass);
            if (inFunc != null) {
                break;
            }
        }
        // Climbs to the statement that sits directly in a block or directly in the file, so a name
        // found deep inside an expression returns the whole statement that holds it.
        while (inFunc != null && inFunc.getParent() != null && !(inFunc.getParent() instanceof JavaScriptBlockStatement)
            && !(inFunc.getParent() instanceof JavaScriptFile)) {
            inFunc = inFunc.getParent();
        }
        return inFunc;
    }

    /**
     * '*' matches anything. Otherwise the name must equal the full text of the first child or of
     * one of its later siblings, so a name that only appears inside a longer token does not match;
     * a null first child gives false.
     */
    private static boolean isFind(PsiElement codeText, String funcName) {
        if ("*".equals(funcName)) {
            return true;
        }
        PsiElement tempCode = codeText;
        while (tempCode != null) {
            if (tempCode.getText().equals(funcName)) {
                return true;
            }
            tempCode = tempCode.getNextSibling();
        }
        return false;
    }

    /**
     * Breadth-first: pop takes from the head and children are added at the tail. The shallowest
     * match is returned, with earlier siblings first at equal depth, and codeText itself is tested
     * first. Returns null when nothing matches.
     */
    private static PsiElement getCodeByType(PsiElement codeText, String funcName, Class<?> classType) {
        LinkedList<PsiElement> psiElements = new LinkedList<>();
        psiElements.add(codeText);
        PsiElement popPsiElement;
        while (!psiElements.isEmpty()) {
            popPsiElement = psiElements.pop();
            if (classType.isInstance(popPsiElement) && isFind(popPsiElement.getFirstChild(), funcName)) {
                return popPsiElement;
            }
            psiElements.addAll(List.of(popPsiElement.getChildren()));
        }
        return null;
    }

    /**
     * Judgement prompt is null or not.
     *
     * @param createPromptResult createPromptResult
     * @return boolean
     */
    public static boolean isCreatePromptEmpty(CreatePromptResult createPromptResult) {
        // True for a null result, or when either the prompt text or the insert key is null, empty
        // or whitespace only.
        return createPromptResult == null || StringUtils.isBlank(createPromptResult.getPromptText())
            || StringUtils.isBlank(createPromptResult.getInsertKey());
    }

    /**
     * Format files.
     *
     * @param filePathList filePathList
     * @param project project
     */
    public static void formatFiles(List<Path> filePathList, Project project) {
        // reformat files
        RefreshQueue.getInstance().refresh(false, true, null, ManagingFS.getInstance().getLocalRoots());
        // The refresh above is synchronous and recursive over all local roots, so files just
        // written to disk are present in the virtual file system; committing then brings the PSI
        // in line with the documents.
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        PsiManager psiManager = PsiManager.getInstance(project);
        // Paths that have no virtual file, and virtual files that have no PSI file, are dropped
        // without notice.
        PsiFile[] psiFiles = filePathList.stream()
            .map(path -> LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path))
            .filter(Objects::nonNull)
            .map(psiManager::findFile)
            .filter(Objects::nonNull)
            .toList()
            .toArray(PsiFile.EMPTY_ARRAY);
        // Each processor wraps the previous one, so reformatting, import optimization and
        // rearrangement run as one chain over the same files.
        AbstractLayoutCodeProcessor processor = new ReformatCodeProcessor(project, psiFiles, null, false);
        processor = new OptimizeImportsProcessor(processor);
        processor = new RearrangeCodeProcessor(processor);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The post-runnable fires when the chain finishes and releases the latch.
        processor.setPostRunnable(countDownLatch::countDown);
        processor.run();
        try {
            // Waits at most three seconds; a timeout or an interrupt is only logged and the method
            // carries on.
            if (!countDownLatch.await(3, TimeUnit.SECONDS)) {
                LOGGER.error("formatFiles failed.");
            }
        } catch (InterruptedException e) {
            LOGGER.error("Formatting failed.");
        }
        // Refreshes and commits again so the virtual file system and documents pick up the
        // formatter's changes.
        RefreshQueue.getInstance().refresh(false, true, null, ManagingFS.getInstance().getLocalRoots());
        PsiDocumentManager.getInstance(project).commitAllDocuments();
    }

    /**
     * Get the final code from the LLM answer.
     *
     * @param project project
     * @param context context
     */
    public static void getCodeText(@NotNull Project project, @NotNull CreatePromptResult context) {
        // Carriage returns are dropped first so the fence and tag patterns, which expect '\n',
        // also work on CRLF text.
        Matcher matcher = PATTERN.matcher(context.getPromptText().replaceAll("\r", ""));
        while (matcher.find()) {
            // Strips the opening fence together with an optional tag (anything starting with
            // 'ark', 'ts', 'typescript', or a bare newline), and strips the closing fence; for
            // example '```ts\nstruct A {}\n```' becomes 'struct A {}\n'.
            String code = matcher.group().replaceFirst("^```((ark.*?\n)|(ts\n)|(\n)|(typescript\n))", "")
                .replaceAll("```$", "");
            // A block that still starts with a fence had an unrecognized tag such as '```java'; it
            // is skipped, as is any block holding a tag-like line, and the next block is tried.
            if (code.startsWith("```") || PATTERN_OTHER.matcher(code).find()) {
                continue;
            }
            PsiFile temp = PsiFileFactory.getInstance(project).createFileFromText("codeSearch", TYPE_SCRIPT, code);
            // wrap bare members in a struct so they can be found
            if (STRUCT_CLASS_MEMBERS.contains(context.getPromptType()) && getPage(temp, "*") == null) {
                // Imports are removed from the temporary file first so only member text goes into
                // the struct body; the struct then gives getFunc and getProp a struct parent to
                // stop at.
                PsiFile finalTemp = temp;
                Arrays.stream(finalTemp.getChildren())
                    .filter(item -> item instanceof JavaScriptImportDeclaration)
                    .forEach(item -> finalTemp.deleteChildRange(item, item));
                temp = PsiFileFactory.getInstance(project)
                    .createFileFromText("func", TYPE_SCRIPT, String.format("struct func { %s build(){}}", finalTemp.getText()));
            }
            // Searches by obtainKey; '*' takes the first element of the requested kind.
            PsiElement element = getCodeByIdentityName(temp, context.getObtainKey(), context.getPromptType());
            if (Objects.nonNull(element)) {
                // pages and classes need the export keyword
                context.setPromptText(element.getText());
                if (PAGE_TYPES.contains(context.getPromptType())) {
                    context.setPromptText(addExport(context.getPromptText()));
                }
                // Only the first block that yields a match is used; later blocks are ignored.
                return;
            }
        }
        LOGGER.warn("There is nothing in request context, I will return an empty string.");
        // With no usable block the prompt text becomes empty, which isCreatePromptEmpty then
        // reports as empty.
        context.setPromptText("");
    }

    /**
     * Nothing changes when any export form is already present. Otherwise String.replace puts
     * export before every 'struct ' occurrence; only when there is none does it do the same for
     * 'class '. For example 'struct A {}' becomes 'export struct A {}'.
     */
    private static String addExport(String codeText) {
        if (!codeText.contains("export struct ") && !codeText.contains("export class ") && !codeText.contains("export default ")) {
            if (codeText.contains("struct ")) {
                return codeText.replace("struct ", "export struct ");
            } else if (codeText.contains("class ")) {
                return codeText.replace("class ", "export class ");
            }
        }
        return codeText;
    }

    /**
     * Import class set.
     *
     * @param targetClassNames targetClassNames
     * @param pageMap pageMap
     * @return Set
     */
    public static Set<String> getImportClassSet(Collection<String> targetClassNames, Map<String, CreatePromptResult> pageMap) {
        // Null arguments give an empty set; being a set, it also drops duplicate import lines.
        Set<String> importSet = new HashSet<>();
        if (targetClassNames == null || pageMap == null) {
            LOGGER.warn("Import list is null!");
            return importSet;
        }
        for (String importClassName : targetClassNames) {
            // Page map keys are file names, so class Home is looked up as 'Home.ets'.
            CreatePromptResult prompt = pageMap.get(String.format("%s.ets", importClassName));
            if (prompt == null) {
                LOGGER.warn("can not find {} in pageMap", importClassName + ".ets");
                // Names missing from the map are resolved from the bundled component config, which
                // may add nothing.
                getImportStrByComponentConfig(importClassName, importSet);
                continue;
            }
            // PAGE prompts import from the page folder and every other type from the model folder.
            // Only the last segment of that path is used, so a path ending in '/pages' with name
            // Home gives "import {Home} from '../pages/Home';".
            FileType fileType = prompt.getPromptType() == CreatePromptType.PAGE ? FileType.PAGE : FileType.MODEL;
            String path = fileType.getPath();
            String packagePath = String.format(Locale.ROOT, IMPORT_PACKAGE_CODE_TEMPLATE,
                path.substring(path.lastIndexOf("/") + 1), importClassName);
            importSet.add(String.format(IMPORT_CODE_TEMPLATE, importClassName, packagePath));
        }
        importSet.removeIf(StringUtils::isBlank);
        return importSet;
    }

    private static void getImportStrByComponentConfig(String componentName, Set<String> componentImportCodeSet) {
        // The resource is read and parsed again on every call.
        try (InputStream inputStream = CodeProcessUtil.class.getClassLoader().getResourceAsStream(COMPONENT_PACKAGE_CONFIG_FILE)) {
            if (inputStream == null) {
                LOGGER.error("can't find file {}", COMPONENT_PACKAGE_CONFIG_FILE);
                return;
            }
            String jsonStr = FileUtil.loadTextAndClose(inputStream);
            // The component name is used as a JSONPath key under the root; a value that is not an
            // array adds nothing.
            final Object read = JSONPath.read(jsonStr, String.format(Locale.ROOT, "$.%s", componentName));
            if (read instanceof JSONArray componentInfoList) {
                componentInfoList.forEach(componentInfoObject -> {
                    if (componentInfoObject instanceof JSONObject componentInfo) {
                        StringBuilder importCodeBuilder = new StringBuilder();
                        JSONArray componentImportList = componentInfo.getJSONArray("import");
                        // Joins the 'import' entries with commas and no spaces: import ["A","B"]
                        // with package "p" gives "import {A,B} from 'p';".
                        for (int i = 0; i < componentImportList.size() - 1; i++) {
                            importCodeBuilder.append(componentImportList.getString(i)).append(",");
                        }
                        importCodeBuilder.append(componentImportList.get(componentImportList.size() - 1));
                        componentImportCodeSet.add(
                            String.format(Locale.ROOT, IMPORT_CODE_TEMPLATE, importCodeBuilder, componentInfo.getString("package")));
                    }
                });
            }
        } catch (IOException e) {
            // A missing resource or a read failure is only logged; the caller goes on with
            // whatever the set already holds.
            LOGGER.error("Failed to get file {} ", COMPONENT_PACKAGE_CONFIG_FILE);
        }
    }

}
