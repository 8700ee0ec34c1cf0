/*
 * Dagger factory for StartServerUseCase: get builds the instance with its no-argument constructor,
 * then sets its two fields from the providers through the members injector, so each get call asks
 * each provider once. create wraps two providers into a factory, and newInstance only runs the
 * empty constructor without setting any field.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class StartServerUseCase_Factory implements Factory<StartServerUseCase> {
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public StartServerUseCase_Factory(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  @Override
  public StartServerUseCase get() {
    // Fields are set only after construction, so the constructor must not rely on them.
    StartServerUseCase instance = newInstance();
    StartServerUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    StartServerUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    return instance;
  }

  public static StartServerUseCase_Factory create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new StartServerUseCase_Factory(mcpServerRegistryProvider, mcpConfigurationRepositoryProvider);
  }

  public static StartServerUseCase newInstance() {
    return new StartServerUseCase();
  }
}
