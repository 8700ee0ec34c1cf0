/*
 * Fills the injected fields of an existing DeleteServerUseCase. injectMembers asks each of its
 * four providers for a value and assigns the registry, the configuration repository, the
 * stop-server use case and the loader, in that order. Each static inject method makes exactly one
 * assignment. DeleteServerUseCase_Factory calls these methods directly with values from its own
 * providers.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class DeleteServerUseCase_MembersInjector implements MembersInjector<DeleteServerUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> configurationRepositoryProvider;

  private final Provider<StopServerUseCase> stopServerProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  /**
   * The providers are only stored here. Values are taken on each injectMembers call, so a provider
   * that returns new objects gives each injected instance its own.
   */
  public DeleteServerUseCase_MembersInjector(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> configurationRepositoryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
    this.stopServerProvider = stopServerProvider;
    this.loadFromConfigProvider = loadFromConfigProvider;
  }

  public static MembersInjector<DeleteServerUseCase> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> configurationRepositoryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider) {
    return new DeleteServerUseCase_MembersInjector(mcpServerRegistryProvider, configurationRepositoryProvider, stopServerProvider, loadFromConfigProvider);
  }

  /**
   * Calling this again on the same instance overwrites all four fields with fresh provider values.
   */
  @Override
  public void injectMembers(DeleteServerUseCase instance) {
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    injectConfigurationRepository(instance, configurationRepositoryProvider.get());
    injectStopServer(instance, stopServerProvider.get());
    injectLoadFromConfig(instance, loadFromConfigProvider.get());
  }

  /**
   * Writes the field directly. This works because DeleteServerUseCase and this class share a
   * package and the field has package access. The annotation names the field being written.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(DeleteServerUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    instance.mcpServerRegistry = mcpServerRegistry;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase.configurationRepository")
  public static void injectConfigurationRepository(DeleteServerUseCase instance,
      McpConfigurationRepository configurationRepository) {
    instance.configurationRepository = configurationRepository;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase.stopServer")
  public static void injectStopServer(DeleteServerUseCase instance, StopServerUseCase stopServer) {
    instance.stopServer = stopServer;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase.loadFromConfig")
  public static void injectLoadFromConfig(DeleteServerUseCase instance,
      LoadServersFromConfigurationUseCase loadFromConfig) {
    instance.loadFromConfig = loadFromConfig;
  }
}
