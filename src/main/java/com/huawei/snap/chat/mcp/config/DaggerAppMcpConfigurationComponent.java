/*
 * Builds and holds the object graph for MCP server configuration, then fills dependencies into
 * objects that are created elsewhere. The constructor runs initialize, which chains providers from
 * the server registry and the file-backed configuration source up through the repository and the
 * server lifecycle use cases. Every provider that an inject method reads is wrapped in
 * DoubleCheck, so it yields one shared instance for the life of this component. The toggle, Fake,
 * webview-launch and marketplace query use cases are built fresh on each request. The inject
 * methods pull from these providers, so all objects injected by one component share the same
 * registry and repository.
 */
package com.huawei.snap.chat.mcp.config;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler;
import com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler_MembersInjector;
import com.huawei.snap.chat.listener.AgentKernelListener;
import com.huawei.snap.chat.listener.AgentKernelListener_MembersInjector;
import com.huawei.snap.chat.mcp.McpModeJCEFPanel;
import com.huawei.snap.chat.mcp.McpModeJCEFPanel_MembersInjector;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.mcp.ServerManagementUtil_MembersInjector;
import com.huawei.snap.chat.mcp.ShowMcpServersAction;
import com.huawei.snap.chat.mcp.ShowMcpServersAction_MembersInjector;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepositoryImpl;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepositoryImpl_Factory;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.repository.McpServerRegistryImpl_Factory;
import com.huawei.snap.chat.mcp.service.McpApplicationService;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.mcp.service.McpProjectService_MembersInjector;
import com.huawei.snap.chat.mcp.source.McpConfigurationSource;
import com.huawei.snap.chat.mcp.source.McpFileConfigurationSourceImpl;
import com.huawei.snap.chat.mcp.source.McpFileConfigurationSourceImpl_Factory;
import com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase;
import com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.FakeAskResponseUseCase;
import com.huawei.snap.chat.mcp.usecase.FakeAskResponseUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.FakeAskResponseUseCase_MembersInjector;
import com.huawei.snap.chat.mcp.usecase.FakeNewTaskUseCase;
import com.huawei.snap.chat.mcp.usecase.FakeNewTaskUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.FakeNewTaskUseCase_MembersInjector;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.OpenConfigFileUseCase;
import com.huawei.snap.chat.mcp.usecase.OpenConfigFileUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.RestartServerUseCase;
import com.huawei.snap.chat.mcp.usecase.RestartServerUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.StartServerUseCase;
import com.huawei.snap.chat.mcp.usecase.StartServerUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.StopServerUseCase;
import com.huawei.snap.chat.mcp.usecase.StopServerUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase;
import com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase_MembersInjector;
import com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase;
import com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase_MembersInjector;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryListUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryServersUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryServersUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryServersUseCase_MembersInjector;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetFilterListUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetServersByConditionUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetServersByConditionUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetServersByConditionUseCase_MembersInjector;
import com.huawei.snap.chat.mcp.usecase.marketplace.InstallServerUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.InstallServerUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.marketplace.InstallToolEnvUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.InstallToolEnvUseCase_Factory;
import com.huawei.snap.chat.mcp.usecase.marketplace.OpenServerDetailUseCase;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

/**
 * Holds only static entry points and cannot be instantiated, because its constructor is private.
 */
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerAppMcpConfigurationComponent {
  private DaggerAppMcpConfigurationComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  // Same as builder().build(). Each call makes an independent component with its own registry and
  // repository, so objects injected by two different components do not share state.
  public static AppMcpConfigurationComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private Builder() {
    }

    /**
     * Takes no module instances. The configuration source URI comes from the module's static
     * SourceUri factory inside initialize.
     */
    public AppMcpConfigurationComponent build() {
      return new AppMcpConfigurationComponentImpl();
    }
  }

  // Owns the provider fields and performs all injection. Every field is assigned once, in
  // initialize, and is only read afterwards.
  private static final class AppMcpConfigurationComponentImpl implements AppMcpConfigurationComponent {
    private final AppMcpConfigurationComponentImpl appMcpConfigurationComponentImpl = this;

    /**
     * Wrapped in DoubleCheck, so the first get creates the registry and every later get returns
     * that same instance to every consumer.
     */
    Provider<McpServerRegistry> provideRegistryProvider;

    /**
     * Not scoped itself: each get would build a new file source. It is only read through
     * provideSourceProvider, which caches the first result.
     */
    Provider<McpFileConfigurationSourceImpl> mcpFileConfigurationSourceImplProvider;

    /**
     * Exposes the cached file source under its interface type, which is what the repository
     * factory expects.
     */
    Provider<McpConfigurationSource> provideSourceProvider;

    Provider<McpConfigurationRepositoryImpl> mcpConfigurationRepositoryImplProvider;

    /**
     * Cached repository shared by the project service, the use cases, the panel and the router
     * handler.
     */
    Provider<McpConfigurationRepository> provideRepoProvider;

    /**
     * Depends on the registry and the repository, so it must be assigned after both.
     */
    Provider<StartServerUseCase> startServerUseCaseProvider;

    Provider<StopServerUseCase> stopServerUseCaseProvider;

    /**
     * Takes the start, stop, repository and registry providers, so it must be assigned after all
     * four of them.
     */
    Provider<LoadServersFromConfigurationUseCase> loadServersFromConfigurationUseCaseProvider;

    /**
     * Also receives the load provider, which makes it the last link in the start/stop/load chain.
     */
    Provider<RestartServerUseCase> restartServerUseCaseProvider;

    Provider<OpenConfigFileUseCase> openConfigFileUseCaseProvider;

    Provider<DeleteServerUseCase> deleteServerUseCaseProvider;

    Provider<InstallServerUseCase> installServerUseCaseProvider;

    Provider<InstallToolEnvUseCase> installToolEnvUseCaseProvider;

    /**
     * The inject methods dereference the provider fields, so initialize has to finish before the
     * component is handed out.
     */
    AppMcpConfigurationComponentImpl() {

      initialize();

    }

    /**
     * Not cached. Each call creates a new instance and injects it, so the panel and the router
     * handler each get their own toggle use case, though both share the registry, repository and
     * load use case.
     */
    ToggleMcpServerUseCase toggleMcpServerUseCase() {
      return injectToggleMcpServerUseCase(ToggleMcpServerUseCase_Factory.newInstance());
    }

    /**
     * Fresh per call, with only the shared registry injected.
     */
    FakeNewTaskUseCase fakeNewTaskUseCase() {
      return injectFakeNewTaskUseCase(FakeNewTaskUseCase_Factory.newInstance());
    }

    /**
     * Fresh per call, with the shared registry and load use case injected.
     */
    FakeAskResponseUseCase fakeAskResponseUseCase() {
      return injectFakeAskResponseUseCase(FakeAskResponseUseCase_Factory.newInstance());
    }

    /**
     * Fresh per call. It is injected through the same method that the public
     * inject(WebViewDidLaunchUseCase) uses.
     */
    WebViewDidLaunchUseCase webViewDidLaunchUseCase() {
      return injectWebViewDidLaunchUseCase(WebViewDidLaunchUseCase_Factory.newInstance());
    }

    /**
     * Fresh per call, with only the shared repository injected. getServersByConditionUseCase below
     * follows the same pattern.
     */
    GetCategoryServersUseCase getCategoryServersUseCase() {
      return injectGetCategoryServersUseCase(GetCategoryServersUseCase_Factory.newInstance());
    }

    GetServersByConditionUseCase getServersByConditionUseCase() {
      return injectGetServersByConditionUseCase(GetServersByConditionUseCase_Factory.newInstance());
    }

    /**
     * The factories capture the provider references they receive at create time, so the order
     * matters. A provider assigned after its consumer would be captured as null.
     */
    @SuppressWarnings("unchecked")
    private void initialize() {
      // The order runs registry, then file source, then cached source, then repository impl, then
      // cached repository, then start (registry, repository), then stop (registry), then load
      // (start, stop, repository, registry). Restart and delete come after that, because both need
      // load.
      this.provideRegistryProvider = DoubleCheck.provider((Provider) McpServerRegistryImpl_Factory.create());
      // The file source receives the configuration URI from the module factory. Caching is applied
      // on the next line, not here.
      this.mcpFileConfigurationSourceImplProvider = McpFileConfigurationSourceImpl_Factory.create(AppMcpConfigurationModule_SourceUriFactory.create());
      // The raw Provider cast lets the implementation provider be stored as a provider of the
      // McpConfigurationSource interface.
      this.provideSourceProvider = DoubleCheck.provider((Provider) mcpFileConfigurationSourceImplProvider);
      this.mcpConfigurationRepositoryImplProvider = McpConfigurationRepositoryImpl_Factory.create(provideSourceProvider);
      this.provideRepoProvider = DoubleCheck.provider((Provider) mcpConfigurationRepositoryImplProvider);
      // The raw casts let the narrower interface-typed fields be passed where the factory's
      // parameter types differ.
      this.startServerUseCaseProvider = DoubleCheck.provider(StartServerUseCase_Factory.create((Provider) provideRegistryProvider, (Provider) provideRepoProvider));
      this.stopServerUseCaseProvider = DoubleCheck.provider(StopServerUseCase_Factory.create((Provider) provideRegistryProvider));
      this.loadServersFromConfigurationUseCaseProvider = DoubleCheck.provider(LoadServersFromConfigurationUseCase_Factory.create((Provider) startServerUseCaseProvider, (Provider) stopServerUseCaseProvider, (Provider) provideRepoProvider, (Provider) provideRegistryProvider));
      this.restartServerUseCaseProvider = DoubleCheck.provider(RestartServerUseCase_Factory.create((Provider) provideRegistryProvider, (Provider) stopServerUseCaseProvider, (Provider) startServerUseCaseProvider, (Provider) loadServersFromConfigurationUseCaseProvider, (Provider) provideRepoProvider));
      // Has no dependencies but is still cached, so the panel and the router handler share one
      // instance.
      this.openConfigFileUseCaseProvider = DoubleCheck.provider(OpenConfigFileUseCase_Factory.create());
      this.deleteServerUseCaseProvider = DoubleCheck.provider(DeleteServerUseCase_Factory.create((Provider) provideRegistryProvider, (Provider) provideRepoProvider, (Provider) stopServerUseCaseProvider, (Provider) loadServersFromConfigurationUseCaseProvider));
      this.installServerUseCaseProvider = DoubleCheck.provider(InstallServerUseCase_Factory.create((Provider) provideRepoProvider));
      // Takes both stop and start, so it must come after them. It does not need load.
      this.installToolEnvUseCaseProvider = DoubleCheck.provider(InstallToolEnvUseCase_Factory.create((Provider) provideRegistryProvider, (Provider) provideRepoProvider, (Provider) stopServerUseCaseProvider, (Provider) startServerUseCaseProvider));
    }

    @Override
    public void inject(McpProjectService file) {
      injectMcpProjectService(file);
    }

    /**
     * Does nothing: no field of McpApplicationService is filled by this component.
     */
    @Override
    public void inject(McpApplicationService file) {
    }

    @Override
    public void inject(ConfigChangeListener listener) {
      injectConfigChangeListener(listener);
    }

    @Override
    public void inject(McpModeJCEFPanel panel) {
      injectMcpModeJCEFPanel(panel);
    }

    @Override
    public void inject(ShowMcpServersAction action) {
      injectShowMcpServersAction(action);
    }

    @Override
    public void inject(WebViewDidLaunchUseCase useCase) {
      injectWebViewDidLaunchUseCase(useCase);
    }

    /**
     * Does nothing: ChatMessageManager receives no fields from this component.
     */
    @Override
    public void inject(ChatMessageManager messageManager) {
    }

    @Override
    public void inject(ServerManagementUtil serverManagementUtil) {
      injectServerManagementUtil(serverManagementUtil);
    }

    @Override
    public void inject(MessageRouterHandler messageRouterHandler) {
      injectMessageRouterHandler(messageRouterHandler);
    }

    @Override
    public void inject(AgentKernelListener agentKernelListener) {
      injectAgentKernelListener(agentKernelListener);
    }

    /**
     * The first call to any inject method triggers lazy creation. For example, get on the load
     * provider here builds start and stop, and those build the registry, source and repository.
     */
    @CanIgnoreReturnValue
    private McpProjectService injectMcpProjectService(McpProjectService instance) {
      // The same registry instance goes to every other injected object, so servers registered
      // through it are visible to the panel and the router handler.
      McpProjectService_MembersInjector.injectMcpServerRegistry(instance, provideRegistryProvider.get());
      McpProjectService_MembersInjector.injectLoadFromConfig(instance, loadServersFromConfigurationUseCaseProvider.get());
      McpProjectService_MembersInjector.injectMcpConfigurationRepository(instance, provideRepoProvider.get());
      return instance;
    }

    /**
     * Gives the config change listener the shared load use case and repository.
     */
    @CanIgnoreReturnValue
    private ConfigChangeListener injectConfigChangeListener(ConfigChangeListener instance) {
      ConfigChangeListener_MembersInjector.injectLoadFromConfig(instance, loadServersFromConfigurationUseCaseProvider.get());
      ConfigChangeListener_MembersInjector.injectMcpConfigurationRepository(instance, provideRepoProvider.get());
      return instance;
    }

    /**
     * Mixes cached use cases (load, restart, open config, delete) with per-call ones (toggle, new
     * task, ask response, webview launch).
     */
    @CanIgnoreReturnValue
    private McpModeJCEFPanel injectMcpModeJCEFPanel(McpModeJCEFPanel instance) {
      McpModeJCEFPanel_MembersInjector.injectLoadFromConfig(instance, loadServersFromConfigurationUseCaseProvider.get());
      McpModeJCEFPanel_MembersInjector.injectRestartServer(instance, restartServerUseCaseProvider.get());
      McpModeJCEFPanel_MembersInjector.injectOpenConfig(instance, openConfigFileUseCaseProvider.get());
      // A new toggle use case is created for this panel, not shared with the router handler.
      McpModeJCEFPanel_MembersInjector.injectToggleMcpServer(instance, toggleMcpServerUseCase());
      McpModeJCEFPanel_MembersInjector.injectNewTask(instance, fakeNewTaskUseCase());
      McpModeJCEFPanel_MembersInjector.injectAskResponse(instance, fakeAskResponseUseCase());
      McpModeJCEFPanel_MembersInjector.injectWebViewDidLaunch(instance, webViewDidLaunchUseCase());
      McpModeJCEFPanel_MembersInjector.injectDeleteServer(instance, deleteServerUseCaseProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private ShowMcpServersAction injectShowMcpServersAction(ShowMcpServersAction instance) {
      ShowMcpServersAction_MembersInjector.injectRegistry(instance, provideRegistryProvider.get());
      return instance;
    }

    /**
     * Serves both the public inject(WebViewDidLaunchUseCase) and webViewDidLaunchUseCase(), so
     * instances from either path get the same three shared dependencies.
     */
    @CanIgnoreReturnValue
    private WebViewDidLaunchUseCase injectWebViewDidLaunchUseCase(WebViewDidLaunchUseCase instance) {
      WebViewDidLaunchUseCase_MembersInjector.injectLoadFromConfig(instance, loadServersFromConfigurationUseCaseProvider.get());
      WebViewDidLaunchUseCase_MembersInjector.injectMcpConfigurationRepository(instance, provideRepoProvider.get());
      WebViewDidLaunchUseCase_MembersInjector.injectMcpServerRegistry(instance, provideRegistryProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private ServerManagementUtil injectServerManagementUtil(ServerManagementUtil instance) {
      ServerManagementUtil_MembersInjector.injectMcpServerRegistry(instance, provideRegistryProvider.get());
      ServerManagementUtil_MembersInjector.injectMcpConfigurationRepository(instance, provideRepoProvider.get());
      return instance;
    }

    /**
     * Sets the registry first, then the repository, then the load use case. All three are the
     * cached instances.
     */
    @CanIgnoreReturnValue
    private ToggleMcpServerUseCase injectToggleMcpServerUseCase(ToggleMcpServerUseCase instance) {
      ToggleMcpServerUseCase_MembersInjector.injectMcpServerRegistry(instance, provideRegistryProvider.get());
      ToggleMcpServerUseCase_MembersInjector.injectMcpConfigurationRepository(instance, provideRepoProvider.get());
      ToggleMcpServerUseCase_MembersInjector.injectLoadFromConfig(instance, loadServersFromConfigurationUseCaseProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private FakeNewTaskUseCase injectFakeNewTaskUseCase(FakeNewTaskUseCase instance) {
      FakeNewTaskUseCase_MembersInjector.injectMcpServerRegistry(instance, provideRegistryProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private FakeAskResponseUseCase injectFakeAskResponseUseCase(FakeAskResponseUseCase instance) {
      FakeAskResponseUseCase_MembersInjector.injectMcpServerRegistry(instance, provideRegistryProvider.get());
      FakeAskResponseUseCase_MembersInjector.injectLoadServers(instance, loadServersFromConfigurationUseCaseProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private GetCategoryServersUseCase injectGetCategoryServersUseCase(GetCategoryServersUseCase instance) {
      GetCategoryServersUseCase_MembersInjector.injectMcpConfigurationRepository(instance, provideRepoProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private GetServersByConditionUseCase injectGetServersByConditionUseCase(GetServersByConditionUseCase instance) {
      GetServersByConditionUseCase_MembersInjector.injectMcpConfigurationRepository(instance, provideRepoProvider.get());
      return instance;
    }

    /**
     * Receives the panel's eight use cases plus the marketplace ones. Install server and install
     * tool environment come from cached providers, and the category and condition queries are
     * built per call.
     */
    @CanIgnoreReturnValue
    private MessageRouterHandler injectMessageRouterHandler(MessageRouterHandler instance) {
      MessageRouterHandler_MembersInjector.injectLoadFromConfig(instance, loadServersFromConfigurationUseCaseProvider.get());
      MessageRouterHandler_MembersInjector.injectRestartServer(instance, restartServerUseCaseProvider.get());
      MessageRouterHandler_MembersInjector.injectOpenConfig(instance, openConfigFileUseCaseProvider.get());
      MessageRouterHandler_MembersInjector.injectToggleMcpServer(instance, toggleMcpServerUseCase());
      MessageRouterHandler_MembersInjector.injectNewTask(instance, fakeNewTaskUseCase());
      MessageRouterHandler_MembersInjector.injectAskResponse(instance, fakeAskResponseUseCase());
      MessageRouterHandler_MembersInjector.injectWebViewDidLaunch(instance, webViewDidLaunchUseCase());
      MessageRouterHandler_MembersInjector.injectDeleteServer(instance, deleteServerUseCaseProvider.get());
      // GetCategoryListUseCase, GetFilterListUseCase and OpenServerDetailUseCase are built with
      // new and get no fields injected. Each router handler therefore holds its own instances.
      MessageRouterHandler_MembersInjector.injectGetCategoryList(instance, new GetCategoryListUseCase());
      MessageRouterHandler_MembersInjector.injectGetCategoryServers(instance, getCategoryServersUseCase());
      MessageRouterHandler_MembersInjector.injectGetFilterList(instance, new GetFilterListUseCase());
      MessageRouterHandler_MembersInjector.injectGetServersByCondition(instance, getServersByConditionUseCase());
      MessageRouterHandler_MembersInjector.injectInstallServer(instance, installServerUseCaseProvider.get());
      MessageRouterHandler_MembersInjector.injectInstallToolEnvUseCase(instance, installToolEnvUseCaseProvider.get());
      MessageRouterHandler_MembersInjector.injectOpenServerDetail(instance, new OpenServerDetailUseCase());
      return instance;
    }

    /**
     * Needs only the shared load use case.
     */
    @CanIgnoreReturnValue
    private AgentKernelListener injectAgentKernelListener(AgentKernelListener instance) {
      AgentKernelListener_MembersInjector.injectLoadServersFromConfigurationUseCase(instance, loadServersFromConfigurationUseCaseProvider.get());
      return instance;
    }
  }
}
