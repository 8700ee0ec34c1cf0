/*
 * Holds eighteen values (fifteen strings, two string sets and one string list) as a plain mutable
 * bean with one getter and one setter per field. No method derives one field from another: each
 * setter only replaces the stored reference and each getter hands it back unchanged. equals,
 * hashCode and toString all walk the same eighteen fields in declaration order, so two snippets
 * are equal only when every field matches, and equal snippets always hash alike. No call order is
 * required.
 */
package com.huawei.snap.chat.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContextSnippet {
    /**
     * Fourteen of the fifteen string fields start as the empty string, so their getters return
     * non-null until a setter passes null; manualComment is the one string left null by default.
     */
    private String className = "";
    private String functionName = "";
    private String packagePath = "";

    // 作用域： 当前行及其前后行
    private String currentLine = "";
    private String beforeLine = "";
    private String afterLine = "";
    private String functionSignature = "";
    private String beforePhase = "";
    private String afterPhase = "";
    private String beforeLines = "";
    private String afterLines = "";
    private String functionComment = "";
    private String codeType = "";

    // class field
    private Set<String> allFieldList = new HashSet<>();

    /**
     * Starts null, unlike allFieldList which starts as an empty HashSet, so callers must
     * null-check it before iterating unless setAllFunctionList has stored a non-null list.
     */
    private List<String> allFunctionList;

    /**
     * Also starts null until setCurrentLineClasses is called.
     */
    private Set<String> currentLineClasses;

    // class signature
    private String classSignature = "";

    /**
     * Defaults to null rather than "", so a fresh snippet and one whose manualComment was set to
     * "" are unequal and hash differently.
     */
    private String manualComment;

    public String getClassName() {
        return this.className;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public String getPackagePath() {
        return this.packagePath;
    }

    public String getCurrentLine() {
        return this.currentLine;
    }

    public String getBeforeLine() {
        return this.beforeLine;
    }

    public String getAfterLine() {
        return this.afterLine;
    }

    public String getFunctionSignature() {
        return this.functionSignature;
    }

    public String getBeforePhase() {
        return this.beforePhase;
    }

    public String getAfterPhase() {
        return this.afterPhase;
    }

    public String getBeforeLines() {
        return this.beforeLines;
    }

    public String getAfterLines() {
        return this.afterLines;
    }

    public String getFunctionComment() {
        return this.functionComment;
    }

    public String getCodeType() {
        return this.codeType;
    }

    /**
     * Returns the stored set itself, not a copy, so adding to or removing from it changes this
     * snippet's equals and hashCode results.
     */
    public Set<String> getAllFieldList() {
        return this.allFieldList;
    }

    public List<String> getAllFunctionList() {
        return this.allFunctionList;
    }

    public Set<String> getCurrentLineClasses() {
        return this.currentLineClasses;
    }

    public String getClassSignature() {
        return this.classSignature;
    }

    public String getManualComment() {
        return this.manualComment;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    public void setCurrentLine(String currentLine) {
        this.currentLine = currentLine;
    }

    public void setBeforeLine(String beforeLine) {
        this.beforeLine = beforeLine;
    }

    public void setAfterLine(String afterLine) {
        this.afterLine = afterLine;
    }

    public void setFunctionSignature(String functionSignature) {
        this.functionSignature = functionSignature;
    }

    public void setBeforePhase(String beforePhase) {
        this.beforePhase = beforePhase;
    }

    public void setAfterPhase(String afterPhase) {
        this.afterPhase = afterPhase;
    }

    public void setBeforeLines(String beforeLines) {
        this.beforeLines = beforeLines;
    }

    public void setAfterLines(String afterLines) {
        this.afterLines = afterLines;
    }

    public void setFunctionComment(String functionComment) {
        this.functionComment = functionComment;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    /**
     * Stores the caller's reference directly, so later changes made through that reference show up
     * here; passing null replaces the default empty set with null.
     */
    public void setAllFieldList(Set<String> allFieldList) {
        this.allFieldList = allFieldList;
    }

    public void setAllFunctionList(List<String> allFunctionList) {
        this.allFunctionList = allFunctionList;
    }

    public void setCurrentLineClasses(Set<String> currentLineClasses) {
        this.currentLineClasses = currentLineClasses;
    }

    public void setClassSignature(String classSignature) {
        this.classSignature = classSignature;
    }

    public void setManualComment(String manualComment) {
        this.manualComment = manualComment;
    }

    /**
     * Compares the fields in declaration order and returns false at the first mismatch; the other
     * object must be a ContextSnippet, or a subclass, that also accepts this one through canEqual.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ContextSnippet)) return false;
        final ContextSnippet other = (ContextSnippet) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$className = this.getClassName();
        final Object other$className = other.getClassName();
        // Null-safe test repeated for every field: two nulls match, a null and a non-null never
        // do, otherwise the value's own equals decides.
        if (this$className == null ? other$className != null : !this$className.equals(other$className)) return false;
        final Object this$functionName = this.getFunctionName();
        final Object other$functionName = other.getFunctionName();
        if (this$functionName == null ? other$functionName != null : !this$functionName.equals(other$functionName))
            return false;
        final Object this$packagePath = this.getPackagePath();
        final Object other$packagePath = other.getPackagePath();
        if (this$packagePath == null ? other$packagePath != null : !this$packagePath.equals(other$packagePath))
            return false;
        final Object this$currentLine = this.getCurrentLine();
        final Object other$currentLine = other.getCurrentLine();
        if (this$currentLine == null ? other$currentLine != null : !this$currentLine.equals(other$currentLine))
            return false;
        final Object this$beforeLine = this.getBeforeLine();
        final Object other$beforeLine = other.getBeforeLine();
        if (this$beforeLine == null ? other$beforeLine != null : !this$beforeLine.equals(other$beforeLine))
            return false;
        final Object this$afterLine = this.getAfterLine();
        final Object other$afterLine = other.getAfterLine();
        if (this$afterLine == null ? other$afterLine != null : !this$afterLine.equals(other$afterLine))
            return false;
        final Object this$functionSignature = this.getFunctionSignature();
        final Object other$functionSignature = other.getFunctionSignature();
        if (this$functionSignature == null ? other$functionSignature != null : !this$functionSignature.equals(other$functionSignature))
            return false;
        final Object this$beforePhase = this.getBeforePhase();
        final Object other$beforePhase = other.getBeforePhase();
        if (this$beforePhase == null ? other$beforePhase != null : !this$beforePhase.equals(other$beforePhase))
            return false;
        final Object this$afterPhase = this.getAfterPhase();
        final Object other$afterPhase = other.getAfterPhase();
        if (this$afterPhase == null ? other$afterPhase != null : !this$afterPhase.equals(other$afterPhase))
            return false;
        final Object this$beforeLines = this.getBeforeLines();
        final Object other$beforeLines = other.getBeforeLines();
        if (this$beforeLines == null ? other$beforeLines != null : !this$beforeLines.equals(other$beforeLines))
            return false;
        final Object this$afterLines = this.getAfterLines();
        final Object other$afterLines = other.getAfterLines();
        if (this$afterLines == null ? other$afterLines != null : !this$afterLines.equals(other$afterLines))
            return false;
        final Object this$functionComment = this.getFunctionComment();
        final Object other$functionComment = other.getFunctionComment();
        if (this$functionComment == null ? other$functionComment != null : !this$functionComment.equals(other$functionComment))
            return false;
        final Object this$codeType = this.getCodeType();
        final Object other$codeType = other.getCodeType();
        if (this$codeType == null ? other$codeType != null : !this$codeType.equals(other$codeType)) return false;
        // Set equality ignores order and implementation, so a HashSet and a TreeSet holding the
        // same names count as equal.
        final Object this$allFieldList = this.getAllFieldList();
        final Object other$allFieldList = other.getAllFieldList();
        if (this$allFieldList == null ? other$allFieldList != null : !this$allFieldList.equals(other$allFieldList))
            return false;
        final Object this$allFunctionList = this.getAllFunctionList();
        final Object other$allFunctionList = other.getAllFunctionList();
        // List equality is order-sensitive: ["a","b"] and ["b","a"] make two otherwise identical
        // snippets unequal.
        if (this$allFunctionList == null ? other$allFunctionList != null : !this$allFunctionList.equals(other$allFunctionList))
            return false;
        final Object this$currentLineClasses = this.getCurrentLineClasses();
        final Object other$currentLineClasses = other.getCurrentLineClasses();
        if (this$currentLineClasses == null ? other$currentLineClasses != null : !this$currentLineClasses.equals(other$currentLineClasses))
            return false;
        final Object this$classSignature = this.getClassSignature();
        final Object other$classSignature = other.getClassSignature();
        if (this$classSignature == null ? other$classSignature != null : !this$classSignature.equals(other$classSignature))
            return false;
        final Object this$manualComment = this.getManualComment();
        final Object other$manualComment = other.getManualComment();
        if (this$manualComment == null ? other$manualComment != null : !this$manualComment.equals(other$manualComment))
            return false;
        // Reached only when all eighteen fields matched.
        return true;
    }

    /**
     * Accepts any ContextSnippet, subclasses included; equals calls it on the other object, so a
     * subclass whose override rejects plain snippets makes equality fail from both sides and
     * equals stays symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ContextSnippet;
    }

    @Override
    public int hashCode() {
        // Combines the same eighteen fields that equals compares, in the same order, so snippets
        // that are equal always produce the same hash.
        final int PRIME = 59;
        int result = 1;
        final Object $className = this.getClassName();
        // Worked example: with the default className "", whose hash is 0, result becomes 1 * 59 +
        // 0 = 59; a null className would give 1 * 59 + 43 = 102 instead.
        result = result * PRIME + ($className == null ? 43 : $className.hashCode());
        final Object $functionName = this.getFunctionName();
        // With functionName also "", result becomes 59 * 59 + 0 = 3481; each further field
        // multiplies the running value by 59 again before adding its own hash.
        result = result * PRIME + ($functionName == null ? 43 : $functionName.hashCode());
        final Object $packagePath = this.getPackagePath();
        result = result * PRIME + ($packagePath == null ? 43 : $packagePath.hashCode());
        final Object $currentLine = this.getCurrentLine();
        result = result * PRIME + ($currentLine == null ? 43 : $currentLine.hashCode());
        final Object $beforeLine = this.getBeforeLine();
        result = result * PRIME + ($beforeLine == null ? 43 : $beforeLine.hashCode());
        final Object $afterLine = this.getAfterLine();
        result = result * PRIME + ($afterLine == null ? 43 : $afterLine.hashCode());
        final Object $functionSignature = this.getFunctionSignature();
        result = result * PRIME + ($functionSignature == null ? 43 : $functionSignature.hashCode());
        final Object $beforePhase = this.getBeforePhase();
        result = result * PRIME + ($beforePhase == null ? 43 : $beforePhase.hashCode());
        final Object $afterPhase = this.getAfterPhase();
        result = result * PRIME + ($afterPhase == null ? 43 : $afterPhase.hashCode());
        final Object $beforeLines = this.getBeforeLines();
        result = result * PRIME + ($beforeLines == null ? 43 : $beforeLines.hashCode());
        final Object $afterLines = this.getAfterLines();
        result = result * PRIME + ($afterLines == null ? 43 : $afterLines.hashCode());
        final Object $functionComment = this.getFunctionComment();
        result = result * PRIME + ($functionComment == null ? 43 : $functionComment.hashCode());
        final Object $codeType = this.getCodeType();
        result = result * PRIME + ($codeType == null ? 43 : $codeType.hashCode());
        final Object $allFieldList = this.getAllFieldList();
        // Collection hashes come from their contents, so mutating a stored set or list after the
        // snippet is placed in a hash-based collection changes its hash and the snippet may no
        // longer be found there.
        result = result * PRIME + ($allFieldList == null ? 43 : $allFieldList.hashCode());
        final Object $allFunctionList = this.getAllFunctionList();
        result = result * PRIME + ($allFunctionList == null ? 43 : $allFunctionList.hashCode());
        final Object $currentLineClasses = this.getCurrentLineClasses();
        result = result * PRIME + ($currentLineClasses == null ? 43 : $currentLineClasses.hashCode());
        final Object $classSignature = this.getClassSignature();
        result = result * PRIME + ($classSignature == null ? 43 : $classSignature.hashCode());
        final Object $manualComment = this.getManualComment();
        result = result * PRIME + ($manualComment == null ? 43 : $manualComment.hashCode());
        // The int arithmetic overflows and wraps silently across the eighteen steps; only the
        // spread of resulting values matters, not their size.
        return result;
    }

    @Override
    public String toString() {
        // Concatenates every field in declaration order; null fields print as "null" and
        // collections use their own toString, so the output grows with the length of any
        // multi-line text stored in the fields.
        return "ContextSnippet(className=" + this.getClassName() + ", functionName=" + this.getFunctionName() + ", packagePath=" + this.getPackagePath() + ", currentLine=" + this.getCurrentLine() + ", beforeLine=" + this.getBeforeLine() + ", afterLine=" + this.getAfterLine() + ", functionSignature=" + this.getFunctionSignature() + ", beforePhase=" + this.getBeforePhase() + ", afterPhase=" + this.getAfterPhase() + ", beforeLines=" + this.getBeforeLines() + ", afterLines=" + this.getAfterLines() + ", functionComment=" + this.getFunctionComment() + ", codeType=" + this.getCodeType() + ", allFieldList=" + this.getAllFieldList() + ", allFunctionList=" + this.getAllFunctionList() + ", currentLineClasses=" + this.getCurrentLineClasses() + ", classSignature=" + this.getClassSignature() + ", manualComment=" + this.getManualComment() + ")";
    }
}
