package ua.com.gallatec.broadlinkclient.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;

/**
 * Produces DeviceIdProvider through AppModule.provideDeviceIdProvider.
 */
public final class DeviceIdProviderFactory implements Factory<DeviceIdProvider> {
  private final AppModule module;

  public DeviceIdProviderFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DeviceIdProvider get() {
    return provideDeviceIdProvider();
  }

  public static Factory<DeviceIdProvider> create(AppModule module) {
    return new DeviceIdProviderFactory(module);
  }

  public DeviceIdProvider provideDeviceIdProvider() {
    return Preconditions.checkNotNull(
        module.provideDeviceIdProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
