/*
 * Sets WidgetProvider's broadlinkApi from a single provider kept since construction;
 * getBroadlinkApi in WidgetProvider throws if this field is still null when read.
 */
package ua.com.gallatec.broadlinkclient.activity.widget;

import dagger.MembersInjector;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;

public final class WidgetProviderMembersInjector implements MembersInjector<WidgetProvider> {
  private final Provider<BroadlinkApi> broadlinkApiProvider;

  public WidgetProviderMembersInjector(Provider<BroadlinkApi> broadlinkApiProvider) {
    assert broadlinkApiProvider != null;
    this.broadlinkApiProvider = broadlinkApiProvider;
  }

  public static MembersInjector<WidgetProvider> create(
      Provider<BroadlinkApi> broadlinkApiProvider) {
    return new WidgetProviderMembersInjector(broadlinkApiProvider);
  }

  @Override
  public void injectMembers(WidgetProvider instance) {
    // Null instances fail here; each call queries the provider again rather than reusing an
    // earlier result.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.broadlinkApi = broadlinkApiProvider.get();
  }
}
