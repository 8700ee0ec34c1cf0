/*
 * Dagger factory that builds GetCategoryServersUseCase through its empty constructor and then sets
 * the configuration repository field, because the class takes that dependency as a field. It
 * reuses the members injector's static setter, so field injection follows one code path.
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
    "rawtypes"
})
public final class GetCategoryServersUseCase_Factory implements Factory<GetCategoryServersUseCase> {
  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public GetCategoryServersUseCase_Factory(
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  @Override
  public GetCategoryServersUseCase get() {
    // The instance has no repository until the next line runs, and calling newInstance alone
    // leaves it null.
    GetCategoryServersUseCase instance = newInstance();
    GetCategoryServersUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    return instance;
  }

  public static GetCategoryServersUseCase_Factory create(
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new GetCategoryServersUseCase_Factory(mcpConfigurationRepositoryProvider);
  }

  public static GetCategoryServersUseCase newInstance() {
    return new GetCategoryServersUseCase();
  }
}
