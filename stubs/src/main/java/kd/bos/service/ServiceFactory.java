/* Stand-in of the platform: gives the platform service that implements an interface. */
package kd.bos.service;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;

public final class ServiceFactory {
    private static final Map<Class<?>, Supplier<?>> SERVICES = Map.of(IInteService.class, InteServiceImpl::new);

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        Supplier<?> service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("no platform service implements " + type.getName());
        }
        return type.cast(service.get());
    }
}
