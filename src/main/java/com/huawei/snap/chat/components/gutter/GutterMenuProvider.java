/*
 * Base class for the per-language gutter providers. For a qualifying code element,
 * createGutterMenu builds a right-aligned gutter icon, and clicking it opens a popup of chat
 * actions: explain, comment, debug, optimize, and unit or DT test generation. Subclasses decide
 * which elements qualify and then call createGutterMenu. The static visibility checks read
 * application-level PropertiesComponent switches; these hide single menu items and, through
 * notShowGutterSettings, can suppress the whole marker. Menu labels come from I18nBundle and act
 * as the action identity: filtering compares items against them, and GutterMenuActionManager
 * receives the clicked label.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.statusbar.IconProvider;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.GutterName;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.Function;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract because getLineMarkerInfo, from the platform's line marker provider, is left to the
 * language subclasses.
 */
public abstract class GutterMenuProvider extends LineMarkerProviderDescriptor {
    // 代码解释
    protected static String getCodeExplain() {
        // Each label getter asks I18nBundle on every call, and the text it returns doubles as the
        // action key. showPopupMenu and setGutterItemsVisible match items with equals on these
        // strings, so two keys that resolve to the same text would be treated as one action.
        return I18nBundle.message("explain.code.action.text");
    }

    // 添加注释
    protected static String getCodeComment() {
        return I18nBundle.message("add.comment.action.text");
    }

    // 代码纠错
    protected static String getCodeDebug() {
        return I18nBundle.message("debug.code.action.text");
    }

    // 单测生成
    protected static String getUtGenerate() {
        return I18nBundle.message("generate.ut.action.text");
    }

    // 单测生成
    protected static String getDtGenerate() {
        return I18nBundle.message("generate.dt.action.text");
    }

    // 代码重构
    protected static String getCodeOptimize() {
        return I18nBundle.message("optimize.code.action.text");
    }

    /**
     * Thin subclass that forwards every argument unchanged to LineMarkerInfo, giving these
     * providers their own marker type.
     */
    static final class GutterLineMarkerInfo extends LineMarkerInfo<PsiElement> {

        public GutterLineMarkerInfo(@NotNull PsiElement psiElement, @NotNull TextRange textRange, Icon icon,
            @Nullable Function<? super PsiElement, String> function,
            @Nullable GutterIconNavigationHandler<PsiElement> gutterIconNavigationHandler,
            @NotNull GutterIconRenderer.Alignment alignment,
            @NotNull Supplier<@NotNull @Nls String> accessibleNameProvider) {
            super(psiElement, textRange, icon, function, gutterIconNavigationHandler, alignment, accessibleNameProvider);
        }

    }

    public static boolean isSupported() {
        // True when PluginInfoUtils reports the running IDE as one of the listed product codes,
        // which are passed as given.
        return PluginInfoUtils.isIdeSupported("IC", "IU", "PY", "PC", "GO", "PS", "RM", "CL", "WS");
    }

    // 创建行标记信息
    protected LineMarkerInfo<PsiElement> createGutterMenu(@NotNull PsiElement element) {
        // An untrusted project gets null, meaning no marker and no chat actions. Otherwise the
        // marker covers getCleanTextRange, uses the themed icon, has an empty tooltip and an empty
        // accessible name, and sends clicks to showPopupMenu.
        if (!TrustedProjects.isTrusted(element.getProject())) {
            return null;
        }
        Function<PsiElement, String> tooltipProvider = psiElement -> {
            // 提示文本内容
            return "";
        };

        return new GutterLineMarkerInfo(element, getCleanTextRange(element), getIcon(), tooltipProvider,
            new GutterIconNavigationHandler() {
                @Override
                public void navigate(MouseEvent mouseEvent, PsiElement psiElement) {
                    // Passes the click event along so the popup can open at the pointer over the
                    // clicked element.
                    GutterMenuProvider.this.showPopupMenu(mouseEvent, psiElement);
                }
            }, GutterIconRenderer.Alignment.RIGHT, () -> {
            // 辅助功能支持的名称
            return "";
        });
    }

    public Icon getIcon() {
        // Only an exact "dark" from UiUtils selects the dark icon; any other theme value falls
        // back to the light one.
        if (UiUtils.getEditorThemeColor().equals("dark")) {
            return IconProvider.getLoginIconDark();
        }
        return IconProvider.getLoginIconLight();
    }

    private void showPopupMenu(MouseEvent mouseEvent, PsiElement psiElement) {
        // A fresh popup is built on every click, so label text and visibility switches are re-read
        // each time rather than cached.
        JPopupMenu popupMenu = new JPopupMenu();
        String[] menuItems = {
            getCodeExplain(),
            getCodeComment(),
            getCodeDebug(),
            getCodeOptimize(),
            getUtGenerate()
        };

        String currentAgentId = ChatMessageManager.getInstance(Objects.requireNonNull(psiElement.getProject()))
            .getCurrentAgentId();
        // On the IDEA build, when the project's current agent is CodeAgent or DT-Agent, the last
        // item becomes DT generation instead of UT generation. The other four items keep their
        // order.
        if (PluginInfoUtils.isIDEAVersion() && (Objects.equals(currentAgentId, "CodeAgent") ||
            Objects.equals(currentAgentId, "DT-Agent"))) {
            menuItems = new String[]{
                getCodeExplain(),
                getCodeComment(),
                getCodeDebug(),
                getCodeOptimize(),
                getDtGenerate()
            };
        }

        for (String menuItem : menuItems) {

            JMenuItem item = new JMenuItem(menuItem);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The busy check runs at click time, not when the menu is built, so an item is
                    // refused even if a chat reply started after the popup opened. The notice asks
                    // the user to wait for the inline chat while InlineChatService is generating,
                    // and otherwise to wait for the chat reply; the early return leaves the action
                    // unstarted.
                    if (!ChatMessageManager.getInstance(psiElement.getProject()).isDone()) {
                        String msg = InlineChatService.getInstance(psiElement.getProject()).isInlineChatGenerating()
                            ? ChatActionAvailableEnum.WAIT_INLINE_CHAT_END.getDescription() :
                            ChatActionAvailableEnum.WAIT_CHAT_DONE.getDescription();
                        NotificationUtil.info(psiElement.getProject(),
                            PluginInfoUtils.getPluginName(), msg, null);
                        return;
                    }
                    // 处理菜单项点击事件
                    new GutterMenuActionManager(menuItem, psiElement);
                }
            });

            // Disabled items are still added to the popup, only made invisible.
            setGutterItemsVisible(psiElement, menuItem, item);

            popupMenu.add(item);
        }

        // Coordinates are relative to the clicked gutter component, so the menu opens where the
        // mouse was pressed.
        popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
    }

    /**
     * This method only hides items and never shows them. An item whose label matches a disabled
     * feature is switched off. The DT generation item matches none of these branches unless its
     * text equals one of the five labels, so it stays visible.
     */
    private void setGutterItemsVisible(PsiElement psiElement, String option, JMenuItem item) {
        if (option.equals(getCodeExplain()) && !isCodeExplainVisible()) {
            item.setVisible(false);
        } else if (option.equals(getCodeComment()) && !isGenerateCommentVisible()) {
            item.setVisible(false);
        } else if (option.equals(getCodeDebug()) && !isCodeDebugVisible()) {
            item.setVisible(false);
        } else if (option.equals(getUtGenerate()) && !isUtGenerateVisible(psiElement)) {
            item.setVisible(false);
        } else if (option.equals(getCodeOptimize()) && !isCodeOptimizeVisible()) {
            item.setVisible(false);
        }
    }

    private static boolean isCodeExplainVisible() {
        PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
        // The key is a shared settings prefix joined with a feature suffix; each feature check
        // reads its own suffix and hands the raw value to isVisible for default handling.
        String isChecked = propertiesComponent.getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel" +
            ".codeExplain");
        return isVisible(isChecked);
    }

    private static boolean isGenerateCommentVisible() {
        PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
        String isChecked = propertiesComponent.getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel" +
            ".codeComment");
        return isVisible(isChecked);
    }

    private static boolean isCodeDebugVisible() {
        // When DebugCodeAction reports no support, the item is hidden whatever the stored switch
        // says, and the setting is not read.
        if (!DebugCodeAction.isSupport()) {
            return false;
        }
        PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
        String isChecked = propertiesComponent.getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel" +
            ".codeDebug");
        return isVisible(isChecked);
    }

    private static boolean isUtGenerateVisible(PsiElement psiElement) {
        // The item needs a VirtualFile whose extension ChatAvaliableUtil accepts for unit-test
        // generation. A missing file or any other extension hides the item before the switch is
        // read.
        VirtualFile virtualFile = psiElement.getContainingFile().getVirtualFile();
        if (virtualFile == null) {
            return false;
        }
        if (virtualFile != null && ChatAvaliableUtil.isUTBotEnable(virtualFile.getExtension())) {
            PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
            String isChecked =
                propertiesComponent.getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel" +
                    ".UTGeneration");
            return isVisible(isChecked);
        }
        return false;
    }

    private static boolean isCodeOptimizeVisible() {
        PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
        String isChecked = propertiesComponent.getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel" +
            ".codeOptimize");
        return isVisible(isChecked);
    }

    public static boolean notShowGutterSettings(PsiElement psiElement) {
        // True only when all five features are hidden; evaluation stops at the first visible one.
        // Subclasses call this for each candidate element, so turning every feature off removes
        // the gutter icon entirely.
        return !isCodeExplainVisible()
            && !isGenerateCommentVisible()
            && !isCodeDebugVisible()
            && !isUtGenerateVisible(psiElement)
            && !isCodeOptimizeVisible();
    }

    private static boolean isVisible(String isChecked) {
        // An empty or null stored value means the switch was never set. In that case, if
        // VersionUtil.defaultEnableGutter() allows it, CommonSwitchEnum.enable.value is used
        // instead.
        if (ObjectUtils.isEmpty(isChecked) && VersionUtil.defaultEnableGutter()) {
            isChecked = CommonSwitchEnum.enable.value;
        }
        // Boolean.parseBoolean is true only for "true" in any letter case. For example, a stored
        // "false", or an empty value while the default is off, hides the item.
        return Boolean.parseBoolean(isChecked);
    }

    public static boolean isDiffView(PsiElement element) {
        // True for elements whose file is an in-memory LightVirtualFile. A null virtual file fails
        // the instanceof test and yields false, and subclasses skip elements that return true.
        return element.getContainingFile().getVirtualFile() instanceof LightVirtualFile;
    }

    private static TextRange getCleanTextRange(@NotNull PsiElement element) {
        // The range starts at getTextOffset, which for named PSI elements points at the name
        // rather than the element start, and ends at the element end.
        int startOffset = element.getTextOffset();
        int endOffset = element.getTextRange().getEndOffset();
        // Both loops widen the range only over comment siblings that touch the element directly.
        // The first non-comment sibling, such as a whitespace node, ends the loop. Example: an
        // element at 100..150 with text offset 110 and an adjacent preceding comment at 80..98
        // gives 80..150; with whitespace in between, the result is 110..150.
        for (PsiElement sibling = element.getPrevSibling(); sibling instanceof PsiComment;
             sibling = sibling.getPrevSibling()) {
            startOffset = sibling.getTextRange().getStartOffset();
        }

        for (PsiElement sibling = element.getNextSibling(); sibling instanceof PsiComment;
             sibling = sibling.getNextSibling()) {
            endOffset = sibling.getTextRange().getEndOffset();
        }

        return new TextRange(startOffset, endOffset);
    }

    @Nullable(
        "null means disabled"
    )
    @GutterName
    @Override
    public String getName() {
        // With no name, this provider has no entry in the platform's gutter icon settings, so the
        // icon is governed only by the feature switches above.
        return null;
    }

}
