/*
 * Fills the single package-private registry field of StopServerUseCase, either from the stored
 * provider in injectMembers or, through the static method, with a value the caller already holds,
 * as the factory does.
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
public final class StopServerUseCase_MembersInjector implements MembersInjector<StopServerUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  public StopServerUseCase_MembersInjector(Provider<McpServerRegistry> mcpServerRegistryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
  }

  public static MembersInjector<StopServerUseCase> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    return new StopServerUseCase_MembersInjector(mcpServerRegistryProvider);
  }

  @Override
  public void injectMembers(StopServerUseCase instance) {
    StopServerUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.StopServerUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(StopServerUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    // A direct write, allowed because the field is package-private and this class is in the same
    // package.
    instance.mcpServerRegistry = mcpServerRegistry;
  }
}
