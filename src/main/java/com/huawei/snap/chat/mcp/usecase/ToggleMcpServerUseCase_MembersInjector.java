/*
 * Fills the three package-private fields of an existing ToggleMcpServerUseCase. The instance
 * method injectMembers pulls one value from each provider. The static inject methods do the plain
 * field assignment and are also called directly by the factory, so both paths set the same fields
 * the same way.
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
public final class ToggleMcpServerUseCase_MembersInjector implements MembersInjector<ToggleMcpServerUseCase> {
  /**
   * Each provider is read once per injectMembers call.
   */
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  public ToggleMcpServerUseCase_MembersInjector(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
    this.loadFromConfigProvider = loadFromConfigProvider;
  }

  public static MembersInjector<ToggleMcpServerUseCase> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider) {
    return new ToggleMcpServerUseCase_MembersInjector(mcpServerRegistryProvider, mcpConfigurationRepositoryProvider, loadFromConfigProvider);
  }

  /**
   * Sets the registry, then the repository, then the loader; no setter depends on another, so the
   * order does not change the result.
   */
  @Override
  public void injectMembers(ToggleMcpServerUseCase instance) {
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    injectLoadFromConfig(instance, loadFromConfigProvider.get());
  }

  /**
   * The annotation names the exact field this setter writes. The assignment compiles only because
   * this class shares the use case's package and the field has no access modifier.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(ToggleMcpServerUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    instance.mcpServerRegistry = mcpServerRegistry;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(ToggleMcpServerUseCase instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }

  /**
   * Overwrites any loader already present, so a second injection replaces the first value.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase.loadFromConfig")
  public static void injectLoadFromConfig(ToggleMcpServerUseCase instance,
      LoadServersFromConfigurationUseCase loadFromConfig) {
    instance.loadFromConfig = loadFromConfig;
  }
}
