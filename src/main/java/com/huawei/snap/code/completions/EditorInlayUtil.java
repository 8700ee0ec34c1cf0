package com.huawei.snap.code.completions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Turns each InlayMessage into a DefaultSpiritEditorInlay one for one, keeping the input order.
 */
public class EditorInlayUtil {
    /**
     * 创建编辑器嵌入列表
     *
     * @param request      编辑器请求对象
     * @param inlayMessages 内贴消息列表
     * @return 编辑器嵌入列表
     */
    @NotNull
    public static List<SpiritEditorInlay> createEditorInlays(@NotNull EditorRequest request,
                                                             @NotNull List<InlayMessage> inlayMessages) {
        // 判断是否处于主动触发状态
        boolean checkMidLine = request.getProactivelyTrigger();
        // 根据内贴消息构建嵌入列表
        return languageWithContext(inlayMessages, checkMidLine);
    }

    /**
     * 根据内贴消息构建 SpiritEditorInlay 对象列表
     *
     * @param inlayMessages 内贴消息列表
     * @param checkMidLine  是否处于主动触发状态
     * @return SpiritEditorInlay 对象列表
     */
    private static ArrayList<SpiritEditorInlay> languageWithContext(@NotNull List<InlayMessage> inlayMessages, boolean checkMidLine) {
        // 构造 SpiritEditorInlay 对象
        ArrayList<SpiritEditorInlay> inlays = new ArrayList<>();
        // An empty message list gives an empty, mutable list.
        for (InlayMessage inlayMessage : inlayMessages) {
            // The whitespace count is always 0 here, and every inlay gets the same checkMidLine
            // flag from the request.
            inlays.add(new DefaultSpiritEditorInlay(inlayMessage.getType(), inlayMessage.getIndex(), inlayMessage.getText(), 0, checkMidLine));
        }
        return inlays;
    }
}
