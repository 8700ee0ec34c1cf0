/*
 * Sets the registry field of a ShowMcpServersAction from a provider, asking the provider for a
 * value each time injectMembers runs. The action requests injection at the start of every
 * actionPerformed, so each injection sets the field again with whatever the provider returns.
 */
package com.huawei.snap.chat.mcp;

import com.huawei.snap.chat.mcp.repository.McpServerRegistry;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class ShowMcpServersAction_MembersInjector implements MembersInjector<ShowMcpServersAction> {
  private final Provider<McpServerRegistry> registryProvider;

  public ShowMcpServersAction_MembersInjector(Provider<McpServerRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  public static MembersInjector<ShowMcpServersAction> create(
      Provider<McpServerRegistry> registryProvider) {
    return new ShowMcpServersAction_MembersInjector(registryProvider);
  }

  @Override
  public void injectMembers(ShowMcpServersAction instance) {
    injectRegistry(instance, registryProvider.get());
  }

  @InjectedFieldSignature("com.huawei.snap.chat.mcp.ShowMcpServersAction.registry")
  public static void injectRegistry(ShowMcpServersAction instance, McpServerRegistry registry) {
    instance.registry = registry;
  }
}
