/*
 * Creates a provider through its public no-argument constructor, wrapping any failure, including a
 * class that is not a subtype of serviceType, in a ServiceConfigurationError.
 */
package app.core;

import java.util.ServiceConfigurationError;

public final class ServiceInstantiator {
   public static <T> T newInstance2(Class<?> implClass, Class<T> serviceType) {
      try {
         return implClass.asSubclass(serviceType).getConstructor().newInstance();
      } catch (Exception e) {
         throw new ServiceConfigurationError("Provider " + implClass.getName() + " could not be instantiated.", e);
      }
   }
}
