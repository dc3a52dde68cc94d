// Stand-in for e(fx)clipse (not on Maven Central): the e4 DI supplier behind @LocalInstance. It must be
// loaded by a bundle (its superclass comes from the org.eclipse.e4.core.di bundle, which the plain
// class path cannot see), so it ships in this bundle and is registered by
// OSGI-INF/org.eclipse.fx.core.di.localinstance.xml (see the README).
package org.eclipse.fx.core.di.internal;

import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.e4.core.di.suppliers.PrimaryObjectSupplier;
import org.eclipse.e4.core.internal.di.Requestor;

import javafx.fxml.FXMLLoader;

/**
 * Gives each {@code @Inject @LocalInstance FXMLLoader} a new loader that loads classes (fx:controller,
 * imports) through the class loader of the class it is injected into and makes controllers by e4 DI
 * from the same context as that class, so their {@code @Inject} members are filled.
 */
@SuppressWarnings("restriction")
public class LocalInstanceObjectSupplier extends ExtendedObjectSupplier {

    @Override
    public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {
        if (descriptor.getDesiredType() != FXMLLoader.class) {
            return IInjector.NOT_A_VALUE;
        }
        FXMLLoader loader = new FXMLLoader();
        Class<?> owner = requestor.getRequestingObjectClass();
        if (owner != null) {
            loader.setClassLoader(owner.getClassLoader());
        }
        if (requestor instanceof Requestor) {
            Requestor<?> r = (Requestor<?>) requestor;
            PrimaryObjectSupplier context = r.getPrimarySupplier();
            IInjector injector = r.getInjector();
            loader.setControllerFactory(type -> injector.make(type, context));
        }
        return loader;
    }
}
