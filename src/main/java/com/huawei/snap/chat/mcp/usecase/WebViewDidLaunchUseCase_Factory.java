/*
 * Builds WebViewDidLaunchUseCase instances for Dagger, one new object per get() call, with its
 * three fields taken from the held providers.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class WebViewDidLaunchUseCase_Factory implements Factory<WebViewDidLaunchUseCase> {
  /**
   * Providers for the loader, the configuration repository and the server registry, each read once
   * per get().
   */
  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  public WebViewDidLaunchUseCase_Factory(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    this.loadFromConfigProvider = loadFromConfigProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
  }

  @Override
  public WebViewDidLaunchUseCase get() {
    // The constructor already injects the fields through the application component; the three
    // calls below then replace those values with the ones from this factory's providers.
    WebViewDidLaunchUseCase instance = newInstance();
    WebViewDidLaunchUseCase_MembersInjector.injectLoadFromConfig(instance, loadFromConfigProvider.get());
    WebViewDidLaunchUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    WebViewDidLaunchUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    return instance;
  }

  /**
   * Static entry point that wraps the three providers, the same as the constructor.
   */
  public static WebViewDidLaunchUseCase_Factory create(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider,
      Provider<McpServerRegistry> mcpServerRegistryProvider) {
    return new WebViewDidLaunchUseCase_Factory(loadFromConfigProvider, mcpConfigurationRepositoryProvider, mcpServerRegistryProvider);
  }

  /**
   * Unlike the toggle use case, construction alone yields a filled object, since the constructor
   * performs its own injection.
   */
  public static WebViewDidLaunchUseCase newInstance() {
    return new WebViewDidLaunchUseCase();
  }
}
