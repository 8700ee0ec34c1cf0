/*
 * Exposes the named "sourceUri" binding as a Factory whose get() calls the module's static
 * sourceUri method every time, so the URI is recomputed from the current project on each request.
 * One shared factory instance is handed out by create().
 */
package com.huawei.snap.chat.mcp.config;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.net.URI;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class AppMcpConfigurationModule_SourceUriFactory implements Factory<URI> {
  @Override
  public URI get() {
    return sourceUri();
  }

  public static AppMcpConfigurationModule_SourceUriFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static URI sourceUri() {
    // The check throws if the module method returns null. File.toURI never returns null, so in
    // practice the value passes straight through.
    return Preconditions.checkNotNullFromProvides(AppMcpConfigurationModule.sourceUri());
  }

  /**
   * The holder class is initialised only on the first create() call, and every later call returns
   * that same instance.
   */
  private static final class InstanceHolder {
    static final AppMcpConfigurationModule_SourceUriFactory INSTANCE = new AppMcpConfigurationModule_SourceUriFactory();
  }
}
