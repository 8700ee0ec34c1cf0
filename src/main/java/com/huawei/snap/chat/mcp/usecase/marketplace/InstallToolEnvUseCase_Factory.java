/*
 * Builds InstallToolEnvUseCase for Dagger: get calls the no-argument constructor, then fills the
 * four fields through the static setters of InstallToolEnvUseCase_MembersInjector, reading each
 * dependency from its Provider.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.usecase.StartServerUseCase;
import com.huawei.snap.chat.mcp.usecase.StopServerUseCase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class InstallToolEnvUseCase_Factory implements Factory<InstallToolEnvUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  private final Provider<StopServerUseCase> stopServerProvider;

  private final Provider<StartServerUseCase> startServerUseCaseProvider;

  public InstallToolEnvUseCase_Factory(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<StartServerUseCase> startServerUseCaseProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
    this.stopServerProvider = stopServerProvider;
    this.startServerUseCaseProvider = startServerUseCaseProvider;
  }

  @Override
  public InstallToolEnvUseCase get() {
    // Each call builds a new object and calls every provider's get again; the scope recorded in
    // ScopeMetadata is not applied inside this method.
    InstallToolEnvUseCase instance = newInstance();
    // Injection happens after construction, so the constructor body cannot use these fields; the
    // four setters do not depend on each other's order.
    InstallToolEnvUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    InstallToolEnvUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    InstallToolEnvUseCase_MembersInjector.injectStopServer(instance, stopServerProvider.get());
    InstallToolEnvUseCase_MembersInjector.injectStartServerUseCase(instance, startServerUseCaseProvider.get());
    return instance;
  }

  public static InstallToolEnvUseCase_Factory create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<StartServerUseCase> startServerUseCaseProvider) {
    // The providers are only stored here; no dependency is resolved until get runs.
    return new InstallToolEnvUseCase_Factory(mcpServerRegistryProvider, mcpConfigurationRepositoryProvider, stopServerProvider, startServerUseCaseProvider);
  }

  public static InstallToolEnvUseCase newInstance() {
    // The returned object has all four injected fields null, so they must be set before handle
    // reaches a server restart.
    return new InstallToolEnvUseCase();
  }
}
