/*
 * Supplies FakeAskResponseUseCase instances: get() calls the no-argument constructor, then sets
 * the registry and the server loader through the members injector's static methods, taking a fresh
 * value from each Provider on every call. create wraps the two providers, and newInstance returns
 * an instance with neither field set.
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
public final class FakeAskResponseUseCase_Factory implements Factory<FakeAskResponseUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadServersProvider;

  public FakeAskResponseUseCase_Factory(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadServersProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.loadServersProvider = loadServersProvider;
  }

  @Override
  public FakeAskResponseUseCase get() {
    // The fields are set only after construction, so the constructor cannot use them.
    FakeAskResponseUseCase instance = newInstance();
    FakeAskResponseUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    FakeAskResponseUseCase_MembersInjector.injectLoadServers(instance, loadServersProvider.get());
    return instance;
  }

  public static FakeAskResponseUseCase_Factory create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<LoadServersFromConfigurationUseCase> loadServersProvider) {
    return new FakeAskResponseUseCase_Factory(mcpServerRegistryProvider, loadServersProvider);
  }

  public static FakeAskResponseUseCase newInstance() {
    return new FakeAskResponseUseCase();
  }
}
