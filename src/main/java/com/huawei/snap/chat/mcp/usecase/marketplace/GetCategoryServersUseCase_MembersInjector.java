/*
 * Sets the configuration repository field on a GetCategoryServersUseCase that was built elsewhere.
 * injectMembers pulls one value from the provider per call. The static setter lets the factory
 * perform the same write right after construction, without needing an injector instance.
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
    "rawtypes"
})
public final class GetCategoryServersUseCase_MembersInjector implements MembersInjector<GetCategoryServersUseCase> {
  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public GetCategoryServersUseCase_MembersInjector(
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  public static MembersInjector<GetCategoryServersUseCase> create(
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new GetCategoryServersUseCase_MembersInjector(mcpConfigurationRepositoryProvider);
  }

  @Override
  public void injectMembers(GetCategoryServersUseCase instance) {
    // The provider is called fresh each time, so whether instances share the value follows the
    // binding's scope.
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
  }

  // The annotation names the field this method writes, letting Dagger link setter and field. The
  // field must stay package-visible for the direct assignment.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryServersUseCase.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(GetCategoryServersUseCase instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }
}
