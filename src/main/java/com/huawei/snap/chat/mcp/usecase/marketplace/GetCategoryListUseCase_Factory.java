/*
 * Dagger factory for GetCategoryListUseCase. The use case needs no dependencies, so one shared
 * factory is enough, and each get call builds a fresh, unscoped use case.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class GetCategoryListUseCase_Factory implements Factory<GetCategoryListUseCase> {
  @Override
  public GetCategoryListUseCase get() {
    return newInstance();
  }

  public static GetCategoryListUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GetCategoryListUseCase newInstance() {
    return new GetCategoryListUseCase();
  }

  // The holder defers creating the shared factory until create first touches it, relying on class
  // initialisation to run exactly once.
  private static final class InstanceHolder {
    static final GetCategoryListUseCase_Factory INSTANCE = new GetCategoryListUseCase_Factory();
  }
}
