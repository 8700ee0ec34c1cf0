/*
 * Fills a ServerManagementUtil's two package-visible fields, the server registry and the
 * configuration repository, from providers. The constructor and create only store the providers.
 * Each injectMembers call asks both providers for a value, so whether instances share one registry
 * depends on how those providers are scoped.
 */
package com.huawei.snap.chat.mcp;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class ServerManagementUtil_MembersInjector implements MembersInjector<ServerManagementUtil> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public ServerManagementUtil_MembersInjector(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  public static MembersInjector<ServerManagementUtil> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new ServerManagementUtil_MembersInjector(mcpServerRegistryProvider, mcpConfigurationRepositoryProvider);
  }

  /**
   * Sets the registry first, then the configuration repository, calling get on each provider for
   * every instance injected.
   */
  @Override
  public void injectMembers(ServerManagementUtil instance) {
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
  }

  /**
   * The static setters let a caller set one field directly with a value it already holds, without
   * going through the providers.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.ServerManagementUtil.mcpServerRegistry")
  public static void injectMcpServerRegistry(ServerManagementUtil instance,
      McpServerRegistry mcpServerRegistry) {
    instance.mcpServerRegistry = mcpServerRegistry;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.ServerManagementUtil.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(ServerManagementUtil instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }
}
