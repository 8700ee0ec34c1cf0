/*
 * Sets the five package-visible injected fields of RestartServerUseCase. injectMembers asks each
 * stored provider for a value and passes it to the matching static inject method. Each static
 * method is a single field assignment and is also called directly by RestartServerUseCase_Factory.
 * The assignments work only because the fields are not private and these classes share a package,
 * so making a field private would break both paths.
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
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RestartServerUseCase_MembersInjector implements MembersInjector<RestartServerUseCase> {
  // Each provider is asked on every injectMembers call, so the values assigned depend on what the
  // provider returns at that moment.
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<StopServerUseCase> stopServerProvider;

  private final Provider<StartServerUseCase> startServerProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public RestartServerUseCase_MembersInjector(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<StartServerUseCase> startServerProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.stopServerProvider = stopServerProvider;
    this.startServerProvider = startServerProvider;
    this.loadFromConfigProvider = loadFromConfigProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  // Plain construction; nothing is injected until injectMembers is called.
  public static MembersInjector<RestartServerUseCase> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<StartServerUseCase> startServerProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new RestartServerUseCase_MembersInjector(mcpServerRegistryProvider, stopServerProvider, startServerProvider, loadFromConfigProvider, mcpConfigurationRepositoryProvider);
  }

  // Sets all five fields in a fixed order and overwrites any values already there. Calling it
  // twice reassigns every field, and a null from a provider is stored as is.
  @Override
  public void injectMembers(RestartServerUseCase instance) {
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    injectStopServer(instance, stopServerProvider.get());
    injectStartServer(instance, startServerProvider.get());
    injectLoadFromConfig(instance, loadFromConfigProvider.get());
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
  }

  // The annotation names the exact field this method writes. The field name and this string must
  // change together.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.RestartServerUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(RestartServerUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    instance.mcpServerRegistry = mcpServerRegistry;
  }

  // Writes the field that handle uses to stop a running server.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.RestartServerUseCase.stopServer")
  public static void injectStopServer(RestartServerUseCase instance, StopServerUseCase stopServer) {
    instance.stopServer = stopServer;
  }

  // Writes the field that handle calls after any stop.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.RestartServerUseCase.startServer")
  public static void injectStartServer(RestartServerUseCase instance, StartServerUseCase startServer) {
    instance.startServer = startServer;
  }

  // Writes loadFromConfig, which is read only through its getter.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.RestartServerUseCase.loadFromConfig")
  public static void injectLoadFromConfig(RestartServerUseCase instance,
      LoadServersFromConfigurationUseCase loadFromConfig) {
    instance.loadFromConfig = loadFromConfig;
  }

  // Writes the repository that handle passes to McpUrlUtil.getMcpServerDAOs.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.RestartServerUseCase.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(RestartServerUseCase instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }
}
