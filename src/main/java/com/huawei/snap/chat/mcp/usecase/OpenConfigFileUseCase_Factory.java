/*
 * Supplies OpenConfigFileUseCase objects for Dagger; the use case has no dependencies, so one
 * shared factory serves all callers and each get() makes a fresh use case.
 */
package com.huawei.snap.chat.mcp.usecase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OpenConfigFileUseCase_Factory implements Factory<OpenConfigFileUseCase> {
  @Override
  public OpenConfigFileUseCase get() {
    return newInstance();
  }

  public static OpenConfigFileUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OpenConfigFileUseCase newInstance() {
    return new OpenConfigFileUseCase();
  }

  /**
   * The holder class is loaded on the first create() call, so INSTANCE is built lazily and only
   * once.
   */
  private static final class InstanceHolder {
    static final OpenConfigFileUseCase_Factory INSTANCE = new OpenConfigFileUseCase_Factory();
  }
}
