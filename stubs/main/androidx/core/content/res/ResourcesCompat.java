/*
 * Stand-in for androidx.core's ResourcesCompat, which is served only as an .aar that this Maven build
 * can't use. It holds the one call the project makes and hands it on to the framework.
 */
package androidx.core.content.res;

import android.content.res.Resources;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ResourcesCompat {
  private ResourcesCompat() {
  }

  @ColorInt
  public static int getColor(@NonNull Resources res, @ColorRes int id, @Nullable Resources.Theme theme) {
    // Unlike androidx, this has no fallback that ignores the theme below API 23.
    return res.getColor(id, theme);
  }
}
