package ua.com.gallatec.broadlinkclient.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;

/**
 * Produces DeviceIdProvider through AppModule.provideDeviceNotifier; go by the returned type,
 * since the factory and method names differ from it.
 */
public final class DeviceNotifierFactory implements Factory<DeviceIdProvider> {
  private final AppModule module;

  public DeviceNotifierFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DeviceIdProvider get() {
    return provideDeviceNotifier();
  }

  public static Factory<DeviceIdProvider> create(AppModule module) {
    return new DeviceNotifierFactory(module);
  }

  public DeviceIdProvider provideDeviceNotifier() {
    return Preconditions.checkNotNull(
        module.provideDeviceNotifier(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
