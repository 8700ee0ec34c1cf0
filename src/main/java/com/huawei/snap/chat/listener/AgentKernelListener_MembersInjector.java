/*
 * Dagger-generated members injector for AgentKernelListener. It holds a provider for
 * LoadServersFromConfigurationUseCase. When injectMembers is called on an existing listener, it
 * asks the provider for a value and writes that value straight into the listener's field.
 */
package com.huawei.snap.chat.listener;

import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
        "unchecked",
        "rawtypes",
        "KotlinInternal",
        "KotlinInternalInJava"
})
public final class AgentKernelListener_MembersInjector implements MembersInjector<AgentKernelListener> {
    // The provider is asked for a value on each injectMembers call; whether it returns a fresh or
    // a shared instance depends on how the binding is scoped.
    private final Provider<LoadServersFromConfigurationUseCase> loadServersFromConfigurationUseCaseProvider;

    public AgentKernelListener_MembersInjector(Provider<LoadServersFromConfigurationUseCase> loadServersFromConfigurationUseCaseProvider) {
        this.loadServersFromConfigurationUseCaseProvider = loadServersFromConfigurationUseCaseProvider;
    }

    // Factory used by generated component code; it only wraps the given provider.
    public static MembersInjector<AgentKernelListener> create(
            Provider<LoadServersFromConfigurationUseCase> loadServersFromConfigurationUseCaseProvider) {
        return new AgentKernelListener_MembersInjector(loadServersFromConfigurationUseCaseProvider);
    }

    @Override
    public void injectMembers(AgentKernelListener instance) {
        injectLoadServersFromConfigurationUseCase(instance, loadServersFromConfigurationUseCaseProvider.get());
    }

    // The annotation records the fully qualified name of the field that this method fills.
    @InjectedFieldSignature("com.huawei.snap.chat.listener.AgentKernelListener.loadServersFromConfigurationUseCase")
    public static void injectLoadServersFromConfigurationUseCase(AgentKernelListener instance,
                                                                 LoadServersFromConfigurationUseCase loadServersFromConfigurationUseCase) {
        // A direct assignment needs the field to be visible from this package. Because the method
        // is static, generated code can inject an already obtained instance without creating an
        // injector.
        instance.loadServersFromConfigurationUseCase = loadServersFromConfigurationUseCase;
    }
}
