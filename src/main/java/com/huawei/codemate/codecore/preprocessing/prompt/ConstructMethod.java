/*
 * Holds the method_name and parameters read from a template's construction_method object.
 * CodeGenPromptTemplate reads only the parameters when assembling the prompt.
 */
package com.huawei.codemate.codecore.preprocessing.prompt;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConstructMethod {

    @Expose
    @SerializedName("method_name")
    public String methodName;

    @Expose
    public ConstructParameters parameters;

    public ConstructMethod() {
    }

    public String getMethodName() {
        return methodName;
    }

    public ConstructParameters getConstructParameters() {
        return parameters;
    }
}
