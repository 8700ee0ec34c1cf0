/*
 * Sets the two package-private injected fields of StartServerUseCase. injectMembers fetches the
 * registry and then the configuration repository from the stored providers, while the static
 * inject methods let other code, such as the factory, write a single field with a value it already
 * holds. create wraps the two providers into an injector.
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
public final class StartServerUseCase_MembersInjector implements MembersInjector<StartServerUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public StartServerUseCase_MembersInjector(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  public static MembersInjector<StartServerUseCase> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new StartServerUseCase_MembersInjector(mcpServerRegistryProvider, mcpConfigurationRepositoryProvider);
  }

  @Override
  public void injectMembers(StartServerUseCase instance) {
    StartServerUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    StartServerUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
  }

  /**
   * The signature annotation names the field this method writes.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.StartServerUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(StartServerUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    // A direct field write, possible because the target field is package-private and this class is
    // in the same package.
    instance.mcpServerRegistry = mcpServerRegistry;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.StartServerUseCase.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(StartServerUseCase instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    // Overwrites any earlier value; nothing checks for null.
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }
}
