/*
 * Injects three dependencies into an already constructed WebViewDidLaunchUseCase by writing its
 * fields directly, because the class receives them as fields rather than as constructor arguments.
 * Each injector holds one provider per field. injectMembers asks every provider for a value and
 * hands it to the matching static setter, which other generated code can also call on its own.
 * Beyond the providers no state is kept, so one injector can serve any number of instances.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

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
public final class WebViewDidLaunchUseCase_MembersInjector implements MembersInjector<WebViewDidLaunchUseCase> {
  // Providers are queried on each injectMembers call, so whether two instances share a value
  // depends on how each binding is scoped.
  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  public WebViewDidLaunchUseCase_MembersInjector(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    this.loadFromConfigProvider = loadFromConfigProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
  }

  public static MembersInjector<WebViewDidLaunchUseCase> create(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    return new WebViewDidLaunchUseCase_MembersInjector(loadFromConfigProvider, mcpConfigurationRepositoryProvider, mcpServerRegistryProvider);
  }

  // Fills the fields in a fixed order: loader, configuration repository, then server registry. A
  // provider that throws leaves the later fields unset.
  @Override
  public void injectMembers(WebViewDidLaunchUseCase instance) {
    injectLoadFromConfig(instance, loadFromConfigProvider.get());
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
  }

  // The annotation records the exact target field so Dagger can match this setter to it. The
  // direct write needs the field to be visible from this package.
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase.loadFromConfig")
  public static void injectLoadFromConfig(WebViewDidLaunchUseCase instance,
      LoadServersFromConfigurationUseCase loadFromConfig) {
    instance.loadFromConfig = loadFromConfig;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(WebViewDidLaunchUseCase instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase.mcpServerRegistry")
  public static void injectMcpServerRegistry(WebViewDidLaunchUseCase instance,
      McpServerRegistry mcpServerRegistry) {
    instance.mcpServerRegistry = mcpServerRegistry;
  }
}
