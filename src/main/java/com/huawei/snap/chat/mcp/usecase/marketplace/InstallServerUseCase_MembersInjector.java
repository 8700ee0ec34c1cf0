/*
 * Fills the configurationRepository field of an InstallServerUseCase that already exists.
 * injectMembers() reads a repository from the provider on each call. The static
 * injectConfigurationRepository() does the actual write, so the factory can reuse it with a value
 * it obtained itself.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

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
public final class InstallServerUseCase_MembersInjector implements MembersInjector<InstallServerUseCase> {
  // Queried on every injectMembers() call; nothing is cached here.
  private final Provider<McpConfigurationRepository> configurationRepositoryProvider;

  public InstallServerUseCase_MembersInjector(
      Provider<McpConfigurationRepository> configurationRepositoryProvider) {
    this.configurationRepositoryProvider = configurationRepositoryProvider;
  }

  public static MembersInjector<InstallServerUseCase> create(
      Provider<McpConfigurationRepository> configurationRepositoryProvider) {
    return new InstallServerUseCase_MembersInjector(configurationRepositoryProvider);
  }

  @Override
  public void injectMembers(InstallServerUseCase instance) {
    injectConfigurationRepository(instance, configurationRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.marketplace.InstallServerUseCase.configurationRepository")
  public static void injectConfigurationRepository(InstallServerUseCase instance,
      McpConfigurationRepository configurationRepository) {
    // This direct field write depends on configurationRepository being visible within the same
    // package. Making that field private would break the assignment.
    instance.configurationRepository = configurationRepository;
  }
}
