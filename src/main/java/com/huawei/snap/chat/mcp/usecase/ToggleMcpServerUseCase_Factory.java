/*
 * Builds ToggleMcpServerUseCase instances for Dagger: get() creates the object with its
 * no-argument constructor, then fills its three injected fields from the held providers through
 * the members injector's static setters. Every get() call makes a new use-case object.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ToggleMcpServerUseCase_Factory implements Factory<ToggleMcpServerUseCase> {
  /**
   * Supply the registry, configuration repository and loader values; each is asked once per get().
   */
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  public ToggleMcpServerUseCase_Factory(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
    this.loadFromConfigProvider = loadFromConfigProvider;
  }

  @Override
  public ToggleMcpServerUseCase get() {
    // Construction comes first because the fields are assigned on the finished object, and the use
    // case's constructor sets none of them.
    ToggleMcpServerUseCase instance = newInstance();
    ToggleMcpServerUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    ToggleMcpServerUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    ToggleMcpServerUseCase_MembersInjector.injectLoadFromConfig(instance, loadFromConfigProvider.get());
    return instance;
  }

  /**
   * Static entry point that wraps the three providers, equivalent to calling the constructor.
   */
  public static ToggleMcpServerUseCase_Factory create(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider) {
    return new ToggleMcpServerUseCase_Factory(mcpServerRegistryProvider, mcpConfigurationRepositoryProvider, loadFromConfigProvider);
  }

  /**
   * Plain construction with no injection; the fields still have to be set before handle can use
   * them.
   */
  public static ToggleMcpServerUseCase newInstance() {
    return new ToggleMcpServerUseCase();
  }
}
