/*
 * Supplies FakeNewTaskUseCase instances: get() builds one with the no-argument constructor and
 * then injects the registry field, taking a new value from the provider on each call. newInstance
 * on its own returns an instance whose registry is still null.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class FakeNewTaskUseCase_Factory implements Factory<FakeNewTaskUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  public FakeNewTaskUseCase_Factory(Provider<McpServerRegistry> mcpServerRegistryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
  }

  @Override
  public FakeNewTaskUseCase get() {
    FakeNewTaskUseCase instance = newInstance();
    // Injection has to follow construction because the registry is a field, not a constructor
    // parameter.
    FakeNewTaskUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    return instance;
  }

  public static FakeNewTaskUseCase_Factory create(
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    return new FakeNewTaskUseCase_Factory(mcpServerRegistryProvider);
  }

  public static FakeNewTaskUseCase newInstance() {
    return new FakeNewTaskUseCase();
  }
}
