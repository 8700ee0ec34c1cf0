/*
 * Supplies OpenServerDetailUseCase objects, which need no injected dependencies. create always
 * returns the single factory held in InstanceHolder, built when that holder class is first loaded,
 * while get builds a new use case on every call.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class OpenServerDetailUseCase_Factory implements Factory<OpenServerDetailUseCase> {
  @Override
  public OpenServerDetailUseCase get() {
    return newInstance();
  }

  public static OpenServerDetailUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OpenServerDetailUseCase newInstance() {
    return new OpenServerDetailUseCase();
  }

  private static final class InstanceHolder {
    static final OpenServerDetailUseCase_Factory INSTANCE = new OpenServerDetailUseCase_Factory();
  }
}
