/*
 * Builds GetServersByConditionUseCase objects for dependency injection. Each get() makes a fresh
 * instance through the no-argument constructor, then fills its repository field from the held
 * provider by way of the members injector. The static create() wraps a provider in a new factory,
 * and newInstance() returns a bare object with the field still unset.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
  "unchecked",
  "rawtypes",
  "KotlinInternal",
  "KotlinInternalInJava",
  "cast",
  "deprecation",
  "nullness:initialization.field.uninitialized"
})
public final class GetServersByConditionUseCase_Factory
    implements Factory<GetServersByConditionUseCase> {
  // Asked for a repository once per get() call; the factory keeps no use case instance of its own.
  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public GetServersByConditionUseCase_Factory(
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  @Override
  public GetServersByConditionUseCase get() {
    GetServersByConditionUseCase instance = newInstance();
    // Injection has to follow construction, because the repository is assigned to a field of the
    // finished object rather than passed to the constructor.
    GetServersByConditionUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    return instance;
  }

  public static GetServersByConditionUseCase_Factory create(
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new GetServersByConditionUseCase_Factory(mcpConfigurationRepositoryProvider);
  }

  public static GetServersByConditionUseCase newInstance() {
    return new GetServersByConditionUseCase();
  }
}
