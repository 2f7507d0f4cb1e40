/*
 * Wraps AppModule.provideDeviceCatalog as a Factory; each get builds a new DeviceCatalog from the
 * module's context, and DaggerAppComponent wraps it in DoubleCheck so only the first call does. A
 * null result throws rather than propagates.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;

public final class DeviceCatalogFactory implements Factory<DeviceCatalog> {
  private final AppModule module;

  public DeviceCatalogFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DeviceCatalog get() {
    return provideDeviceCatalog();
  }

  public static Factory<DeviceCatalog> create(AppModule module) {
    return new DeviceCatalogFactory(module);
  }

  public DeviceCatalog provideDeviceCatalog() {
    return Preconditions.checkNotNull(
        module.provideDeviceCatalog(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
