package ly.img.android.pesdk.backend.model.state.manager;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ly.img.android.pesdk.backend.model.constant.RevertStrategy;

/**
 * This Annotation can used on fields, it indicates the manager
 * to save and restore it.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface RevertibleField {
  /**
   * The Revert strategy.
   *
   * @return the {@link RevertStrategy}
   */
  RevertStrategy strategy() default RevertStrategy.PRIMITIVE;

  /**
   * Marks the field as a pure change marker.
   *
   * @return if this field only marks that a change has occurred
   */
  boolean isOnlyHasChangesMarker() default false;

  /**
   * Marks the field as not relevant for change detection.
   *
   * @return if this field is not relevant to an pending change
   */
  boolean isNonHasChangesMarker() default false;
}
