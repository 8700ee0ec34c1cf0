/*
 * Creates RestartServerUseCase objects for Dagger. It keeps one Provider for each of the use
 * case's five injected fields. get() first builds an empty instance with the no-argument
 * constructor, then sets each field through RestartServerUseCase_MembersInjector's static methods
 * with a value just pulled from the matching provider. get itself caches nothing, so each call
 * returns a new object.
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
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RestartServerUseCase_Factory implements Factory<RestartServerUseCase> {
  // Values are not stored here. Each provider is asked again on every get(), in the order the
  // fields are injected.
  private final Provider<McpServerRegistry> mcpServerRegistryProvider;

  private final Provider<StopServerUseCase> stopServerProvider;

  private final Provider<StartServerUseCase> startServerProvider;

  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public RestartServerUseCase_Factory(Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<StartServerUseCase> startServerProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.mcpServerRegistryProvider = mcpServerRegistryProvider;
    this.stopServerProvider = stopServerProvider;
    this.startServerProvider = startServerProvider;
    this.loadFromConfigProvider = loadFromConfigProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  // The instance is built before any field is set, so its fields stay null until the five inject
  // calls finish. handle must not run before then.
  @Override
  public RestartServerUseCase get() {
    RestartServerUseCase instance = newInstance();
    RestartServerUseCase_MembersInjector.injectMcpServerRegistry(instance, mcpServerRegistryProvider.get());
    RestartServerUseCase_MembersInjector.injectStopServer(instance, stopServerProvider.get());
    RestartServerUseCase_MembersInjector.injectStartServer(instance, startServerProvider.get());
    RestartServerUseCase_MembersInjector.injectLoadFromConfig(instance, loadFromConfigProvider.get());
    RestartServerUseCase_MembersInjector.injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
    return instance;
  }

  // Only wraps the constructor; providers are stored as given and are not checked for null.
  public static RestartServerUseCase_Factory create(
      Provider<McpServerRegistry> mcpServerRegistryProvider,
      Provider<StopServerUseCase> stopServerProvider,
      Provider<StartServerUseCase> startServerProvider,
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new RestartServerUseCase_Factory(mcpServerRegistryProvider, stopServerProvider, startServerProvider, loadFromConfigProvider, mcpConfigurationRepositoryProvider);
  }

  // Returns an object whose injected fields are all null, so the caller must inject them before
  // calling handle.
  public static RestartServerUseCase newInstance() {
    return new RestartServerUseCase();
  }
}
