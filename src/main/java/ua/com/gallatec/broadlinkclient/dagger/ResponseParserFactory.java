package ua.com.gallatec.broadlinkclient.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;

/**
 * Produces DeviceEventStore, which the module builds with no context or dependencies; the
 * factory's name does not match its type.
 */
public final class ResponseParserFactory implements Factory<DeviceEventStore> {
  private final AppModule module;

  public ResponseParserFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DeviceEventStore get() {
    return provideResponseParser();
  }

  public static Factory<DeviceEventStore> create(AppModule module) {
    return new ResponseParserFactory(module);
  }

  public DeviceEventStore provideResponseParser() {
    return Preconditions.checkNotNull(
        module.provideResponseParser(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
