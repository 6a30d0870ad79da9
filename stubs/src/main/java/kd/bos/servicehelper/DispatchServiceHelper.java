// Stand-in for the platform (kd.bos): calls a business service found through the registry's "service" lines.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.host.Registry;

public class DispatchServiceHelper {

    /** Calls the public method of this name (and argument count) on a new instance of the registered service class. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // Only serviceName picks the class in this stub, and cloudId and appId appear only in the
        // error text, whereas the platform sends the call to the service registered under that
        // cloud and app.
        List<String> classes = Registry.classes("service", serviceName);
        if (classes.isEmpty()) {
            throw new KDException("no service " + serviceName + " (" + cloudId + "." + appId + ") in " + Registry.RESOURCE);
        }
        Object service = Registry.create(classes.get(0), Object.class);
        Object[] args = paras == null ? new Object[0] : paras;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new KDException(String.valueOf(cause.getMessage()), cause);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDException(serviceName + "." + methodName + ": " + e.getMessage(), e);
                }
            }
        }
        throw new KDException("no method " + methodName + " with " + args.length + " arguments on " + classes.get(0));
    }
}
