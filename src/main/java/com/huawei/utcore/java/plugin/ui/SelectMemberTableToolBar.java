/*
 * Builds a toolbar panel above a member selection table. It holds select-all, select-none and
 * invert buttons, a count label, a search field and a help label, and it keeps a running list of
 * chosen members across searches. Typing in the search field refilters the table rows by display
 * name and restores each row's check mark from that list. The buttons rewrite the check column and
 * then call refreshSelected. refreshSelected merges the visible checks into the list, updates the
 * count label and runs every registered callback, so callbacks read the updated list through
 * getSelectedMember.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.PsiMember;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.ui.MemberSelectionTable;
import com.intellij.refactoring.util.classMembers.MemberInfo;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.SearchTextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXButton;
import org.jetbrains.annotations.NotNull;

/**
 * dialog顶部按钮栏
 *
 */
public class SelectMemberTableToolBar extends JPanel {
    /**
     * 全选
     */
    private JXButton allButton = new JXButton(I18nBundle.message("ut.select.all"));

    /**
     * 取消全选
     */
    private JXButton noneButton = new JXButton(I18nBundle.message("ut.select.none"));

    /**
     * 反选
     */
    private JXButton invertButton = new JXButton(I18nBundle.message("ut.select.invert"));

    /**
     * 已选提示
     */
    private JLabel countLabel = new JLabel(I18nBundle.message("ut.selected"));

    /**
     * 所有成员
     */
    private List<MemberInfo> allMemberInfos;

    /**
     * 所有成员
     */
    private Map<String, PsiMember> allMemberMaps;

    /**
     * 当前表格
     */
    private final MemberSelectionTable myTable;

    /**
     * 已选
     */
    private List<PsiMember> selectedMember;

    /**
     * 回调
     */
    private List<Runnable> selectedChangeCallbacks = new ArrayList<>();

    /**
     * 帮助
     */
    private ContextHelpLabel helpLabel = ContextHelpLabel.create("");

    /**
     * Stores the given list and table references as they are and builds a display name to member
     * lookup, which getCurrentTableClasses uses to turn column 1 text back into members. The
     * caller's selectedMember list is used only until the first refreshSelected, which swaps in a
     * new list.
     */
    public SelectMemberTableToolBar(List<MemberInfo> allMemberInfos, MemberSelectionTable myTable,
            List<PsiMember> selectedMember) {
        this.allMemberInfos = allMemberInfos;
        this.myTable = myTable;
        this.selectedMember = selectedMember;
        // Collectors.toMap throws on a repeated key, so members are first filtered by display name
        // and each name maps to a single member.
        this.allMemberMaps = allMemberInfos.stream().filter(CommonUtil.distinctByKey(MemberInfoBase::getDisplayName)).collect(
                Collectors.toMap(MemberInfoBase::getDisplayName, MemberInfoBase::getMember));
        // Runs after all fields are set, because the listeners it attaches read them.
        initToolBar();
    }

    /**
     * Fixes each control's width while keeping its natural height, then lays the controls out left
     * to right with 8 pixel gaps and wires the buttons last.
     */
    private void initToolBar() {
        this.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        this.setLayout(new FlowLayout(FlowLayout.LEADING, 8, 0));
        allButton.setPreferredSize(new Dimension(60, UIUtils.getHeight(allButton)));
        noneButton.setPreferredSize(new Dimension(60, UIUtils.getHeight(noneButton)));
        invertButton.setPreferredSize(new Dimension(60, UIUtils.getHeight(invertButton)));
        countLabel.setPreferredSize(new Dimension(120, UIUtils.getHeight(countLabel)));
        allButton.setToolTipText(allButton.getText());
        noneButton.setToolTipText(noneButton.getText());
        invertButton.setToolTipText(invertButton.getText());
        this.add(allButton);
        this.add(noneButton);
        this.add(invertButton);
        this.add(countLabel);
        this.add(searchBar());
        this.add(helpLabel);
        // The label is created with empty text, so it stays hidden until setHelpText swaps in a
        // label that has content.
        helpLabel.setVisible(false);
        addButtonListener();
    }

    /**
     * The replacement is appended, so it stays at the end of the row, and unlike the initial label
     * it is not set hidden here.
     */
    public void setHelpText(String describe) {
        this.remove(helpLabel);
        helpLabel = ContextHelpLabel.create(describe);
        this.add(helpLabel);
    }

    /**
     * Returns the field's current list. After each refreshSelected this is a new list, so a
     * reference obtained earlier goes stale.
     */
    public List<PsiMember> getSelectedMember() {
        return selectedMember;
    }

    /**
     * 已选改变后的回调
     *
     * @param selectedChangeCallbacks 回调
     */
    public void setSelectedChangeCallback(Runnable selectedChangeCallbacks) {
        // Appends rather than replaces, so a runnable added twice runs twice. Null entries are
        // accepted and skipped when the callbacks run.
        this.selectedChangeCallbacks.add(selectedChangeCallbacks);
    }

    /**
     * Adds after any existing callbacks, and refreshSelected runs them in insertion order. A null
     * list makes addAll throw NullPointerException.
     */
    public void setSelectedChangeCallbacks(List<Runnable> selectedChangeCallbacks) {
        this.selectedChangeCallbacks.addAll(selectedChangeCallbacks);
    }

    /**
     * Gives the field a fixed width of 203 while keeping its natural height. Every insert, removal
     * or change in its document refilters the table.
     */
    private SearchTextField searchBar() {
        SearchTextField searchBar = new SearchTextField();
        searchBar.setPreferredSize(new Dimension(203, UIUtils.getHeight(searchBar)));
        Document document = searchBar.getTextEditor().getDocument();
        document.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent event) {
                searchTextChanged(event);
            }
        });
        return searchBar;
    }

    /**
     * The handlers react to mousePressed, so they fire on the press itself and only for mouse
     * input. Each handler first checks allButton's enabled state.
     */
    private void addButtonListener() {
        allButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (!allButton.isEnabled()) {
                    return;
                }
                setSelectStatus(true);
            }
        });
        noneButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (!allButton.isEnabled()) {
                    return;
                }
                setSelectStatus(false);
            }
        });
        invertButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (!allButton.isEnabled()) {
                    return;
                }
                // Flips only column 0 cells that hold a Boolean. The rows are the current search
                // result, so members hidden by the filter keep their state in selectedMember.
                for (int i = 0; i < myTable.getRowCount(); i++) {
                    Object value = myTable.getValueAt(i, 0);
                    if (value instanceof Boolean) {
                        myTable.setValueAt(!((Boolean) value), i, 0);
                    }
                }
                refreshSelected();
            }
        });
    }

    /**
     * Writes the same value into column 0 of every visible row and then merges the result, so rows
     * filtered out by the search keep their previous state.
     */
    private void setSelectStatus(boolean isSelected) {
        int rowCount = myTable.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            myTable.setValueAt(isSelected, i, 0);
        }
        refreshSelected();
    }

    /**
     * Drops every chosen member whose display name is shown in the table, then appends the members
     * checked there now. For example, chosen {A, B} with the table filtered to {B, C} and only C
     * checked gives {A}, then {A, C}, and the label shows 2 over the total member count. Members
     * outside the current filter keep their state, and visible rows are matched by display name,
     * not by identity.
     */
    public void refreshSelected() {
        List<PsiMember> currentSelected = getCurrentTableSelected();
        List<String> currentTableMembers = getCurrentTableClasses().stream()
                .map(member -> new MemberInfo(member).getDisplayName())
                .collect(Collectors.toList());
        // Builds a new list instead of editing the old one in place.
        selectedMember = selectedMember.stream().map(MemberInfo::new)
                .filter(en -> !currentTableMembers.contains(en.getDisplayName()))
                .map(MemberInfoBase::getMember)
                .collect(Collectors.toList());
        selectedMember.addAll(currentSelected);
        String text = I18nBundle.message("ut.selected") + ": " + selectedMember.size() + "/" + allMemberInfos.size();
        countLabel.setText(text);
        // Runs after the list and label are updated, so callbacks see the merged selection.
        for (Runnable selectedChangeCallback : selectedChangeCallbacks) {
            if (selectedChangeCallback != null) {
                selectedChangeCallback.run();
            }
        }
    }

    /**
     * Treats column 1 as the display name and skips cells that are not Strings.
     */
    private List<PsiMember> getCurrentTableClasses() {
        List<PsiMember> allMembers = new ArrayList<>();
        for (int i = 0; i < myTable.getRowCount(); i++) {
            Object displayName = myTable.getValueAt(i, 1);
            if (displayName instanceof String) {
                allMembers.add(allMemberMaps.get(displayName));
            }
        }
        return allMembers;
    }

    private List<PsiMember> getCurrentTableSelected() {
        return myTable.getSelectedMemberInfos().stream()
                .map(MemberInfoBase::getMember)
                .collect(Collectors.toList());
    }

    /**
     * Lower-cases the whole field text with Locale.ROOT and keeps the members whose lower-cased
     * display name contains it, so "foo" matches "getFoo". Blank input, including only spaces,
     * shows the full list. Newly set rows carry no check state, so column 0 is filled from
     * selectedMember, with row i matching index i of matched. The count label is not refreshed
     * here.
     */
    private void searchTextChanged(DocumentEvent event) {
        Document doc = event.getDocument();
        try {
            String classNameInput = doc.getText(0, doc.getLength()).toLowerCase(Locale.ROOT);
            List<MemberInfo> matched;
            if (StringUtils.isNotBlank(classNameInput)) {
                matched = allMemberInfos.stream()
                        .filter(en -> en.getDisplayName().toLowerCase(Locale.ROOT).contains(classNameInput))
                        .collect(Collectors.toList());
            } else {
                matched = allMemberInfos;
            }
            myTable.setMemberInfos(matched);
            // When nothing matches, the whole table is hidden rather than shown empty.
            myTable.setVisible(!matched.isEmpty());
            for (int i = 0; i < matched.size(); i++) {
                PsiMember member = matched.get(i).getMember();
                // This uses PsiMember equality through List.contains, while refreshSelected
                // matches visible rows by display name.
                if (selectedMember.contains(member)) {
                    myTable.setValueAt(true, i, 0);
                } else {
                    myTable.setValueAt(false, i, 0);
                }
            }
        } catch (BadLocationException e) {
            // If reading the text fails, the table is left unchanged and the error is only logged.
            LogUtil.error("searchTextChanged error", e);
        }
    }

    /**
     * 禁用工具栏
     */
    public void disableToolbar() {
        // The select-none button, search field and count label stay visible.
        allButton.setVisible(false);
        invertButton.setVisible(false);
    }
}
