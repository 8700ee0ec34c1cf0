/*
 * Holds the text of a definition with its comment and, when the three-argument constructor is
 * used, a signature string; otherwise signatureStr stays null.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

public class DefinitionContext {
     public String definition;
     public String commentString;

     public String signatureStr;
    public DefinitionContext(String definition, String commentString) {
        this.definition = definition;
        this.commentString = commentString;
    }
    public DefinitionContext(String definition, String commentString, String signatureStr) {
        this.definition = definition;
        this.commentString = commentString;
        this.signatureStr = signatureStr;
    }

}
