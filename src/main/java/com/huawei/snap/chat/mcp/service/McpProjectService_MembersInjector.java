/*
 * Implements Dagger's MembersInjector for McpProjectService. It holds one Provider for each
 * injected field. injectMembers takes a value from each provider and assigns it straight to the
 * matching package-private field, which works because both classes share a package. The static
 * per-field methods allow setting a single field without a full injector instance.
 */
package com.huawei.snap.chat.mcp.service;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class McpProjectService_MembersInjector implements MembersInjector<McpProjectService> {
  // One provider per injected field; each is queried on every injectMembers call, not once at
  // construction.
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public McpProjectService_MembersInjector(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.loadFromConfigProvider = loadFromConfigProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  // Static factory equivalent to the constructor, taking the same three providers in the same
  // order.
  public static MembersInjector<McpProjectService> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new McpProjectService_MembersInjector(mcpServerRegistryProvider, loadFromConfigProvider, mcpConfigurationRepositoryProvider);
  }

  @Override
  public void injectMembers(McpProjectService instance) {
    // Fields are set in the order registry, loader, repository. Whether get() returns a shared or
    // a new object depends on how each binding is scoped.
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    injectLoadFromConfig(instance, loadFromConfigProvider.get());
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
  }

  // The annotation records the fully qualified field this method writes.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.service.McpProjectService.mcpServerRegistry")
  public static void injectMcpServerRegistry(McpProjectService instance,
      McpServerRegistry mcpServerRegistry) {
    instance.mcpServerRegistry = mcpServerRegistry;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.service.McpProjectService.loadFromConfig")
  public static void injectLoadFromConfig(McpProjectService instance,
      LoadServersFromConfigurationUseCase loadFromConfig) {
    instance.loadFromConfig = loadFromConfig;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.service.McpProjectService.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(McpProjectService instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }
}
