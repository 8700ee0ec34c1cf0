/*
 * Sets the repository field of a GetServersByConditionUseCase that already exists. injectMembers()
 * pulls a repository from the provider and hands it to the static
 * injectMcpConfigurationRepository(). The factory also calls that static method directly with a
 * value from its own provider, so both routes write the field the same way.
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
public final class GetServersByConditionUseCase_MembersInjector implements MembersInjector<GetServersByConditionUseCase> {
  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public GetServersByConditionUseCase_MembersInjector(
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  public static MembersInjector<GetServersByConditionUseCase> create(
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new GetServersByConditionUseCase_MembersInjector(mcpConfigurationRepositoryProvider);
  }

  @Override
  public void injectMembers(GetServersByConditionUseCase instance) {
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
  }

  // The direct assignment works only because the target field is not private and this class sits
  // in the same package. Renaming or moving that field also means changing the field name recorded
  // in this annotation.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.marketplace.GetServersByConditionUseCase.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(GetServersByConditionUseCase instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }
}
