/*
 * Shrinks the text before and after the caret (above and below) so that their combined estimated
 * token count fits the limit from GlobalConstants.getMaxAboveBelowTokenNum. When the caret is
 * inside a method of a Java class, refineAboveAndBelowContext ranks the class's other methods by
 * how similar they are to the caret's method, using return type, name, doc comment, annotations
 * and parameters. It replaces the bodies of the least similar methods until enough tokens are
 * saved, then splices those replacements into the two strings by PSI text range. Any excess that
 * remains, and every case without PSI context or with an exception, goes through proportional
 * token truncation, with a character-length cut as the last fallback. A separate static helper
 * returns the file text from the caret to the end of the outermost enclosing method.
 */
package com.huawei.codemate.codecore.preprocessing.intrafilecontext;

import com.huawei.code.spirit.language.JavaStringUtil;
import com.huawei.codemate.codecore.preprocessing.truncation.GeneralTruncationStrategy;
import com.huawei.localcore.common.truncation.TokenNumberEstimater;
import com.huawei.localcore.common.util.GlobalConstants;
import com.huawei.localcore.common.utils.PsiUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.javadoc.PsiDocComment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import org.apache.commons.text.similarity.EditDistance;
import org.apache.commons.text.similarity.EditDistanceFrom;
import org.apache.commons.text.similarity.LevenshteinDistance;
import org.apache.commons.text.similarity.LongestCommonSubsequence;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntraFileContextProcessor {
    private static final Logger log = LoggerFactory.getLogger(IntraFileContextProcessor.class);

    /**
     * 类型标识符权重
     */
    private static final double TYPE_IDENTIFIER_WEIGHT = 1;

    /**
     * 方法名、文档注释、注解的权重
     */
    private static final double METHOD_NAME_DOCSTR_MODIFIER_WEIGHT = 1;

    /**
     * 参数类型权重
     */
    private static final double PARAMETER_TYPE_WEIGHT = 1.0d;

    /**
     * 总权重
     */
    private static final double TOTAL_WEIGHT =
            TYPE_IDENTIFIER_WEIGHT + METHOD_NAME_DOCSTR_MODIFIER_WEIGHT + PARAMETER_TYPE_WEIGHT;

    /**
     * 注解数量大于该值时，同时折叠方法的注解和方法体。
     */
    private static final int ANNOTATION_NUM_UPPER_BOUND = 3;

    private static final int MIN_ABOVE_BELOW_LINES_OF_CONTENT = 50;

    /**
     * 除开当前输入方法，类内保留方法体的最相似方法个数。
     */
    private static final int REMAINING_METHODS = 3;
    /**
     * Character budget for above plus below, used only by cutAboveAndBelowContextByLength after
     * token-based refinement has thrown.
     */
    private static final int DEFAULT_MAX_LENGTH = 20000;

    /**
     * 细化上下文
     *
     * @param editor 当前编辑器
     * @param above 上文
     * @param below 下文
     * @return 细化后的上下文
     */
    public Pair<String, String> refineAboveAndBelowContext(Editor editor, String above, String below) {
        // Exceptions thrown anywhere in this block are logged below, and the inputs are then
        // handed to refineAboveAndBelowContextGeneral instead.
        try {
            double estimatedAboveContextToken = TokenNumberEstimater.estimateNumberOfTokensPrecisely(above);
            double estimatedBelowContextToken = TokenNumberEstimater.estimateNumberOfTokensPrecisely(below);
            log.info("[RefineAboveBelow]: estimatedTokenNum: Above-{}, Below-{}", estimatedAboveContextToken,
                    estimatedBelowContextToken);
            double estimatedTotalTokenNum = estimatedAboveContextToken + estimatedBelowContextToken;

            // Only the combined estimate is checked against the limit; if it fits, both strings
            // are returned unchanged at the end.
            if (estimatedTotalTokenNum > GlobalConstants.getMaxAboveBelowTokenNum()) {
                log.info("[RefineAboveBelow]: Need to refine above and below context!");

                // Each missing PSI piece (project, file, enclosing method, class) drops to the
                // general token-proportional cut, which ignores code structure.
                Project project = editor.getProject();
                if (project == null) {
                    log.info("[RefineAboveBelow]: Failed! Unable to get psi project according to the current editor!");
                    return refineAboveAndBelowContextGeneral(above, below);
                }

                PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
                if (psiFile == null) {
                    log.info("[RefineAboveBelow]: Failed! Unable to get psifile according to the current editor!");
                    return refineAboveAndBelowContextGeneral(above, below);
                }

                // The caret offset is the split point: methods starting after it are replaced in
                // below, the rest in above.
                int nowOffset = editor.getCaretModel().getOffset();
                PsiElement element = psiFile.findElementAt(nowOffset);

                // findParentMethod yields the innermost method around the caret; it is the
                // reference the other methods are scored against, and it is never stripped itself.
                Optional<PsiMethod> parentMethodOpt = findParentMethod(element);
                if (parentMethodOpt.isEmpty()) {
                    return refineAboveAndBelowContextGeneral(above, below); // 直接对整个上下文进行截断
                }

                // The class comes from PsiUtils.getPsiClass at the caret; the candidates are the
                // methods that psiClass.getMethods returns.
                PsiClass psiClass = PsiUtils.getPsiClass(psiFile, nowOffset);
                if (psiClass == null) {
                    log.info("[RefineAboveBelow]: Failed! Unable to get psiclass according to the current psifile and offset!");
                    return refineAboveAndBelowContextGeneral(above, below);
                }

                PsiMethod[] psiMethods = psiClass.getMethods();

                // 按与当前方法的相似度从低到高排序类内其他方法
                List<Pair<PsiMethod, Double>> psiMethodPriorityList = prioritizePsiMethods(psiMethods,
                        parentMethodOpt.get());
                // gap is the number of tokens still to be saved; each stripped body subtracts its
                // estimated savings.
                double gap = estimatedTotalTokenNum - GlobalConstants.getMaxAboveBelowTokenNum();
                List<Pair<PsiMethod, String>> methodsToRemoteBody = new ArrayList<>();
                // 最相似的 REMAINING_METHODS 个方法保留方法体
                for (int i = 0; i < psiMethodPriorityList.size() - REMAINING_METHODS; i++) {
                    Pair<PsiMethod, Double> psiMethodStringPair = psiMethodPriorityList.get(i);
                    PsiMethod currentMethod = psiMethodStringPair.getFirst();
                    PsiCodeBlock currentMethodBody = currentMethod.getBody();
                    // 先找方法的方法体
                    if (currentMethodBody == null) {
                        log.info("[RefineAboveBelow]: Unable to find method body of '{}'!", currentMethod.getName());
                        continue;
                    }

                    PsiAnnotation[] annotations = currentMethod.getAnnotations();
                    String refinedMethodCode;

                    // Four or more annotations use JavaStringUtil.foldMethodAnnotationsAndBody.
                    // Otherwise the method text is kept up to where the body starts, which covers
                    // doc comment, annotations, modifiers and signature. A semicolon is appended
                    // so the result reads like a declaration.
                    if (annotations.length > ANNOTATION_NUM_UPPER_BOUND) {
                        refinedMethodCode = JavaStringUtil.foldMethodAnnotationsAndBody(currentMethod) + ";";
                    } else {
                        // Body start minus method start is the length of the text before the body.
                        // For example, a method at offset 100 whose body brace is at 140 keeps its
                        // first 40 characters.
                        int range = currentMethodBody.getTextRange().getStartOffset()
                                - currentMethod.getTextRange().getStartOffset();
                        refinedMethodCode = currentMethod.getText().substring(0, range) + ";";
                    }
                    // Savings are estimated as tokens of the full method minus tokens of its
                    // replacement, not measured on the spliced strings, so the re-check after
                    // splicing is still needed.
                    double estimatedReducedTokenNum = TokenNumberEstimater.estimateNumberOfTokensPrecisely(
                            currentMethod.getText()) - TokenNumberEstimater.estimateNumberOfTokensPrecisely(
                            refinedMethodCode);

                    methodsToRemoteBody.add(Pair.create(currentMethod, refinedMethodCode));

                    gap -= estimatedReducedTokenNum;
                    // Stripping stops as soon as the estimated savings cover the gap, so more
                    // similar methods keep their bodies where possible.
                    if (gap <= 0) {
                        break;
                    }
                }

                // The splice maps PSI ranges onto the two strings, which requires above to be the
                // document text before the caret and below the document text from the caret on.
                Pair<String, String> aboveBelowPair = constructAboveAndBelow(above, below, nowOffset,
                        methodsToRemoteBody);

                double refinedAbove = TokenNumberEstimater.estimateNumberOfTokensPrecisely(aboveBelowPair.getFirst());
                double refinedBelow = TokenNumberEstimater.estimateNumberOfTokensPrecisely(aboveBelowPair.getSecond());
                // The replacements may not save enough, because savings are estimates and the loop
                // can run out of candidates; the remainder is cut from both sides in proportion to
                // their size.
                if (refinedAbove + refinedBelow > GlobalConstants.getMaxAboveBelowTokenNum()) {
                    log.info("[RefineAboveBelow]: Above and below contexts still exceeds limitation! Above-{}, Below-{}. Begin truncation!",
                            refinedAbove, refinedBelow);
                    aboveBelowPair = cutAboveBelowSimultaneously(aboveBelowPair, refinedAbove, refinedBelow,
                            GlobalConstants.getMaxAboveBelowTokenNum());
                    // Re-estimated only for the log message below.
                    refinedAbove = TokenNumberEstimater.estimateNumberOfTokensPrecisely(aboveBelowPair.getFirst());
                    refinedBelow = TokenNumberEstimater.estimateNumberOfTokensPrecisely(aboveBelowPair.getSecond());
                }
                log.info("[RefineAboveBelow]: Above and below contexts successfully refined! Above-{}, Below-{}", refinedAbove, refinedBelow);

                return aboveBelowPair;
            }

            log.info("[RefineAboveBelow]: No need to refine above and below context!");
            return Pair.create(above, below);
        } catch (Exception e) {
            log.error("[OptimizeAboveBelow]: exception happened: ", e);
            return refineAboveAndBelowContextGeneral(above, below);
        }
    }

    /**
     * Token-proportional truncation without PSI: pairs within the limit are returned as they are,
     * and larger ones go through cutAboveBelowSimultaneously. If estimation or truncation throws,
     * the character cut at the end is used instead.
     */
    public Pair<String, String> refineAboveAndBelowContextGeneral(String above, String below) {
        try {
            double estimatedAboveContextToken = TokenNumberEstimater.estimateNumberOfTokensPrecisely(above);
            double estimatedBelowContextToken = TokenNumberEstimater.estimateNumberOfTokensPrecisely(below);
            double estimatedTotalTokenNum = estimatedAboveContextToken + estimatedBelowContextToken;

            if (estimatedTotalTokenNum > GlobalConstants.getMaxAboveBelowTokenNum()) {
                log.info("[RefineAboveBelow]: Need to refine above and below context!");
                return cutAboveBelowSimultaneously(Pair.create(above, below), estimatedAboveContextToken,
                        estimatedBelowContextToken, GlobalConstants.getMaxAboveBelowTokenNum());
            } else {
                log.info("[RefineAboveBelow]: No need to refine above and below context!");
                return Pair.create(above, below);
            }
        } catch (Exception e) {
            log.warn("Failed to refine above and below due to the following reaseon: {}", e.toString());
        }
        // Reached only after an exception, since both branches of the try return.
        return cutAboveAndBelowContextByLength(above, below);
    }

    /**
     * Keeps at most DEFAULT_MAX_LENGTH characters, split by the ratio of the two lengths, taking
     * the tail of above and the head of below so the text nearest the caret survives. For example,
     * above 30000 and below 10000 characters give 30000*20000/40000 = 15000 kept from the end of
     * above and 20000-15000 = 5000 from the start of below.
     */
    private Pair<String, String> cutAboveAndBelowContextByLength(String above, String below) {
        int aboveLength = above.length();
        int belowLength = below.length();
        int sumLength = aboveLength + belowLength;

        if (sumLength < DEFAULT_MAX_LENGTH) {
            return Pair.create(above, below);
        } else {
            // 按上下文长度比例分配保留的字符数
            int newAboveLength = (int) (aboveLength * (long) DEFAULT_MAX_LENGTH / sumLength);
            // Below gets the remainder, which rounds up yet stays at most belowLength, so both
            // substring calls stay in range.
            int newBelowLength = DEFAULT_MAX_LENGTH - newAboveLength;
            return Pair.create(above.substring(aboveLength - newAboveLength), below.substring(0, newBelowLength));
        }
    }

    /**
     * Spreads the excess over the two sides in proportion to their token counts, so each side's
     * target is its count times maxTokenNum over the total. For example, above 6000, below 2000
     * and limit 4000 give a gap of 4000, split 3000/1000, leaving targets 3000 and 1000. The
     * targets go to GeneralTruncationStrategy.truncateSingleContent with a newline separator,
     * passing true for above and false for below.
     */
    private Pair<String, String> cutAboveBelowSimultaneously(Pair<String, String> aboveBelowPair, double refinedAbove,
            double refinedBelow, int maxTokenNum) {
        double gap = refinedAbove + refinedBelow - maxTokenNum;
        double aboveToTruncate = gap * (refinedAbove / (refinedAbove + refinedBelow));
        double belowToTruncate = gap * (refinedBelow / (refinedAbove + refinedBelow));

        double targetTokenNumAbove = refinedAbove - aboveToTruncate;
        double targetTokenNumBelow = refinedBelow - belowToTruncate;

        String truncatedAboveContext = GeneralTruncationStrategy.truncateSingleContent(aboveBelowPair.getFirst(),
                targetTokenNumAbove, String.valueOf('\n'), true);
        String truncatedBelowContext = GeneralTruncationStrategy.truncateSingleContent(aboveBelowPair.getSecond(),
                targetTokenNumBelow, String.valueOf('\n'), false);
        return Pair.create(truncatedAboveContext, truncatedBelowContext);
    }

    /**
     * Splits the methods to strip by whether they start after the caret offset, sorts each group
     * by start offset, and splices the replacements into the matching string. Ranges in above are
     * used unshifted and ranges in below are shifted by the caret offset, so above must start at
     * document offset 0 and below at the caret.
     */
    private Pair<String, String> constructAboveAndBelow(String originalAbove, String originalBelow, int offset,
            List<Pair<PsiMethod, String>> methodsToRemoveBody) {
        List<Pair<TextRange, String>> textRangesWithinAbove = new ArrayList<>();
        List<Pair<TextRange, String>> textRangesWithinBelow = new ArrayList<>();

        for (Pair<PsiMethod, String> psiMethodPair : methodsToRemoveBody) {
            TextRange tr = psiMethodPair.getFirst().getTextRange();
            if (tr.getStartOffset() > offset) {
                textRangesWithinBelow.add(Pair.create(tr, psiMethodPair.getSecond()));
            } else {
                textRangesWithinAbove.add(Pair.create(tr, psiMethodPair.getSecond()));
            }
        }

        // Subtracting start offsets cannot overflow, since both are non-negative ints.
        Comparator<Pair<TextRange, String>> comparator = new Comparator<Pair<TextRange, String>>() {
            @Override
            public int compare(Pair<TextRange, String> pair1, Pair<TextRange, String> pair2) {
                return pair1.getFirst().getStartOffset() - pair2.getFirst().getStartOffset();
            }
        };

        // Sorting is required because cutContentAccordingToTextRanges walks the ranges left to
        // right, copying the text between them.
        textRangesWithinAbove.sort(comparator);
        textRangesWithinBelow.sort(comparator);

        String refinedAbove = cutContentAccordingToTextRanges(originalAbove, textRangesWithinAbove, 0);
        String refinedBelow = cutContentAccordingToTextRanges(originalBelow, textRangesWithinBelow, offset);

        return Pair.create(refinedAbove, refinedBelow);
    }

    /**
     * Copies the original text between ranges and puts the replacement text in place of each
     * range, after shifting every range by initialOffSet. Ranges must be sorted and must not
     * overlap. For example, "abcXYZdef" with range 3..6 replaced by "Q" gives "abcQdef"; with no
     * ranges the original is returned whole.
     */
    private String cutContentAccordingToTextRanges(String original, List<Pair<TextRange, String>> textRanges, int initialOffSet) {
        StringBuilder sb = new StringBuilder();
        int previousEnd = 0;

        for (Pair<TextRange, String> pair : textRanges) {
            int start = pair.getFirst().getStartOffset() - initialOffSet;
            sb.append(original, previousEnd, start);
            sb.append(pair.getSecond());
            previousEnd = pair.getFirst().getEndOffset() - initialOffSet;
        }

        // Appends whatever follows the last replaced range.
        sb.append(original.substring(previousEnd));
        return sb.toString();
    }

    /**
     * 按与当前方法的相似度排序类内其他方法，相似度低的方法体优先被删减
     *
     * @param allPsiMethodsInClass 类内所有的方法
     * @param currentPsiMethod 当前编辑器光标所属方法
     * @return 按照与当前方法的相似度从低到高的list，（PsiMethod, 相似度分数）
     */
    private List<Pair<PsiMethod, Double>> prioritizePsiMethods(PsiMethod[] allPsiMethodsInClass, PsiMethod currentPsiMethod) {
        List<Pair<PsiMethod, Double>> priorityList = new ArrayList<>();
        PsiMethodCharacteristics currentMethodCharacteristics = extractMethodCharacteristics(currentPsiMethod);

        for (PsiMethod method : allPsiMethodsInClass) {
            // The current method is skipped by equals, so it is never ranked and never stripped.
            if (method.equals(currentPsiMethod)) {
                continue;
            }

            PsiMethodCharacteristics targetMethodCharacteristics = extractMethodCharacteristics(method);

            double sim = calculateSimilarityScore(targetMethodCharacteristics, currentMethodCharacteristics);
            priorityList.add(Pair.create(method, sim));
        }

        // List.sort is stable, so methods with equal scores keep their getMethods order.
        priorityList.sort(new Comparator<Pair<PsiMethod, Double>>() {
            @Override
            public int compare(Pair<PsiMethod, Double> t1, Pair<PsiMethod, Double> t2) {
                if (t1.getSecond() - t2.getSecond() > 0) {
                    return 1;
                }

                if (t1.getSecond() - t2.getSecond() < 0) {
                    return -1;
                }
                return 0;
            }
        });

        return priorityList;
    }

    /**
     * Weighted average of three scores: return type, name/doc/annotations, and parameters. With
     * the current weights each counts one third. For example, a matching return type (1), a
     * name/doc/annotation average of 0.5 and a parameter score of 0.4 give (1 + 0.5 + 0.4) / 3 ≈
     * 0.633.
     */
    private double calculateSimilarityScore(PsiMethodCharacteristics target, PsiMethodCharacteristics reference) {

        double retTypeSimScore = compareReturnType(target.getReturnTypeElement(), reference.getReturnTypeElement());

        double methodIdDocModSimScore = compareIdentifierDocStrModifier(target, reference);

        double parameterTypeSimScore = compareParameterList(target.getParameterList(), reference.getParameterList());

        return retTypeSimScore * (TYPE_IDENTIFIER_WEIGHT / TOTAL_WEIGHT) +
                methodIdDocModSimScore * (METHOD_NAME_DOCSTR_MODIFIER_WEIGHT / TOTAL_WEIGHT) +
                parameterTypeSimScore * (PARAMETER_TYPE_WEIGHT / TOTAL_WEIGHT);
    }

    /**
     * Compares the return types by exact text. Constructors have no return type element, so two
     * constructors score 1 and a constructor against a method scores 0.
     */
    private double compareReturnType(PsiTypeElement target, PsiTypeElement reference) {
        if (target == null && reference == null) {
            return 1.0;
        } else if (target == null || reference == null) {
            return 0.0;
        } else if (target.getText() == null && reference.getText() == null) {
            return 1.0;
        } else if (target.getText() != null && target.getText().equals(reference.getText())) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    /**
     * Unweighted mean of name, doc comment and annotation similarity.
     */
    private double compareIdentifierDocStrModifier(PsiMethodCharacteristics target, PsiMethodCharacteristics reference) {
        double methodIdentifierSimilarity = calculateLongestCommonSubsequenceSimilarity(
                target.getMethodNameIdentifier().getText(), reference.getMethodNameIdentifier().getText());
        double docStrSimilarity = compareDocStr(target.getDocComment(), reference.getDocComment());
        double annotationSimilarity = compareAnnotations(target.getAnnotations(), reference.getAnnotations());
        return (methodIdentifierSimilarity + docStrSimilarity + annotationSimilarity) / 3;
    }

    /**
     * Length of the longest common subsequence divided by the longer length. For example,
     * "getName" vs "getNames" gives 7/8 = 0.875. Two empty names score 0 rather than dividing by
     * zero.
     */
    private double calculateLongestCommonSubsequenceSimilarity(final String targetText,
                                                               final String referenceText) {
        if (targetText.length() == 0 && referenceText.length() == 0) {
            return 0.0;
        }
        LongestCommonSubsequence lcsCalculator = new LongestCommonSubsequence();
        int lcsLength = lcsCalculator.apply(targetText, referenceText);
        return (double)lcsLength / Math.max(targetText.length(), referenceText.length());
    }

    /**
     * A method without a doc comment scores 0 against any other method, including another without
     * one; otherwise comment markers are stripped before the texts are compared.
     */
    private double compareDocStr(final PsiDocComment target, final PsiDocComment reference) {
        if (target == null || reference == null) {
            return 0.0;
        } else {
            return calculateEditDistanceSimilarity(processDocStr(target.getText()), processDocStr(reference.getText()));
        }
    }

    /**
     * One minus the Levenshtein distance over the longer length, so identical strings give 1. For
     * example, "abc" vs "abd" gives 1 - 1/3 ≈ 0.667. The reference string is fixed in
     * EditDistanceFrom and the target is measured against it.
     */
    private double calculateEditDistanceSimilarity(final String targetStr, final String referenceStr) {
        EditDistance<Integer> editDistanceCalculator = new LevenshteinDistance();
        EditDistanceFrom<Integer> editDistanceFrom = new EditDistanceFrom<>(editDistanceCalculator, referenceStr);
        return 1.0 - (double) editDistanceFrom.apply(targetStr) /
                (double) Math.max(targetStr.length(), referenceStr.length());
    }

    private double compareAnnotations(final PsiAnnotation[] targetList, final PsiAnnotation[] referenceList) {
        if (targetList.length == 0 || referenceList.length == 0) {
            return 0.0;
        } else {
            double[][] matrix = new double[referenceList.length][targetList.length];

            for (int i = 0; i < referenceList.length; i++) {
                PsiAnnotation annotationRef = referenceList[i];
                for (int j = 0; j < targetList.length; j++) {
                    PsiAnnotation annotationTarget = targetList[j];
                    matrix[i][j] = calculateEditDistanceSimilarity(annotationTarget.getText(), annotationRef.getText());
                }
            }

            double total = 0.0;
            for (double[] doubles : matrix) {
                OptionalDouble maxOpt = Arrays.stream(doubles).max();
                // maxOpt is always present here, since the target list is non-empty in this
                // branch.
                if (maxOpt.isPresent()) {
                    total += maxOpt.getAsDouble() / (double) matrix.length;
                }
            }

            return total;
        }
    }

    /**
     * Greedy one-to-one matching: each parameter of the shorter list takes the unused same-type
     * parameter of the longer list with the most similar name. The summed name similarities are
     * divided by matched pairs plus unmatched parameters on both sides. For example, (String name,
     * int id) against (String names) matches name/names at 1 - 1/5 = 0.8 and leaves id unmatched,
     * so the score is 0.8 / 2 = 0.4. Two empty lists score 1.
     */
    private double compareParameterList(PsiParameterList target, PsiParameterList reference) {
        if (target.getParameters().length == 0 && reference.getParameters().length == 0) {
            return 1.0;
        }

        List<PsiParameter> targetParaList;
        List<PsiParameter> referenceList;

        // The longer list becomes the candidate pool; when both lists are the same length, the
        // reference method's parameters form the pool.
        if (target.getParameters().length > reference.getParameters().length) {
            targetParaList = new ArrayList<>(Arrays.asList(target.getParameters()));
            referenceList = new ArrayList<>(Arrays.asList(reference.getParameters()));
        } else {
            targetParaList = new ArrayList<>(Arrays.asList(reference.getParameters()));
            referenceList = new ArrayList<>(Arrays.asList(target.getParameters()));
        }

        int targetParaListRemaining = targetParaList.size();
        int referenceParaListRemaining = referenceList.size();
        int similarPairs = 0;
        double accumulatedSim = 0.0;
        for (PsiParameter refPara : referenceList) {
            if (targetParaList.isEmpty()) {
                break;
            }

            Optional<Pair<PsiParameter, Double>> mostSimilarParaOpt = findMostSimilarParameter(refPara, targetParaList);
            if (mostSimilarParaOpt.isPresent()) {
                accumulatedSim += mostSimilarParaOpt.get().getSecond();
                // Removing the match keeps each candidate from being paired twice.
                targetParaList.remove(mostSimilarParaOpt.get().getFirst());
                targetParaListRemaining--;
                referenceParaListRemaining--;
                similarPairs++;
            }
        }

        // The denominator equals all parameters on both sides minus matched pairs, so it is at
        // least 1 once either list is non-empty.
        return accumulatedSim / (targetParaListRemaining + referenceParaListRemaining + similarPairs);
    }

    // 找相同类型且标识符最相似的
    private Optional<Pair<PsiParameter, Double>> findMostSimilarParameter(PsiParameter target,
            List<PsiParameter> candidates) {

        // A parameter without a type element finds no match and so counts as unmatched in both
        // remaining counters.
        PsiTypeElement typeElement = target.getTypeElement();
        if (typeElement == null) {
            return Optional.empty();
        }
        String targetParaType = typeElement.getText();

        List<PsiParameter> parasOfSameType = new ArrayList<>();
        for (PsiParameter parameter : candidates) {
            PsiTypeElement currParaTypeElement = parameter.getTypeElement();
            // Types must match by exact source text, so String and java.lang.String are different
            // types here.
            if (currParaTypeElement == null || !currParaTypeElement.getText().equals(targetParaType)) {
                continue;
            }

            parasOfSameType.add(parameter);
        }

        if (parasOfSameType.isEmpty()) {
            return Optional.empty();
        }

        PsiParameter mostSimilar = parasOfSameType.get(0);
        double identifierSimilarity = calculateEditDistanceSimilarity(target.getName(), mostSimilar.getName());

        // Strictly greater keeps the first of several equally similar candidates.
        for (int i = 1; i < parasOfSameType.size(); ++i) {
            PsiParameter currentPara = parasOfSameType.get(i);
            double currentSimilarity = calculateEditDistanceSimilarity(target.getName(), currentPara.getName());
            if (currentSimilarity > identifierSimilarity) {
                mostSimilar = currentPara;
                identifierSimilarity = currentSimilarity;
            }
        }

        return Optional.of(Pair.create(mostSimilar, identifierSimilarity));
    }

    /**
     * Captures the PSI parts that the similarity scoring reads; for a constructor the return type
     * element is null.
     */
    private PsiMethodCharacteristics extractMethodCharacteristics(PsiMethod psiMethod) {
        PsiTypeElement retTypeElement = psiMethod.getReturnTypeElement();
        PsiIdentifier methodNameIdentifier = psiMethod.getNameIdentifier();
        PsiDocComment docComment = psiMethod.getDocComment();
        PsiAnnotation[] annotations = psiMethod.getAnnotations();
        PsiParameterList parameterList = psiMethod.getParameterList();
        return new PsiMethodCharacteristics(psiMethod, retTypeElement, methodNameIdentifier, docComment, annotations,
                parameterList);
    }

    /**
     * Walks up from the element at the caret and stops at the first method, so inside a local or
     * anonymous class the innermost method is returned; a null element gives empty.
     */
    private Optional<PsiMethod> findParentMethod(PsiElement element) {
        while (element != null && !(element instanceof PsiMethod)) {
            element = element.getParent();
        }
        if (element == null) {
            return Optional.empty();
        }
        return Optional.of((PsiMethod) element);
    }

    private static String processDocStr(final String rawDocStr) {
        String[] arr = rawDocStr.split(String.valueOf('\n'));
        StringBuilder b = new StringBuilder();
        for (String line : arr) {
            String tmp = processDocStrLine(line.trim());
            b.append(tmp).append('\n');
        }

        return b.toString().trim();
    }

    private static String processDocStrLine(final String line) {
        String tmp = line;
        if (tmp.startsWith("/*")) {
            tmp = tmp.replaceFirst("/\\*", "").trim();
        }

        if (tmp.endsWith("*/")) {
            tmp = tmp.replace("*/", "");
        }

        if (tmp.startsWith("*")) {
            tmp = tmp.replaceFirst("\\*", "").trim();
        }

        return tmp;
    }

    /**
     * 在读操作中获取光标所在最外层方法中光标之后的内容
     *
     * @param psiFile psiFile
     * @param offset 偏移量
     * @return 光标偏移量后的方法体
     */
    public static String getmethodBodyAfterCursor(@NotNull PsiFile psiFile, int offset) {
        // Unlike findParentMethod, the loop walks all the way to the root and remembers the last
        // method seen, so the outermost enclosing method wins. The result runs from offset to that
        // method's end, closing brace included, and is empty when there is no enclosing method.
        // The work runs inside ReadAction.compute because PSI may only be read under read access.
        return ReadAction.compute(() -> {
            PsiElement currentElement = psiFile.findElementAt(offset);
            PsiMethod parentMethod = null;
            while (currentElement != null) {
                if (currentElement instanceof PsiMethod) {
                    parentMethod = (PsiMethod) currentElement;
                }
                currentElement = currentElement.getParent();
            }

            if (parentMethod == null) {
                return "";
            }

            TextRange tr = parentMethod.getTextRange();
            return psiFile.getText().substring(offset, tr.getEndOffset());
        });
    }

    /**
     * Holds one method's PSI parts; extractMethodCharacteristics fills it and the scoring methods
     * read it through the getters. As a non-static inner class, each instance also refers to its
     * enclosing processor.
     */
    public class PsiMethodCharacteristics {
        PsiMethod method;
        PsiTypeElement returnTypeElement;
        PsiIdentifier methodNameIdentifier;
        PsiDocComment docComment;
        PsiAnnotation[] annotations;
        PsiParameterList parameterList;

        public PsiMethodCharacteristics(PsiMethod method, PsiTypeElement returnTypeElement,
                PsiIdentifier methodNameIdentifier, PsiDocComment docComment, PsiAnnotation[] annotations,
                PsiParameterList parameterList) {
            this.method = method;
            this.returnTypeElement = returnTypeElement;
            this.methodNameIdentifier = methodNameIdentifier;
            this.docComment = docComment;
            this.annotations = annotations;
            this.parameterList = parameterList;
        }

        public PsiMethod getMethod() {
            return method;
        }

        public PsiTypeElement getReturnTypeElement() {
            return returnTypeElement;
        }

        public PsiIdentifier getMethodNameIdentifier() {
            return methodNameIdentifier;
        }

        public PsiDocComment getDocComment() {
            return docComment;
        }

        public PsiAnnotation[] getAnnotations() {
            return annotations;
        }

        public PsiParameterList getParameterList() {
            return parameterList;
        }

        public void setMethod(PsiMethod method) {
            this.method = method;
        }

        public void setReturnTypeElement(PsiTypeElement returnTypeElement) {
            this.returnTypeElement = returnTypeElement;
        }

        public void setMethodNameIdentifier(PsiIdentifier methodNameIdentifier) {
            this.methodNameIdentifier = methodNameIdentifier;
        }

        public void setDocComment(PsiDocComment docComment) {
            this.docComment = docComment;
        }

        public void setAnnotations(PsiAnnotation[] annotations) {
            this.annotations = annotations;
        }

        public void setParameterList(PsiParameterList parameterList) {
            this.parameterList = parameterList;
        }
    }
}
