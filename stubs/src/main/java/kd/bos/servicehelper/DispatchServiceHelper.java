// Stand-in for the platform's remote service call: service "IXxxService" of app "<cloud>/<app>" is the
// stand-in class kd.<cloud>.<app>.mservice.XxxServiceImpl, its method of that name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName.substring(1) + "Impl";
        try {
            Class<?> service = Class.forName(className);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) {
                    // Runs in the caller's process on a new service instance for each call, while
                    // the platform sends the call to the app's service.
                    return m.invoke(service.getDeclaredConstructor().newInstance(), paras);
                }
            }
            throw new IllegalStateException(className + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName, e);
        }
    }
}
