// Stand-in for e(fx)clipse (org.eclipse.fx.core.di, not on Maven Central): qualifier asking e4 DI for
// a fresh instance per injection, e.g. {@code @Inject @LocalInstance FXMLLoader loader}.
package org.eclipse.fx.core.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * An {@code FXMLLoader} injected with this qualifier is new for each injection point, loads classes
 * through the class loader of the class it is injected into, and makes the FXML's controllers by
 * e4 DI. e4 DI finds the object through an {@code ExtendedObjectSupplier} OSGi service whose
 * property {@code dependency.injection.annotation} is this annotation's name.
 */
@Qualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface LocalInstance {
}
