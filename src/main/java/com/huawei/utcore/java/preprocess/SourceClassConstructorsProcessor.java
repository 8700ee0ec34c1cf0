/*
 * Stores in the context the signatures of the source class's declared constructors. When the class
 * declares none but PsiClassUtil.isNewable accepts it, a public no-argument constructor line is
 * added instead.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.psi.PsiMethod;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SourceClassConstructorsProcessor extends PreProcessor {
    public SourceClassConstructorsProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void parse() {
        // Without a source class nothing is set in the context.
        if (srcClass == null) {
            return;
        }
        List<String> collect = Stream.of(srcClass.getConstructors())
                .map(PreProcessUtil::getMethodSignature)
                .collect(Collectors.toList());

        // 添加默认构造器
        if (PsiClassUtil.isNewable(srcClass) && collect.isEmpty()) {
            // The implicit default constructor is written out by hand, e.g. a class Order with no
            // constructors yields "public Order();". A class that declares any constructor gets no
            // extra entry.
            String nonArgsConstructor = srcClass.getName() + "();";
            collect.add("public " + nonArgsConstructor);
        }

        this.contextInfo.setSourceClassConstructors(collect);
    }
}
