/*
 * Produces DeleteServerUseCase objects for the injection framework. get builds one with the
 * no-argument constructor and then fills its four injected fields through
 * DeleteServerUseCase_MembersInjector, taking a value from each provider on every call. The scope
 * annotation records that the type is declared singleton. This class keeps no instance between
 * calls, because its only fields are providers.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DeleteServerUseCase_Factory implements Factory<DeleteServerUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> configurationRepositoryProvider;

  private final Provider<StopServerUseCase> stopServerProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  public DeleteServerUseCase_Factory(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> configurationRepositoryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
    this.stopServerProvider = stopServerProvider;
    this.loadFromConfigProvider = loadFromConfigProvider;
  }

  @Override
  public DeleteServerUseCase get() {
    // The fields are set after construction because DeleteServerUseCase uses field injection. The
    // object is not ready for handle until all four assignments below have run.
    DeleteServerUseCase instance = newInstance();
    DeleteServerUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    DeleteServerUseCase_MembersInjector.injectConfigurationRepository(instance, configurationRepositoryProvider.get());
    DeleteServerUseCase_MembersInjector.injectStopServer(instance, stopServerProvider.get());
    DeleteServerUseCase_MembersInjector.injectLoadFromConfig(instance, loadFromConfigProvider.get());
    return instance;
  }

  /**
   * create only stores the four providers. None of them is asked for a value until get runs.
   */
  public static DeleteServerUseCase_Factory create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> configurationRepositoryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider) {
    return new DeleteServerUseCase_Factory(mcpServerRegistryProvider, configurationRepositoryProvider, stopServerProvider, loadFromConfigProvider);
  }

  /**
   * The returned object has all of its injected fields still null.
   */
  public static DeleteServerUseCase newInstance() {
    return new DeleteServerUseCase();
  }
}
