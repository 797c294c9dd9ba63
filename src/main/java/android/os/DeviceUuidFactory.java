package android.os;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id for this device: made once from the device's ANDROID_ID (a random one when there is
 * none) and kept in the preferences, so every later call gives the same id.
 */
public class DeviceUuidFactory {
  /**
   * The saved string is read back with UUID.fromString, so it must stay in UUID.toString form.
   */
  private static final String PREFS_DEVICE_ID = "device_id";
  private static UUID uuid;

  public DeviceUuidFactory(Context context) {
    if (uuid == null) {
      synchronized (DeviceUuidFactory.class) {
        if (uuid == null) {
          // A saved id wins, so the result stays the same even if ANDROID_ID changes later.
          String id = PrefUtils.getString(PREFS_DEVICE_ID, null, context);
          if (id != null) {
            uuid = UUID.fromString(id);
          } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty()) {
              // Name-based UUID: the same ANDROID_ID always maps to the same id.
              uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            } else {
              // Random when ANDROID_ID is null or empty; only saving it below keeps it stable.
              uuid = UUID.randomUUID();
            }
            PrefUtils.putString(PREFS_DEVICE_ID, uuid.toString(), context);
          }
        }
      }
    }
  }

  public UUID getDeviceUuid() {
    return uuid;
  }
}
