/*
 * Writes the four dependencies of InstallToolEnvUseCase into an object that already exists.
 * injectMembers pulls one value from each stored Provider and passes it to a static setter, and
 * InstallToolEnvUseCase_Factory calls those same setters after construction, so both paths assign
 * fields the same way. The setters write the package-private fields directly, which works only
 * because this class shares the use case's package.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.usecase.StartServerUseCase;
import com.huawei.snap.chat.mcp.usecase.StopServerUseCase;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class InstallToolEnvUseCase_MembersInjector implements MembersInjector<InstallToolEnvUseCase> {
  /**
   * The four providers match those of the factory and are fixed once the constructor runs.
   */
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  private final Provider<StopServerUseCase> stopServerProvider;

  private final Provider<StartServerUseCase> startServerUseCaseProvider;

  public InstallToolEnvUseCase_MembersInjector(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<StartServerUseCase> startServerUseCaseProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
    this.stopServerProvider = stopServerProvider;
    this.startServerUseCaseProvider = startServerUseCaseProvider;
  }

  /**
   * create only stores the providers; none is called until injectMembers runs.
   */
  public static MembersInjector<InstallToolEnvUseCase> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<StartServerUseCase> startServerUseCaseProvider) {
    return new InstallToolEnvUseCase_MembersInjector(mcpServerRegistryProvider, mcpConfigurationRepositoryProvider, stopServerProvider, startServerUseCaseProvider);
  }

  @Override
  public void injectMembers(InstallToolEnvUseCase instance) {
    // Every call fetches fresh values and overwrites fields already set, so injecting one object
    // twice replaces all four references.
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    injectStopServer(instance, stopServerProvider.get());
    injectStartServerUseCase(instance, startServerUseCaseProvider.get());
  }

  /**
   * The annotation records the full name of the field this setter writes; there is no null check,
   * so a null argument leaves the field null.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.marketplace.InstallToolEnvUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(InstallToolEnvUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    instance.mcpServerRegistry = mcpServerRegistry;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.marketplace.InstallToolEnvUseCase.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(InstallToolEnvUseCase instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.marketplace.InstallToolEnvUseCase.stopServer")
  public static void injectStopServer(InstallToolEnvUseCase instance, StopServerUseCase stopServer) {
    instance.stopServer = stopServer;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.marketplace.InstallToolEnvUseCase.startServerUseCase")
  public static void injectStartServerUseCase(InstallToolEnvUseCase instance,
      StartServerUseCase startServerUseCase) {
    instance.startServerUseCase = startServerUseCase;
  }
}
