/*
 * Maps the framework the test file currently uses, together with the requested target framework,
 * to a conversion direction. Only PowerMock to Mockito and Mockito to PowerMock are recognised.
 */
package com.huawei.utcore.java.postprocess.convert.mockframework;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.java.utils.FrameworkEnumParser;
import com.intellij.psi.PsiJavaFile;

public enum MockFrameworkConvertEnum {
    POWERMOCK2MOCKITO, MOCKITO2POWERMOCK, UNDEFINED;

    public static MockFrameworkConvertEnum parse(PsiJavaFile testFile, MockFrameworkEnum mockFrameworkEnum) {
        MockFrameworkEnum srcMockFrameworkEnum = FrameworkEnumParser.parseMockFramework(testFile);

        if (srcMockFrameworkEnum == MockFrameworkEnum.POWERMOCK
            && mockFrameworkEnum == MockFrameworkEnum.MOCKITO) {
            return POWERMOCK2MOCKITO;
        }

        if (srcMockFrameworkEnum == MockFrameworkEnum.MOCKITO
            && mockFrameworkEnum == MockFrameworkEnum.POWERMOCK) {
            return MOCKITO2POWERMOCK;
        }

        // Any other pairing gives UNDEFINED, which makes isConvertable false so that converters do
        // nothing. This includes identical frameworks and any framework other than these two.
        return UNDEFINED;
    }
}
