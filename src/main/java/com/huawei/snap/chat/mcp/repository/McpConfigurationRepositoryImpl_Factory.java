/*
 * Dagger factory that builds a new McpConfigurationRepositoryImpl on each get(), taking the source
 * from its provider at that moment.
 */
package com.huawei.snap.chat.mcp.repository;

import com.huawei.snap.chat.mcp.source.McpConfigurationSource;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class McpConfigurationRepositoryImpl_Factory implements Factory<McpConfigurationRepositoryImpl> {
  private final Provider<McpConfigurationSource> mcpSourceProvider;

  public McpConfigurationRepositoryImpl_Factory(Provider<McpConfigurationSource> mcpSourceProvider) {
    this.mcpSourceProvider = mcpSourceProvider;
  }

  @Override
  public McpConfigurationRepositoryImpl get() {
    // The provider is asked on every call, so whether repositories share one source depends on
    // that provider.
    return newInstance(mcpSourceProvider.get());
  }

  public static McpConfigurationRepositoryImpl_Factory create(
      Provider<McpConfigurationSource> mcpSourceProvider) {
    return new McpConfigurationRepositoryImpl_Factory(mcpSourceProvider);
  }

  /**
   * Builds the repository directly from a given source, without any provider.
   */
  public static McpConfigurationRepositoryImpl newInstance(McpConfigurationSource mcpSource) {
    return new McpConfigurationRepositoryImpl(mcpSource);
  }
}
