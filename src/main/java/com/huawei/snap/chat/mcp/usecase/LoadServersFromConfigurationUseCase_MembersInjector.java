/*
 * Writes the four dependencies of a LoadServersFromConfigurationUseCase straight into its
 * package-private fields: injectMembers asks each stored Provider for a value and hands it to the
 * matching static inject method. LoadServersFromConfigurationUseCase_Factory calls the same static
 * methods, so both paths set the same fields the same way. Direct assignment works only because
 * this class sits in the same package as the use case and those fields are not private.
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
public final class LoadServersFromConfigurationUseCase_MembersInjector implements MembersInjector<LoadServersFromConfigurationUseCase> {
  /**
   * Source of the StartServerUseCase; its get() is called again on each injectMembers call.
   */
  private final Provider<StartServerUseCase> startServerProvider;

  private final Provider<StopServerUseCase> stopServerProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  public LoadServersFromConfigurationUseCase_MembersInjector(
      Provider<StartServerUseCase> startServerProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    this.startServerProvider = startServerProvider;
    this.stopServerProvider = stopServerProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
  }

  /**
   * Only stores the four providers; none of them is asked for a value until injectMembers runs.
   */
  public static MembersInjector<LoadServersFromConfigurationUseCase> create(
      Provider<StartServerUseCase> startServerProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    return new LoadServersFromConfigurationUseCase_MembersInjector(startServerProvider, stopServerProvider, mcpConfigurationRepositoryProvider, mcpServerRegistryProvider);
  }

  @Override
  public void injectMembers(LoadServersFromConfigurationUseCase instance) {
    injectStartServer(instance, startServerProvider.get());
    injectStopServer(instance, stopServerProvider.get());
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
  }

  /**
   * Names the exact field this method writes, the startServer field of the use case.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase.startServer")
  public static void injectStartServer(LoadServersFromConfigurationUseCase instance,
      StartServerUseCase startServer) {
    instance.startServer = startServer;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase.stopServer")
  public static void injectStopServer(LoadServersFromConfigurationUseCase instance,
      StopServerUseCase stopServer) {
    instance.stopServer = stopServer;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(LoadServersFromConfigurationUseCase instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    // No null check is made; the value is stored exactly as the provider gave it.
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(LoadServersFromConfigurationUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    // This is the registry that handle() later reads the per-project server list and statuses
    // from.
    instance.mcpServerRegistry = mcpServerRegistry;
  }
}
