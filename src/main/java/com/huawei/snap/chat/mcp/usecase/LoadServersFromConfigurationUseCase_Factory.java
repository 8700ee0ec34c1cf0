/*
 * Builds LoadServersFromConfigurationUseCase objects for Dagger: get() calls the no-argument
 * constructor and then fills the four dependency fields through
 * LoadServersFromConfigurationUseCase_MembersInjector, taking each value from its Provider. The
 * fields are set only after construction, so the use case's constructor cannot rely on them.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Records the Singleton scope for Dagger, but get() itself still makes a new use case on every
 * call.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class LoadServersFromConfigurationUseCase_Factory implements Factory<LoadServersFromConfigurationUseCase> {
  /**
   * Supplies the StartServerUseCase that is written into the startServer field on each get().
   */
  private final Provider<StartServerUseCase> startServerProvider;

  private final Provider<StopServerUseCase> stopServerProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  public LoadServersFromConfigurationUseCase_Factory(
      Provider<StartServerUseCase> startServerProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    this.startServerProvider = startServerProvider;
    this.stopServerProvider = stopServerProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
  }

  @Override
  public LoadServersFromConfigurationUseCase get() {
    // The constructor takes no arguments, so every dependency arrives by field injection in the
    // four lines below, in the order start, stop, configuration repository, registry.
    LoadServersFromConfigurationUseCase instance = newInstance();
    LoadServersFromConfigurationUseCase_MembersInjector.injectStartServer(instance, startServerProvider.get());
    LoadServersFromConfigurationUseCase_MembersInjector.injectStopServer(instance, stopServerProvider.get());
    LoadServersFromConfigurationUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    LoadServersFromConfigurationUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    return instance;
  }

  public static LoadServersFromConfigurationUseCase_Factory create(
      Provider<StartServerUseCase> startServerProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    return new LoadServersFromConfigurationUseCase_Factory(startServerProvider, stopServerProvider, mcpConfigurationRepositoryProvider, mcpServerRegistryProvider);
  }

  /**
   * Returns a bare instance whose injected fields stay null until the members injector fills them.
   */
  public static LoadServersFromConfigurationUseCase newInstance() {
    return new LoadServersFromConfigurationUseCase();
  }
}
