/*
 * Fills the two injected fields of an existing FakeAskResponseUseCase, either through
 * injectMembers with values taken from the stored providers or through the static inject methods
 * that the factory calls directly. The static methods write the package-private fields directly,
 * so this class must stay in the same package as the use case.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class FakeAskResponseUseCase_MembersInjector implements MembersInjector<FakeAskResponseUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadServersProvider;

  public FakeAskResponseUseCase_MembersInjector(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadServersProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.loadServersProvider = loadServersProvider;
  }

  public static MembersInjector<FakeAskResponseUseCase> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadServersProvider) {
    return new FakeAskResponseUseCase_MembersInjector(mcpServerRegistryProvider, loadServersProvider);
  }

  @Override
  public void injectMembers(FakeAskResponseUseCase instance) {
    // The registry is set first, then the loader; each provider is asked for a value on every
    // call.
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    injectLoadServers(instance, loadServersProvider.get());
  }

  /**
   * The annotation names, fully qualified, the field this method writes.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.FakeAskResponseUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(FakeAskResponseUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    // Plain assignment, so a null value from the provider leaves the field null.
    instance.mcpServerRegistry = mcpServerRegistry;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.FakeAskResponseUseCase.loadServers")
  public static void injectLoadServers(FakeAskResponseUseCase instance,
      LoadServersFromConfigurationUseCase loadServers) {
    instance.loadServers = loadServers;
  }
}
