/*
 * Builds McpUrlConfigurationSourceImpl objects for the injection framework. get asks the held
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
public final class McpUrlConfigurationSourceImpl_Factory implements Factory<McpUrlConfigurationSourceImpl> {
  private final Provider<URI> uriProvider;

  public McpUrlConfigurationSourceImpl_Factory(Provider<URI> uriProvider) {
    this.uriProvider = uriProvider;
  }

  @Override
  public McpUrlConfigurationSourceImpl get() {
    return newInstance(uriProvider.get());
  }

  public static McpUrlConfigurationSourceImpl_Factory create(Provider<URI> uriProvider) {
    return new McpUrlConfigurationSourceImpl_Factory(uriProvider);
  }

  public static McpUrlConfigurationSourceImpl newInstance(URI uri) {
    return new McpUrlConfigurationSourceImpl(uri);
  }
}
