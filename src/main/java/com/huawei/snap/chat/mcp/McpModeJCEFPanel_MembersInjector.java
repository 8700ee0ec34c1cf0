/*
 * Fills the eight @Inject fields of McpModeJCEFPanel, one provider for each. Providers are
 * captured at construction, either through the constructor or through create, and injectMembers
 * pulls a value from each one and writes it with the matching static setter. The setters assign
 * the panel's package-private fields directly, so this class must stay in the panel's package.
 */
package com.huawei.snap.chat.mcp;

import com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase;
import com.huawei.snap.chat.mcp.usecase.FakeAskResponseUseCase;
import com.huawei.snap.chat.mcp.usecase.FakeNewTaskUseCase;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.mcp.usecase.OpenConfigFileUseCase;
import com.huawei.snap.chat.mcp.usecase.RestartServerUseCase;
import com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase;
import com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class McpModeJCEFPanel_MembersInjector implements MembersInjector<McpModeJCEFPanel> {
  /**
   * One provider per injected field; whether get returns a shared instance or a new one is up to
   * each provider.
   */
  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  private final Provider<RestartServerUseCase> restartServerProvider;

  private final Provider<OpenConfigFileUseCase> openConfigProvider;

  private final Provider<ToggleMcpServerUseCase> toggleMcpServerProvider;

  private final Provider<FakeNewTaskUseCase> newTaskProvider;

  private final Provider<FakeAskResponseUseCase> askResponseProvider;

  private final Provider<WebViewDidLaunchUseCase> webViewDidLaunchProvider;

  private final Provider<DeleteServerUseCase> deleteServerProvider;

  /**
   * Stores the providers without calling them; no value is produced until injectMembers runs.
   */
  public McpModeJCEFPanel_MembersInjector(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<RestartServerUseCase> restartServerProvider,
      Provider<OpenConfigFileUseCase> openConfigProvider,
      Provider<ToggleMcpServerUseCase> toggleMcpServerProvider,
      Provider<FakeNewTaskUseCase> newTaskProvider,
      Provider<FakeAskResponseUseCase> askResponseProvider,
      Provider<WebViewDidLaunchUseCase> webViewDidLaunchProvider,
      Provider<DeleteServerUseCase> deleteServerProvider) {
    this.loadFromConfigProvider = loadFromConfigProvider;
    this.restartServerProvider = restartServerProvider;
    this.openConfigProvider = openConfigProvider;
    this.toggleMcpServerProvider = toggleMcpServerProvider;
    this.newTaskProvider = newTaskProvider;
    this.askResponseProvider = askResponseProvider;
    this.webViewDidLaunchProvider = webViewDidLaunchProvider;
    this.deleteServerProvider = deleteServerProvider;
  }

  /**
   * Takes the providers in the constructor's order; each has a distinct type, so a call with the
   * arguments out of order fails to compile.
   */
  public static MembersInjector<McpModeJCEFPanel> create(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<RestartServerUseCase> restartServerProvider,
      Provider<OpenConfigFileUseCase> openConfigProvider,
      Provider<ToggleMcpServerUseCase> toggleMcpServerProvider,
      Provider<FakeNewTaskUseCase> newTaskProvider,
      Provider<FakeAskResponseUseCase> askResponseProvider,
      Provider<WebViewDidLaunchUseCase> webViewDidLaunchProvider,
      Provider<DeleteServerUseCase> deleteServerProvider) {
    return new McpModeJCEFPanel_MembersInjector(
        loadFromConfigProvider, 
        restartServerProvider, 
        openConfigProvider, 
        toggleMcpServerProvider, 
        newTaskProvider, 
        askResponseProvider, 
        webViewDidLaunchProvider, 
        deleteServerProvider);
  }

  /**
   * Calls get on each provider once per call and assigns the results in field declaration order;
   * injecting a panel twice overwrites every field, and no value is checked for null here.
   */
  @Override
  public void injectMembers(McpModeJCEFPanel instance) {
    injectLoadFromConfig(instance, loadFromConfigProvider.get());
    injectRestartServer(instance, restartServerProvider.get());
    injectOpenConfig(instance, openConfigProvider.get());
    injectToggleMcpServer(instance, toggleMcpServerProvider.get());
    injectNewTask(instance, newTaskProvider.get());
    injectAskResponse(instance, askResponseProvider.get());
    injectWebViewDidLaunch(instance, webViewDidLaunchProvider.get());
    injectDeleteServer(instance, deleteServerProvider.get());
  }

  /**
   * Each static setter writes only the field named in its annotation and can be called alone;
   * renaming a panel field means changing both the setter and the annotation string.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.McpModeJCEFPanel.loadFromConfig")
  public static void injectLoadFromConfig(McpModeJCEFPanel instance,
      LoadServersFromConfigurationUseCase loadFromConfig) {
    instance.loadFromConfig = loadFromConfig;
  }

  /**
   * Sets the handler used for RESTART_MCP_SERVER messages.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.McpModeJCEFPanel.restartServer")
  public static void injectRestartServer(McpModeJCEFPanel instance,
      RestartServerUseCase restartServer) {
    instance.restartServer = restartServer;
  }

  /**
   * Sets the handler used for OPEN_MCP_SETTINGS messages.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.McpModeJCEFPanel.openConfig")
  public static void injectOpenConfig(McpModeJCEFPanel instance, OpenConfigFileUseCase openConfig) {
    instance.openConfig = openConfig;
  }

  /**
   * Sets the handler used for TOGGLE_MCP_SERVER messages.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.McpModeJCEFPanel.toggleMcpServer")
  public static void injectToggleMcpServer(McpModeJCEFPanel instance,
      ToggleMcpServerUseCase toggleMcpServer) {
    instance.toggleMcpServer = toggleMcpServer;
  }

  /**
   * Sets the handler used for NEW_TASK messages.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.McpModeJCEFPanel.newTask")
  public static void injectNewTask(McpModeJCEFPanel instance, FakeNewTaskUseCase newTask) {
    instance.newTask = newTask;
  }

  /**
   * Sets the handler used for ASK_RESPONSE messages.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.McpModeJCEFPanel.askResponse")
  public static void injectAskResponse(McpModeJCEFPanel instance, FakeAskResponseUseCase askResponse) {
    instance.askResponse = askResponse;
  }

  /**
   * Sets the handler used for WEBVIEW_DID_LAUNCH messages.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.McpModeJCEFPanel.webViewDidLaunch")
  public static void injectWebViewDidLaunch(McpModeJCEFPanel instance,
      WebViewDidLaunchUseCase webViewDidLaunch) {
    instance.webViewDidLaunch = webViewDidLaunch;
  }

  /**
   * Sets the handler used for DELETE_MCP_SERVER messages.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.mcp.McpModeJCEFPanel.deleteServer")
  public static void injectDeleteServer(McpModeJCEFPanel instance, DeleteServerUseCase deleteServer) {
    instance.deleteServer = deleteServer;
  }
}
