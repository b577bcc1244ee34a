/*
 * Adapts a class and a method name into a RouteHandle: the class is instantiated once through its
 * no-argument constructor and reused, and each call invokes the public method that takes a
 * ClientRequest.
 */
package text2barcode.service.webprint.httpserver;

import java.lang.reflect.Method;

public class RouteController<T> implements RouteHandle {
    public final Class<T> classOf;
    public final String function;
    private Object instance;

    public RouteController(Class<T> classOf, String function) {
        this.classOf = classOf;
        this.function = function;
    }

    public Object getInstance() throws Exception {
        if (instance == null) {
            instance = classOf.newInstance();
        }
        return instance;
    }

    @Override
    public ServerResponse call(ClientRequest request) throws Exception {
        // The lookup runs on every call, so a missing method fails at request time, not at
        // registration.
        Method method = classOf.getMethod(function, ClientRequest.class);
        return (ServerResponse) method.invoke(getInstance(), request);
    }
}
