/*
 * Fills the two @Inject fields of ConfigChangeListener from providers. injectMembers asks each
 * provider for a value on every call, first for the loading use case, then for the repository. The
 * static inject methods assign the fields directly, which works only because those fields are
 * package-private and not private. create is a static shortcut for the constructor.
 * @InjectedFieldSignature records the fully qualified field name each setter writes.
 */
package com.huawei.snap.chat.mcp.config;

import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class ConfigChangeListener_MembersInjector implements MembersInjector<ConfigChangeListener> {
  /**
   * The providers are stored once here and are only queried later, inside injectMembers.
   */
  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  private final Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider;

  public ConfigChangeListener_MembersInjector(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    this.loadFromConfigProvider = loadFromConfigProvider;
    this.mcpConfigurationRepositoryProvider = mcpConfigurationRepositoryProvider;
  }

  public static MembersInjector<ConfigChangeListener> create(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<McpConfigurationRepository> mcpConfigurationRepositoryProvider) {
    return new ConfigChangeListener_MembersInjector(loadFromConfigProvider, mcpConfigurationRepositoryProvider);
  }

  @Override
  public void injectMembers(ConfigChangeListener instance) {
    // Each provider's get() runs at injection time, so the listener receives whatever instance the
    // provider yields then.
    injectLoadFromConfig(instance, loadFromConfigProvider.get());
    injectMcpConfigurationRepository(instance, mcpConfigurationRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.config.ConfigChangeListener.loadFromConfig")
  public static void injectLoadFromConfig(ConfigChangeListener instance,
      LoadServersFromConfigurationUseCase loadFromConfig) {
    // Writes the field directly, bypassing the listener's public setter.
    instance.loadFromConfig = loadFromConfig;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.config.ConfigChangeListener.mcpConfigurationRepository")
  public static void injectMcpConfigurationRepository(ConfigChangeListener instance,
      McpConfigurationRepository mcpConfigurationRepository) {
    instance.mcpConfigurationRepository = mcpConfigurationRepository;
  }
}
