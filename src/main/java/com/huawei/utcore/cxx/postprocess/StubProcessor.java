/*
 * Rewrites stub.set calls in a generated gtest file so that each inline lambda becomes a named
 * static function. postProcess walks every TestBody function, and extractStub turns each matching
 * stub.set(target, lambda) into a "static auto" definition while swapping the lambda text for the
 * new name in a working copy of the file text. The collected definitions are then inserted before
 * the comment that precedes the first TestBody, and the whole file is rewritten from that copy.
 * Any Throwable is logged and not rethrown.
 */
package com.huawei.utcore.cxx.postprocess;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.utils.PsiElementUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCLambdaExpression;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.impl.OCCallExpressionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

// 修复 stub.set
public class StubProcessor extends PostProcessor {
    private static final String TEST_BODY = "TestBody";
    private static final String STUB_PREFIX = "stub.set(";
    private static final java.util.regex.Pattern PATTERN_COMMON = java.util.regex.Pattern.compile(
            "^\\s*\\(\\s*([^,]+)\\s*,");

    private static final java.util.regex.Pattern PATTERN_ADDR = java.util.regex.Pattern.compile(
            "ADDR\\([^,]+,\\s*([^,)]+)");

    public StubProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }


    @Override
    protected void postProcess() {
        try {
            Collection<OCFunctionDefinition> functionDefinitions =
                    PsiTreeUtil.findChildrenOfType(llmTestFile, OCFunctionDefinition.class);
            List<String> stubList = new ArrayList<>();
            // Holds the file text as a plain string rather than editing the PSI, so each
            // replacement applies to text already changed by earlier ones; the holder lets the
            // lambdas below update it.
            AtomicReference<String> content = new AtomicReference<>(llmTestFile.getText());
            functionDefinitions.forEach(func -> {
                if (func.getNameIdentifier() == null || !TEST_BODY.equals(func.getNameIdentifier().getText())) {
                    return;
                }
                extractStub(func, content, stubList);
            });

            // Stubs from all TestBody functions go into one block, placed only relative to the
            // first TestBody found.
            Optional<OCFunctionDefinition> testBody = functionDefinitions.stream()
                    .filter(func -> func.getNameIdentifier() != null && TEST_BODY.equals(func.getNameIdentifier().getText()))
                    .findFirst();
            if (testBody.isPresent()) {
                OCFunctionDefinition definition = testBody.get();
                resetContent(definition, content, stubList);
            }
        } catch (Throwable e) {
            LogUtil.error("fix stub error", e);
        }
    }

    private void extractStub(OCFunctionDefinition func, AtomicReference<String> content, List<String> stubList) {
        // The counter continues from the stubs already collected, so names stay unique across
        // TestBody functions.
        AtomicInteger count = new AtomicInteger(stubList.size());
        PsiTreeUtil.findChildrenOfType(func, OCCallExpression.class).forEach(call -> {
            // Matched on raw text, so a call written with a space, as "stub.set (", or through
            // another object name is skipped.
            if (!call.getText().startsWith(STUB_PREFIX)) {
                return;
            }
            List<OCExpression> arguments = call.getArguments();
            if (arguments.size() != 2) {
                return;
            }
            OCExpression firstArg = arguments.get(0);
            OCExpression secondArg = arguments.get(1);
            if (!(secondArg instanceof OCLambdaExpression)) {
                return;
            }
            // Example: a first argument ADDR(Foo, bar) is a two-argument call and yields "bar"; a
            // plain reference foo yields "foo"; anything else gives an empty name and the call is
            // left untouched.
            String functionName = extractFunctionName(firstArg);
            if (functionName.isEmpty()) {
                return;
            }
            OCLambdaExpression lambdaExpression = (OCLambdaExpression) secondArg;
            if (lambdaExpression.getParameterList() == null || lambdaExpression.getBody() == null) {
                return;
            }
            // With two stubs already collected, the next name built for bar is barStub3.
            functionName += "Stub" + count.incrementAndGet();
            String stub = "static auto " + functionName + lambdaExpression.getParameterList().getText() + " "
                    + lambdaExpression.getBody().getText();
            stubList.add(stub);
            // The lambda source in the working text becomes the generated name, so stub.set
            // receives the static function instead of the inline lambda.
            content.set(content.get().replace(lambdaExpression.getText(), functionName));
        });
    }

    private void resetContent(OCFunctionDefinition definition, AtomicReference<String> content, List<String> stubList) {
        Optional<PsiComment> psiComment = PsiElementUtil.findUpstreamSiblingNode(definition, PsiComment.class);
        // Without a comment before TestBody there is no insertion point, and the file is not
        // rewritten at all, so the lambda replacements held in content are dropped as well.
        if (psiComment.isEmpty()) {
            return;
        }
        int insertPos = psiComment.get().getTextRange().getStartOffset();
        StringBuilder newContent = new StringBuilder(content.get());
        // Stubs are separated and followed by blank lines; with an empty stub list the join is
        // empty and only the two trailing newlines are inserted.
        newContent.insert(insertPos, String.join("\n\n", stubList) + "\n\n");
        FileUtils.resetFileContent(llmTestFile, newContent);
    }

    private String extractFunctionName(OCExpression ocExpression) {
        // Only the second argument of a two-argument call is used, which fits forms such as
        // ADDR(Class, member).
        if (ocExpression instanceof OCCallExpressionImpl) {
            OCCallExpressionImpl callExpr = (OCCallExpressionImpl) ocExpression;
            List<OCExpression> arguments = callExpr.getArguments();
            if (arguments.size() == 2 && arguments.get(1).getText() != null) {
                return arguments.get(1).getText();
            }
        } else if (ocExpression instanceof OCReferenceExpression) {
            String text = ocExpression.getText();
            if (text != null) {
                return text;
            }
        }
        return "";
    }
}
