/*
 * Fills MessageRouterHandler's fifteen @Inject fields from fifteen Dagger providers. The
 * constructor, or create, captures one provider per field. injectMembers then calls get() on each
 * provider and hands the value to a matching static inject method, which assigns the
 * package-private field directly. Nothing is checked or cached here, so each injectMembers call
 * asks every provider again, and a provider that yields null leaves that field null. The
 * assignments must complete before MessageRouterHandler copies the fields into its handler table,
 * which initMcpHandlers does right after requesting injection.
 */
package com.huawei.snap.chat.jcefseries.service.command;

import com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase;
import com.huawei.snap.chat.mcp.usecase.FakeAskResponseUseCase;
import com.huawei.snap.chat.mcp.usecase.FakeNewTaskUseCase;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.mcp.usecase.OpenConfigFileUseCase;
import com.huawei.snap.chat.mcp.usecase.RestartServerUseCase;
import com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase;
import com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryListUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryServersUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetFilterListUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetServersByConditionUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.InstallServerUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.InstallToolEnvUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.OpenServerDetailUseCase;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class MessageRouterHandler_MembersInjector implements MembersInjector<MessageRouterHandler> {
  /**
   * Each provider field is final and set only by the constructor. injectMembers calls get() on it
   * anew each time, so whether two calls share an instance depends on how the binding is scoped.
   */
  private final Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider;

  private final Provider<RestartServerUseCase> restartServerProvider;

  private final Provider<OpenConfigFileUseCase> openConfigProvider;

  private final Provider<ToggleMcpServerUseCase> toggleMcpServerProvider;

  private final Provider<FakeNewTaskUseCase> newTaskProvider;

  private final Provider<FakeAskResponseUseCase> askResponseProvider;

  private final Provider<WebViewDidLaunchUseCase> webViewDidLaunchProvider;

  private final Provider<DeleteServerUseCase> deleteServerProvider;

  private final Provider<GetCategoryListUseCase> getCategoryListProvider;

  private final Provider<GetCategoryServersUseCase> getCategoryServersProvider;

  private final Provider<GetFilterListUseCase> getFilterListProvider;

  private final Provider<GetServersByConditionUseCase> getServersByConditionProvider;

  private final Provider<InstallServerUseCase> installServerProvider;

  private final Provider<InstallToolEnvUseCase> installToolEnvUseCaseProvider;

  /**
   * Last of fifteen; the constructor parameters, create's parameters and the calls in
   * injectMembers all follow this declaration order.
   */
  private final Provider<OpenServerDetailUseCase> openServerDetailProvider;

  /**
   * Stores the providers without null checks, so each must be non-null: injectMembers calls get()
   * on every one. For example, if deleteServerProvider were null, the first seven fields would be
   * assigned and a NullPointerException would leave the remaining eight untouched.
   */
  public MessageRouterHandler_MembersInjector(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<RestartServerUseCase> restartServerProvider,
      Provider<OpenConfigFileUseCase> openConfigProvider,
      Provider<ToggleMcpServerUseCase> toggleMcpServerProvider,
      Provider<FakeNewTaskUseCase> newTaskProvider,
      Provider<FakeAskResponseUseCase> askResponseProvider,
      Provider<WebViewDidLaunchUseCase> webViewDidLaunchProvider,
      Provider<DeleteServerUseCase> deleteServerProvider,
      Provider<GetCategoryListUseCase> getCategoryListProvider,
      Provider<GetCategoryServersUseCase> getCategoryServersProvider,
      Provider<GetFilterListUseCase> getFilterListProvider,
      Provider<GetServersByConditionUseCase> getServersByConditionProvider,
      Provider<InstallServerUseCase> installServerProvider,
      Provider<InstallToolEnvUseCase> installToolEnvUseCaseProvider,
      Provider<OpenServerDetailUseCase> openServerDetailProvider) {
    this.loadFromConfigProvider = loadFromConfigProvider;
    this.restartServerProvider = restartServerProvider;
    this.openConfigProvider = openConfigProvider;
    this.toggleMcpServerProvider = toggleMcpServerProvider;
    this.newTaskProvider = newTaskProvider;
    this.askResponseProvider = askResponseProvider;
    this.webViewDidLaunchProvider = webViewDidLaunchProvider;
    this.deleteServerProvider = deleteServerProvider;
    this.getCategoryListProvider = getCategoryListProvider;
    this.getCategoryServersProvider = getCategoryServersProvider;
    this.getFilterListProvider = getFilterListProvider;
    this.getServersByConditionProvider = getServersByConditionProvider;
    this.installServerProvider = installServerProvider;
    this.installToolEnvUseCaseProvider = installToolEnvUseCaseProvider;
    this.openServerDetailProvider = openServerDetailProvider;
  }

  /**
   * Static factory that returns the injector typed as the MembersInjector interface. It adds
   * nothing beyond the constructor and passes its fifteen arguments through in the same order.
   */
  public static MembersInjector<MessageRouterHandler> create(
      Provider<LoadServersFromConfigurationUseCase> loadFromConfigProvider,
      Provider<RestartServerUseCase> restartServerProvider,
      Provider<OpenConfigFileUseCase> openConfigProvider,
      Provider<ToggleMcpServerUseCase> toggleMcpServerProvider,
      Provider<FakeNewTaskUseCase> newTaskProvider,
      Provider<FakeAskResponseUseCase> askResponseProvider,
      Provider<WebViewDidLaunchUseCase> webViewDidLaunchProvider,
      Provider<DeleteServerUseCase> deleteServerProvider,
      Provider<GetCategoryListUseCase> getCategoryListProvider,
      Provider<GetCategoryServersUseCase> getCategoryServersProvider,
      Provider<GetFilterListUseCase> getFilterListProvider,
      Provider<GetServersByConditionUseCase> getServersByConditionProvider,
      Provider<InstallServerUseCase> installServerProvider,
      Provider<InstallToolEnvUseCase> installToolEnvUseCaseProvider,
      Provider<OpenServerDetailUseCase> openServerDetailProvider) {
    // Because every provider type is distinct, passing two arguments in swapped order fails to
    // compile instead of silently crossing fields.
    return new MessageRouterHandler_MembersInjector(loadFromConfigProvider, restartServerProvider, openConfigProvider, toggleMcpServerProvider, newTaskProvider, askResponseProvider, webViewDidLaunchProvider, deleteServerProvider, getCategoryListProvider, getCategoryServersProvider, getFilterListProvider, getServersByConditionProvider, installServerProvider, installToolEnvUseCaseProvider, openServerDetailProvider);
  }

  /**
   * Injecting the same instance again repeats every get() and reassigns every field; nothing
   * tracks whether injection already happened.
   */
  @Override
  public void injectMembers(MessageRouterHandler instance) {
    // Each field is set as soon as its value is fetched. A provider that throws leaves the fields
    // before it assigned and the fields after it at their old values.
    injectLoadFromConfig(instance, loadFromConfigProvider.get());
    injectRestartServer(instance, restartServerProvider.get());
    injectOpenConfig(instance, openConfigProvider.get());
    injectToggleMcpServer(instance, toggleMcpServerProvider.get());
    injectNewTask(instance, newTaskProvider.get());
    injectAskResponse(instance, askResponseProvider.get());
    injectWebViewDidLaunch(instance, webViewDidLaunchProvider.get());
    injectDeleteServer(instance, deleteServerProvider.get());
    injectGetCategoryList(instance, getCategoryListProvider.get());
    injectGetCategoryServers(instance, getCategoryServersProvider.get());
    injectGetFilterList(instance, getFilterListProvider.get());
    injectGetServersByCondition(instance, getServersByConditionProvider.get());
    injectInstallServer(instance, installServerProvider.get());
    injectInstallToolEnvUseCase(instance, installToolEnvUseCaseProvider.get());
    // No value is checked, so after this line each field holds exactly what its provider returned,
    // null included; MessageRouterHandler's null test before subscribing is what copes with a null
    // use case.
    injectOpenServerDetail(instance, openServerDetailProvider.get());
  }

  /**
   * Public and static so a single field can be set without running the whole injector. The
   * annotation records the fully qualified name of the field that is written.
   */
  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.loadFromConfig")
  public static void injectLoadFromConfig(MessageRouterHandler instance,
      LoadServersFromConfigurationUseCase loadFromConfig) {
    // Direct assignment compiles only because the target field has no access modifier and this
    // class sits in the same package; making the field private would break every such line.
    instance.loadFromConfig = loadFromConfig;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.restartServer")
  public static void injectRestartServer(MessageRouterHandler instance,
      RestartServerUseCase restartServer) {
    instance.restartServer = restartServer;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.openConfig")
  public static void injectOpenConfig(MessageRouterHandler instance, OpenConfigFileUseCase openConfig) {
    instance.openConfig = openConfig;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.toggleMcpServer")
  public static void injectToggleMcpServer(MessageRouterHandler instance,
      ToggleMcpServerUseCase toggleMcpServer) {
    instance.toggleMcpServer = toggleMcpServer;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.newTask")
  public static void injectNewTask(MessageRouterHandler instance, FakeNewTaskUseCase newTask) {
    instance.newTask = newTask;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.askResponse")
  public static void injectAskResponse(MessageRouterHandler instance,
      FakeAskResponseUseCase askResponse) {
    instance.askResponse = askResponse;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.webViewDidLaunch")
  public static void injectWebViewDidLaunch(MessageRouterHandler instance,
      WebViewDidLaunchUseCase webViewDidLaunch) {
    // This field backs the WEBVIEW_DID_LAUNCH entry in MessageRouterHandler's table; if the
    // provider yields null, that type maps to null and its messages are logged as having no
    // handler.
    instance.webViewDidLaunch = webViewDidLaunch;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.deleteServer")
  public static void injectDeleteServer(MessageRouterHandler instance,
      DeleteServerUseCase deleteServer) {
    instance.deleteServer = deleteServer;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.getCategoryList")
  public static void injectGetCategoryList(MessageRouterHandler instance,
      GetCategoryListUseCase getCategoryList) {
    instance.getCategoryList = getCategoryList;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.getCategoryServers")
  public static void injectGetCategoryServers(MessageRouterHandler instance,
      GetCategoryServersUseCase getCategoryServers) {
    instance.getCategoryServers = getCategoryServers;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.getFilterList")
  public static void injectGetFilterList(MessageRouterHandler instance,
      GetFilterListUseCase getFilterList) {
    instance.getFilterList = getFilterList;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.getServersByCondition")
  public static void injectGetServersByCondition(MessageRouterHandler instance,
      GetServersByConditionUseCase getServersByCondition) {
    instance.getServersByCondition = getServersByCondition;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.installServer")
  public static void injectInstallServer(MessageRouterHandler instance,
      InstallServerUseCase installServer) {
    // installServer backs MKT_INSTALL_SERVER; the shared table keeps whichever value the first
    // MessageRouterHandler instance received here.
    instance.installServer = installServer;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.installToolEnvUseCase")
  public static void injectInstallToolEnvUseCase(MessageRouterHandler instance,
      InstallToolEnvUseCase installToolEnvUseCase) {
    instance.installToolEnvUseCase = installToolEnvUseCase;
  }

  @InjectedFieldSignature("com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler.openServerDetail")
  public static void injectOpenServerDetail(MessageRouterHandler instance,
      OpenServerDetailUseCase openServerDetail) {
    // Last setter. Like the others it does no validation, and MessageRouterHandler reads this
    // value only when it fills its table entry for MKT_OPEN_SERVER_DETAIL.
    instance.openServerDetail = openServerDetail;
  }
}
