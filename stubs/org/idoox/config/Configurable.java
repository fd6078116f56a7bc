/* Stand-in of the host runtime: a module's settings. */
package org.idoox.config;

import java.lang.reflect.Proxy;
import java.util.Map;

public class Configurable {

    private final Map<String, ?> settings;

    public Configurable(Map<String, ?> settings) {
        this.settings = settings;
    }

    /**
     * @return a view of the settings typed by the interface: getFooBar() reads setting fooBar,
     *         null when it is absent
     */
    public Object narrow(Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            String name = method.getName().substring(3);
            Object value = settings.get(Character.toLowerCase(name.charAt(0)) + name.substring(1));
            if (value != null && method.getReturnType() == Integer.class) {
                return Integer.valueOf(value.toString().trim());
            }
            return value;
        });
    }
}
