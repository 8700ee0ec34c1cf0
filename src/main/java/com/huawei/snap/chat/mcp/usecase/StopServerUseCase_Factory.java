/*
 * Dagger factory for StopServerUseCase: get constructs the use case and then fills its registry
 * field from the provider through the members injector, so each get call asks the provider once.
 * create wraps a provider into a factory, and newInstance only runs the empty constructor.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class StopServerUseCase_Factory implements Factory<StopServerUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  public StopServerUseCase_Factory(Provider<McpServerRegistry> mcpServerRegistryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
  }

  @Override
  public StopServerUseCase get() {
    // The registry field stays null until the next line sets it.
    StopServerUseCase instance = newInstance();
    StopServerUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    return instance;
  }

  public static StopServerUseCase_Factory create(
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    return new StopServerUseCase_Factory(mcpServerRegistryProvider);
  }

  public static StopServerUseCase newInstance() {
    return new StopServerUseCase();
  }
}
