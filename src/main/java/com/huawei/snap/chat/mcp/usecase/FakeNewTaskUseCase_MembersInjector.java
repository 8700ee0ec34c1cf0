/*
 * Sets the registry field on an existing FakeNewTaskUseCase, either via injectMembers using the
 * stored provider or via the static injectMcpServerRegistry that the factory calls. The static
 * method assigns the package-private field directly, so this class must stay in that package.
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
public final class FakeNewTaskUseCase_MembersInjector implements MembersInjector<FakeNewTaskUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  public FakeNewTaskUseCase_MembersInjector(Provider<McpServerRegistry> mcpServerRegistryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
  }

  public static MembersInjector<FakeNewTaskUseCase> create(
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    return new FakeNewTaskUseCase_MembersInjector(mcpServerRegistryProvider);
  }

  @Override
  public void injectMembers(FakeNewTaskUseCase instance) {
    // Reads the provider on every call, so repeated injection can set a different registry if the
    // provider returns new ones.
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.FakeNewTaskUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(FakeNewTaskUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    instance.mcpServerRegistry = mcpServerRegistry;
  }
}
