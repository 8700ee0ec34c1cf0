/*
 * Dagger factory for GetFilterListUseCase that takes no dependencies. One shared factory object is
 * handed out, and each get builds a new use case through the no-argument constructor.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class GetFilterListUseCase_Factory implements Factory<GetFilterListUseCase> {
  @Override
  public GetFilterListUseCase get() {
    return newInstance();
  }

  public static GetFilterListUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GetFilterListUseCase newInstance() {
    return new GetFilterListUseCase();
  }

  /**
   * The holder class creates the shared factory lazily on first use of create, and JVM class
   * initialization makes that thread-safe.
   */
  private static final class InstanceHolder {
    static final GetFilterListUseCase_Factory INSTANCE = new GetFilterListUseCase_Factory();
  }
}
