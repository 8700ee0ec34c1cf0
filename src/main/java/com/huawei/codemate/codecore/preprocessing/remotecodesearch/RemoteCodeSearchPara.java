/*
 * Carries two flags fixed at construction: whether remote code search is on and whether
 * retrieval-only mode is on.
 */
package com.huawei.codemate.codecore.preprocessing.remotecodesearch;

public class RemoteCodeSearchPara {
    public boolean isRemoteCodeSearchEnabled;
    public boolean isRetrievalOnlyEnabled;

    public RemoteCodeSearchPara(boolean isRemoteCodeSearchEnabled, boolean isRetrievalOnlyEnabled) {
        this.isRemoteCodeSearchEnabled = isRemoteCodeSearchEnabled;
        this.isRetrievalOnlyEnabled = isRetrievalOnlyEnabled;
    }
}
