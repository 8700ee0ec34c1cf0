/*
 * Reaches optional C and C++ completion helpers that are loaded by class name at runtime, so this
 * code runs whether or not those classes are on the classpath. One lazy init step loads the
 * extractor class, creates a single extractor instance and loads the cache class, caching each in
 * a field. A second init step does the same for the request filter class. Each public method runs
 * the matching init, looks up a Method, invokes it inside a read action and wraps the result in an
 * Optional. Reflective failures are logged and become Optional.empty().
 */
package com.huawei.codemate.codecore.service;

import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlExtractor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OhCppReflectService {
    private static final Logger log = LoggerFactory.getLogger(OhCppReflectService.class);
    private static final String OHCPP_XL_EXTRACTOR_CLASS_NAME = "com.huawei.code.spirit.xl.OhCppXlExtractor";
    private static final String OHCPP_XL_CACHE_CLASS_NAME = "com.huawei.code.spirit.xl.OhCppXlContextFileCache";
    private static final String OHCPP_POOR_REQUEST_CLASS_NAME = "com.huawei.code.spirit.requestfilter.OhCppRequestFilter";
    /**
     * These fields stay null until their lookup succeeds and are never reset. A failed lookup is
     * retried on the next call, and a successful one is reused for the life of the service.
     */
    Class<?> ohcppCacheClazz;
    Class<?> ohcppXlExtractorClazz;
    Object ohcppXlExtractorInstance;
    Class<?> ohcppPoorRequestClazz;
    Object ohcppPoorRequestInstance;
    Method extractXlMethod;
    Method extractRemoteCodeSearchQueryMethod;
    Method extractFimSurroundingTextMethod;

    /**
     * Returns the application-level service, so the cached classes, instances and methods are
     * shared by every project.
     */
    public static OhCppReflectService getInstance() {
        return ApplicationManager.getApplication().getService(OhCppReflectService.class);
    }

    /**
     * Get OhCpp Cross File Extraction.
     *
     * @param project Current project
     * @param file Current file
     * @param offset Offset of file cursor
     * @param maxXlContextLength Max length of cross file context
     * @param fileCache Cache
     * @return result
     */
    public Optional<String> getOhCppCrossFileContent(Project project, PsiFile file, int offset, int maxXlContextLength,
            XlContextFileCache fileCache) {
        try {
            // Lookup failures are only logged inside the init call, so the class field can still
            // be null here; an empty result is returned in that case.
            initOhCppXlExtractorClazzAndInstance();
            if (ohcppXlExtractorClazz == null || ohcppXlExtractorInstance == null) {
                return Optional.empty();
            }
            // The cached Method must match getContextInProject's parameter list exactly: Project,
            // PsiFile, int, List, int, XlContextFileCache. A mismatch throws
            // NoSuchMethodException, which is logged and gives an empty result.
            if (extractXlMethod == null) {
                extractXlMethod = ohcppXlExtractorClazz.getMethod("getContextInProject", Project.class, PsiFile.class,
                        int.class, List.class, int.class, XlContextFileCache.class);
            }
            // A new empty list is passed for the List parameter on each call, so nothing is
            // carried from one call to the next through that argument.
            return Optional.of(
                    ReadAction.compute(() -> (String) extractXlMethod.invoke(ohcppXlExtractorInstance, project, file,
                            offset, new ArrayList<String>(), maxXlContextLength, fileCache)));
        } catch (ReflectiveOperationException e) {
            log.warn("[OhCppReflectService] Failed to get OhCppCrossFileExtraction. " + "e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Get Remote CodeSearch Query.
     *
     * @param file Current file
     * @param offset Offset of file cursor
     * @return result
     */
    public Optional<String> getRemoteCodeSearchQuery(PsiFile file, int offset) {
        try {
            // Uses the same init-then-check sequence as above. If the extractor class or instance
            // could not be created, the method returns empty without trying a method lookup.
            initOhCppXlExtractorClazzAndInstance();
            if (ohcppXlExtractorClazz == null || ohcppXlExtractorInstance == null) {
                return Optional.empty();
            }
            if (extractRemoteCodeSearchQueryMethod == null) {
                extractRemoteCodeSearchQueryMethod = ohcppXlExtractorClazz.getMethod("extractRemoteCodeSearchQuery",
                        PsiFile.class, int.class);
            }
            // Only the file and offset are passed, and the one shared extractor instance serves
            // every file.
            return Optional.of(
                    ReadAction.compute(() -> (String) extractRemoteCodeSearchQueryMethod.invoke(ohcppXlExtractorInstance,
                            file, offset)));
        } catch (ReflectiveOperationException e) {
            log.warn("[OhCppReflectService] Failed to get remote code search query. " + "e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * get FimSurroundingText.
     *
     * @param file Current file
     * @param offset Offset of file cursor
     * @return result
     */
    public Optional<Pair<String, String>> getFimSurroundingText(PsiFile file, int offset) {
        try {
            initOhCppXlExtractorClazzAndInstance();
            if (ohcppXlExtractorClazz == null || ohcppXlExtractorInstance == null) {
                return Optional.empty();
            }
            if (extractFimSurroundingTextMethod == null) {
                extractFimSurroundingTextMethod = ohcppXlExtractorClazz.getMethod("extractFimSurroundingText",
                        PsiFile.class, int.class);
            }
            return Optional.of(ReadAction.compute(
                    () -> (Pair<String, String>) extractFimSurroundingTextMethod.invoke(ohcppXlExtractorInstance, file,
                            offset)));
        } catch (ReflectiveOperationException e) {
            log.warn("[OhCppReflectService] Failed to get fim surround text. " + "e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * do cppFilterPause.
     *
     * @param prefix Prefix of codeCompletion
     * @param suffix Suffix of codeCompletion
     * @param file file
     * @return result
     */
    public Optional<Boolean> cppFilterPause(String prefix, String suffix, PsiFile file) {
        try {
            // The request filter class is loaded and instantiated separately from the extractor.
            // This call can therefore succeed when the extractor lookup fails, and fail when it
            // succeeds.
            initOhCppPoorRequestCLazzAndInstance();
            if (ohcppPoorRequestClazz == null || ohcppPoorRequestInstance == null) {
                return Optional.empty();
            }
            // Unlike the extractor calls, this Method is looked up again on every call rather than
            // cached in a field.
            Method cppFilterPauseMethod = ohcppPoorRequestClazz.getMethod("cppFilterPause", String.class, String.class,
                    PsiFile.class);
            return Optional.of(ReadAction.compute(
                    () -> (Boolean) cppFilterPauseMethod.invoke(ohcppPoorRequestInstance, prefix, suffix, file)));
        } catch (ReflectiveOperationException e) {
            log.warn("[OhCppReflectService] Failed to invoke cppFilterPause. " + "e={}", e.getMessage());
            return Optional.empty();
        }
    }

    public Optional<XlContextFileCache> getOhCppCacheInstance() {
        try {
            // The cache class is loaded only by the extractor init, and only after the extractor
            // instance has been created. A failure before that point leaves ohcppCacheClazz null,
            // and this method returns empty.
            initOhCppXlExtractorClazzAndInstance();
            if (ohcppCacheClazz == null) {
                return Optional.empty();
            }
            // Each call builds a new cache through the no-argument constructor, so callers that
            // need to share cached data must keep and reuse the returned object.
            Object instance = ohcppCacheClazz.getDeclaredConstructor().newInstance();
            return Optional.of((XlContextFileCache) instance);
        } catch (ReflectiveOperationException e) {
            log.warn("[OhCppReflectService] Failed to invoke cppFilterPause. " + "e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Registers one extractor instance under the "general_gen" key for both "c" and "cpp",
     * overwriting any earlier entries for those keys. If init fails, nothing is registered and
     * earlier entries are kept.
     */
    public void addOhCppXlExtractor(Map<String, Map<String, XlExtractor>> extractorMapping) {
        initOhCppXlExtractorClazzAndInstance();
        if (ohcppXlExtractorInstance == null) {
            return;
        }
        // The same map object is stored under both "c" and "cpp", so a later change made through
        // one key is seen through the other.
        Map<String, XlExtractor> ohCppExtractorMapping = new HashMap<String, XlExtractor>();
        ohCppExtractorMapping.put("general_gen", (XlExtractor) ohcppXlExtractorInstance);
        extractorMapping.put("c", ohCppExtractorMapping);
        extractorMapping.put("cpp", ohCppExtractorMapping);
    }

    private void initOhCppXlExtractorClazzAndInstance() {
        // Steps run in this order and stop at the first exception: class, then instance, then
        // cache class. Fields already set stay set, and every Throwable is caught, so nothing
        // reaches the caller.
        try {
            if (ohcppXlExtractorClazz == null) {
                ohcppXlExtractorClazz = Class.forName(OHCPP_XL_EXTRACTOR_CLASS_NAME);
            }
            if (ohcppXlExtractorInstance == null) {
                ohcppXlExtractorInstance = ohcppXlExtractorClazz.getDeclaredConstructor().newInstance();
            }
            if (ohcppCacheClazz == null) {
                ohcppCacheClazz = Class.forName(OHCPP_XL_CACHE_CLASS_NAME);
            }
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException
                | ClassNotFoundException e) {
            log.warn("[OhCppReflectService] Failed to get OhCppXlExtractor and its instance, " + "e={}",
                    e.getMessage());
        } catch (NoClassDefFoundError e) {
            log.error("No OhCpp dependency available, e={}", e.getMessage());
        } catch (Throwable e) {
            log.error("Unexpected error while getting OhCppXlExtractor, e={}", e.getMessage());
        }
    }

    private void initOhCppPoorRequestCLazzAndInstance() {
        // Follows the extractor init pattern: null fields are looked up again on each call, and
        // fields already set are kept.
        try {
            if (ohcppPoorRequestClazz == null) {
                ohcppPoorRequestClazz = Class.forName(OHCPP_POOR_REQUEST_CLASS_NAME);
            }
            if (ohcppPoorRequestInstance == null) {
                ohcppPoorRequestInstance = ohcppPoorRequestClazz.getDeclaredConstructor().newInstance();
            }
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException
                | ClassNotFoundException e) {
            log.warn("[OhCppReflectService] Failed to get OhCppPoorRequest and its instance, " + "e={}",
                    e.getMessage());
        } catch (NoClassDefFoundError e) {
            log.error("No OhCpp dependency available, e={}", e.getMessage());
        } catch (Throwable e) {
            log.error("Unexpected error while getting OhCppPoorRequest, e={}", e.getMessage());
        }
    }
}
