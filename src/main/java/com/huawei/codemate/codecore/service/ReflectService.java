/*
 * Reaches optional ArkTS helpers by class name at runtime, so this code runs whether or not they
 * are on the classpath. Each public method loads its own class and Method on first use and caches
 * them in fields. The extractor class field is shared by isArkTSFile and addArkTSXlExtractor. The
 * language check, cross-file call and filter call pass the Class object as the receiver, while the
 * code search handler and the extractor are created as instances. Failures are logged and give
 * Optional.empty(); for the registration method, they leave the map unchanged.
 */
package com.huawei.codemate.codecore.service;

import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlExtractor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectService {
    private static final Logger log = LoggerFactory.getLogger(ReflectService.class);

    /**
     * These fields stay null until their lookup succeeds and are never reset. Because the service
     * is application-level, they are shared by every project.
     */
    Class<?> arkTSXlExtractorClazz;
    Object arkTSXlExtractorInstance;
    Method isArkTSFileMethod;
    Class<?> arkTSLocalCodeSearchHandlerClazz;
    Method doSearchMethod;
    Object arkTSLocalCodeSearchHandlerInstance;
    Class<?> arkTSLanSupportClazz;
    Method extractMethod;
    Class<?> arkTSRequestFilterClazz;
    Method arkTsFilterPauseMethod;
    Class<?> arkTsCacheClass;

    public static ReflectService getInstance() {
        return ApplicationManager.getApplication().getService(ReflectService.class);
    }

    public Optional<XlContextFileCache> getArkTsCacheInstance() {
        try {
            if (arkTsCacheClass == null) {
                arkTsCacheClass = Class.forName("com.huawei.code.spirit.xl.ArkTsXlContextFileCache");
            }

            // The class is cached, but each call creates a new cache object through the
            // no-argument constructor.
            Object instance = arkTsCacheClass.getDeclaredConstructor().newInstance();
            return Optional.of((XlContextFileCache) instance);
        } catch (Exception e) {
            log.warn("[ArkTspReflectService] Failed to invoke cppFilterPause. " + "e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Check if it's ArkTS File.
     *
     * @param languageKey language key
     * @return result
     */
    public Optional<Boolean> isArkTSFile(String languageKey) {
        try {
            if (arkTSXlExtractorClazz == null) {
                arkTSXlExtractorClazz = Class.forName("com.huawei.code.spirit.xl.ArkTSXlExtractor");
            }
            if (isArkTSFileMethod == null) {
                isArkTSFileMethod = arkTSXlExtractorClazz.getMethod("isArkTSFile", String.class);
            }
            // The Class object is passed as the receiver. Method.invoke ignores the receiver for a
            // static method, so this call works only if isArkTSFile is static.
            return Optional.of((Boolean) isArkTSFileMethod.invoke(arkTSXlExtractorClazz, languageKey));
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException
                | ClassNotFoundException e) {
            log.error("Failed to get ArkTSXlExtractor, e={}", e.getMessage());
        } catch (NoClassDefFoundError e) {
            log.error("No ArkTs dependency available, e={}", e.getMessage());
        } catch (Throwable e) {
            log.error("Unexpected error while getting ArkTSXlExtractor, e={}", e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Get ArkTS Local Code Search Handler.
     *
     * @param project Current project
     * @param editor Current editor
     * @param offset Offset of file cursor
     * @param languageKey language key
     * @return result
     */
    public Optional<String> arkTSLocalCodeSearch(Project project, Editor editor, int offset, String languageKey) {
        Optional<Boolean> isArkTSFile = isArkTSFile(languageKey);
        // An empty result, meaning the check itself failed, and a false result both end here with
        // an empty result. Callers cannot tell the two cases apart.
        if (isArkTSFile.isEmpty() || !isArkTSFile.get()) {
            return Optional.empty();
        }
        try {
            if (arkTSLocalCodeSearchHandlerClazz == null) {
                arkTSLocalCodeSearchHandlerClazz = Class.forName(
                        "com.huawei.code.spirit.localcodesearch.handler.ArkTSLocalCodeSearchHandler");
            }
            // The handler is created once and reused for all later searches.
            if (arkTSLocalCodeSearchHandlerInstance == null) {
                arkTSLocalCodeSearchHandlerInstance = arkTSLocalCodeSearchHandlerClazz.getDeclaredConstructor()
                        .newInstance();
            }
            if (doSearchMethod == null) {
                doSearchMethod = arkTSLocalCodeSearchHandlerClazz.getMethod("doSearch", Project.class, Editor.class,
                        int.class);
            }
            return Optional.of((String) doSearchMethod.invoke(arkTSLocalCodeSearchHandlerInstance, project, editor,
                    offset));
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException
                | ClassNotFoundException e) {
            log.error("Failed to get ArkTSLocalCodeSearchHandler, e={}", e.getMessage());
        } catch (NoClassDefFoundError e) {
            log.error("No ArkTs dependency available, e={}", e.getMessage());
        } catch (Throwable e) {
            log.error("Unexpected error while getting ArkTSLocalCodeSearchHandler, e={}", e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Get cross file content.
     *
     * @param file Current file
     * @param offset Offset of file cursor
     * @return result
     */
    public Optional<String> getArkTSCrossFileContent(PsiFile file, int offset) {
        try {
            if (arkTSLanSupportClazz == null) {
                arkTSLanSupportClazz = Class.forName("com.huawei.code.spirit.xl.ArkTSLanSupport");
            }
            if (extractMethod == null) {
                // The reflected target is ArkTSLanSupport's extractRemoteCodeSearchQuery(PsiFile,
                // int), and its string result is what this method returns.
                extractMethod = arkTSLanSupportClazz.getMethod("extractRemoteCodeSearchQuery", PsiFile.class,
                        int.class);
            }
            // Runs inside a read action with the Class as the receiver, so the target method must
            // be static.
            return Optional.of(ReadAction.compute(() -> (String) extractMethod.invoke(arkTSLanSupportClazz, file,
                    offset)));
        } catch (ReflectiveOperationException e) {
            log.error("Failed to get ArkTSLanSupport, e={}", e.getMessage());
        } catch (NoClassDefFoundError e) {
            log.error("No ArkTs dependency available, e={}", e.getMessage());
        } catch (Throwable e) {
            log.error("Unexpected error while getting ArkTSLanSupport, e={}", e.getMessage());
        }
        return Optional.empty();
    }

    public void addArkTSXlExtractor(Map<String, Map<String, XlExtractor>> extractorMapping) {
        try {
            // Shares arkTSXlExtractorClazz with isArkTSFile, so whichever method runs first loads
            // the class for both.
            if (arkTSXlExtractorClazz == null) {
                arkTSXlExtractorClazz = Class.forName("com.huawei.code.spirit.xl.ArkTSXlExtractor");
            }
            if (arkTSXlExtractorInstance == null) {
                arkTSXlExtractorInstance = arkTSXlExtractorClazz.getDeclaredConstructor().newInstance();
            }
            // The map entries are added only after the instance exists, so any failure above
            // leaves extractorMapping unchanged. The same map object goes under "arkts",
            // "typescript" and "javascript", overwriting earlier entries for those keys.
            Map<String, XlExtractor> arkTSExtractorMapping = new HashMap<>();
            arkTSExtractorMapping.put("general_gen", (XlExtractor) arkTSXlExtractorInstance);
            extractorMapping.put("arkts", arkTSExtractorMapping);
            extractorMapping.put("typescript", arkTSExtractorMapping);
            extractorMapping.put("javascript", arkTSExtractorMapping);
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException
                | ClassNotFoundException e) {
            log.error("Failed to get ArkTSXlExtractor, e={}", e.getMessage());
        } catch (NoClassDefFoundError e) {
            log.error("No ArkTs dependency available, e={}", e.getMessage());
        } catch (Throwable e) {
            log.error("Unexpected error while getting ArkTSXlExtractor, e={}", e.getMessage());
        }
    }

    public Optional<Boolean> arkTSFilterPause(Editor editor, String prefix, String suffix, PsiFile file) {
        try {
            if (arkTSRequestFilterClazz == null) {
                arkTSRequestFilterClazz = Class.forName("com.huawei.code.spirit.requestfilter.ArkTSRequestFilter");
            }
            if (arkTsFilterPauseMethod == null) {
                // Cached after the first successful lookup. No instance of the filter class is
                // ever created, which is why InstantiationException is not among the caught types.
                arkTsFilterPauseMethod = arkTSRequestFilterClazz.getMethod("arkTsFilterPause", Editor.class,
                        String.class, String.class, PsiFile.class);
            }
            // Invoked with the Class as the receiver, so arkTsFilterPause must be static for this
            // call to work.
            return Optional.of((Boolean) arkTsFilterPauseMethod.invoke(arkTSRequestFilterClazz, editor, prefix, suffix,
                    file));
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException
                | ClassNotFoundException e) {
            log.error("Failed to get ArkTSRequestFilter, e={}", e.getMessage());
        } catch (NoClassDefFoundError e) {
            log.error("No ArkTs dependency available, e={}", e.getMessage());
        } catch (Throwable e) {
            log.error("Unexpected error while getting ArkTSRequestFilter, e={}", e.getMessage());
        }
        return Optional.empty();
    }
}
