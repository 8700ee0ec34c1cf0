/*
 * Builds McpFileConfigurationSourceImpl objects for the injection framework. get asks the held
 * provider for the URI bound under the name sourceUri and passes it to newInstance, so every call
 * yields a new source. create and newInstance build the factory or the object without the
 * framework.
 */
package com.huawei.snap.chat.mcp.source;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.net.URI;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class McpFileConfigurationSourceImpl_Factory implements Factory<McpFileConfigurationSourceImpl> {
  private final Provider<URI> uriProvider;

  public McpFileConfigurationSourceImpl_Factory(Provider<URI> uriProvider) {
    this.uriProvider = uriProvider;
  }

  @Override
  public McpFileConfigurationSourceImpl get() {
    return newInstance(uriProvider.get());
  }

  public static McpFileConfigurationSourceImpl_Factory create(Provider<URI> uriProvider) {
    return new McpFileConfigurationSourceImpl_Factory(uriProvider);
  }

  public static McpFileConfigurationSourceImpl newInstance(URI uri) {
    return new McpFileConfigurationSourceImpl(uri);
  }
}
