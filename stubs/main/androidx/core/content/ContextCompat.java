/*
 * Stand-in for androidx.core's ContextCompat, which is served only as an .aar that this Maven build
 * can't use. It holds the one call the project makes and hands it on to the framework.
 */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public final class ContextCompat {
  private ContextCompat() {
  }

  public static void startForegroundService(@NonNull Context context, @NonNull Intent intent) {
    // Unlike androidx, this has no startService fallback below API 26.
    context.startForegroundService(intent);
  }
}
