/*
 * Counts tokens with the jtokkit cl100k_base encoding and checks selected text against the
 * project's truncate limit. getValidateResult uses calculationTokens and warns the user when the
 * limit is exceeded.
 */
package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;
import com.knuddels.jtokkit.api.IntArrayList;

import org.apache.commons.lang3.StringUtils;

public class CalculationTokenUtil {
    // 创建编码注册表并获取编码器
    private static final Encoding ENCODING = Encodings.newDefaultEncodingRegistry()
        .getEncoding(EncodingType.CL100K_BASE);
    /**
     * 计算输入字符串的token数量
     *
     * @param content 要分析的原始文本内容
     * @return 文本对应的token数量
     */
    public static long calculationTokens(String content) {
        // Null or empty text counts as 0 without encoding.
        if (StringUtils.isEmpty(content)) {
            return 0L;
        }
        // 使用注册表中的编码器进行编码处理
        IntArrayList encode = ENCODING.encode(content);
        // The count is the number of token ids the encoder produced.
        return encode.size();
    }


    /**
     * 验证文本是否超过最大限制
     * @param textDetail 文本对象
     * @param project 项目对象
     * @return 是否超限
     */
    public static boolean getValidateResult(Project project, TextDetail textDetail) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        long maxTruncateLength = chatMessageManager.getMaxTruncateLength();
        // A null textDetail passes; only a count strictly above the limit fails. With a limit of
        // 4000, 4000 tokens pass and 4001 tokens warn and return true.
        if (textDetail != null && CalculationTokenUtil.calculationTokens(textDetail.getCompleteText())
            > maxTruncateLength) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("select.text.token.limit"), null);
            return true;
        }
        return false;
    }

}
