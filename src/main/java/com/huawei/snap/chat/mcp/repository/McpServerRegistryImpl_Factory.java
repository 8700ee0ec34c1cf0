/*
 * Dagger factory for McpServerRegistryImpl, which has no dependencies; create() returns one shared
 * factory while every get() still builds a new registry.
 */
package com.huawei.snap.chat.mcp.repository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class McpServerRegistryImpl_Factory implements Factory<McpServerRegistryImpl> {
  @Override
  public McpServerRegistryImpl get() {
    return newInstance();
  }

  public static McpServerRegistryImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static McpServerRegistryImpl newInstance() {
    return new McpServerRegistryImpl();
  }

  /**
   * The JVM initializes this holder on first use of create(), so the single factory is built
   * lazily and only once.
   */
  private static final class InstanceHolder {
    static final McpServerRegistryImpl_Factory INSTANCE = new McpServerRegistryImpl_Factory();
  }
}
