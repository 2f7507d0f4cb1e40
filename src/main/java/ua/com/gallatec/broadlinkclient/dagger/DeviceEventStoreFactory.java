package ua.com.gallatec.broadlinkclient.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;

/**
 * Produces DeviceEventStore, which the module builds with no context or dependencies.
 */
public final class DeviceEventStoreFactory implements Factory<DeviceEventStore> {
  private final AppModule module;

  public DeviceEventStoreFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DeviceEventStore get() {
    return provideDeviceEventStore();
  }

  public static Factory<DeviceEventStore> create(AppModule module) {
    return new DeviceEventStoreFactory(module);
  }

  public DeviceEventStore provideDeviceEventStore() {
    return Preconditions.checkNotNull(
        module.provideDeviceEventStore(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
