/*
 * Builds InstallServerUseCase objects. get() constructs one with the no-argument constructor and
 * then sets its configurationRepository field from the provider through
 * InstallServerUseCase_MembersInjector. The scope annotation records the singleton scope declared
 * on the use case, but this factory itself makes a new object on every get().
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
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
public final class InstallServerUseCase_Factory implements Factory<InstallServerUseCase> {
  private final Provider<McpConfigurationRepository> configurationRepositoryProvider;

  public InstallServerUseCase_Factory(
      Provider<McpConfigurationRepository> configurationRepositoryProvider) {
    this.configurationRepositoryProvider = configurationRepositoryProvider;
  }

  @Override
  public InstallServerUseCase get() {
    InstallServerUseCase instance = newInstance();
    // The repository arrives only after construction, so the use case constructor must not rely on
    // configurationRepository.
    InstallServerUseCase_MembersInjector.injectConfigurationRepository(instance, configurationRepositoryProvider.get());
    return instance;
  }

  public static InstallServerUseCase_Factory create(
      Provider<McpConfigurationRepository> configurationRepositoryProvider) {
    return new InstallServerUseCase_Factory(configurationRepositoryProvider);
  }

  public static InstallServerUseCase newInstance() {
    return new InstallServerUseCase();
  }
}
