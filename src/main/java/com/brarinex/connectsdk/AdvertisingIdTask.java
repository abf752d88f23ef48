/*
 * Reads the advertising ID and limit-ad-tracking flag into the shared device info; if the lookup
 * throws, the ID becomes empty and the flag is left unchanged.
 */
package com.brarinex.connectsdk;

final class AdvertisingIdTask
  implements Runnable
{
  public final void run()
  {
    try
    {
      AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ConnectTracker.context);
      ConnectTracker.deviceInfo.setAdvertisingId(adInfo.getId());
      ConnectTracker.deviceInfo.setOptOutEnabled(adInfo.isLimitAdTrackingEnabled());
      return;
    }
    catch (Exception e)
    {
      ConnectTracker.deviceInfo.setAdvertisingId("");
    }
  }
}
