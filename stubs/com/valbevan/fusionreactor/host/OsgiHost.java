// Stand-in for the monitoring host's OSGi container: an embedded Felix framework with the Felix
// EventAdmin and ConfigurationAdmin bundles started, doing SCR's part for a component (bind
// methods, then activate with a ComponentContext that gives the framework's BundleContext).
package com.valbevan.fusionreactor.host;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.ComponentContext;

public class OsgiHost {
    private final Framework framework;
    private final ComponentContext componentContext;

    public OsgiHost() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("fr-host").toString());
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.0,org.osgi.service.cm;version=1.6.0");
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        startBundleOf("org.apache.felix.eventadmin.impl.Activator");
        startBundleOf("org.apache.felix.cm.impl.Activator");
        final BundleContext context = framework.getBundleContext();
        componentContext = (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
            new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> method.getName().equals("getBundleContext") ? context : null);
    }

    /** The bundle's jar is found from one of its classes, as the class path differs between runs. */
    private void startBundleOf(String className) throws Exception {
        Class<?> bundleClass = Class.forName(className, false, getClass().getClassLoader());
        String location = bundleClass.getProtectionDomain().getCodeSource().getLocation().toString();
        framework.getBundleContext().installBundle(location).start();
    }

    public BundleContext getBundleContext() {
        return framework.getBundleContext();
    }

    public <T> T getService(Class<T> type) {
        BundleContext context = getBundleContext();
        return context.getService(context.getServiceReference(type));
    }

    /** Calls each bind method that takes one of the services, then activate where there is one. */
    public <T> T activate(T component, Object... services) throws Exception {
        for (Method method : component.getClass().getDeclaredMethods()) {
            for (Object service : services) {
                if (method.getName().startsWith("bind") && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0].isInstance(service)) {
                    method.setAccessible(true);
                    method.invoke(component, service);
                }
            }
        }
        call(component, "activate");
        return component;
    }

    public void deactivate(Object component) throws Exception {
        call(component, "deactivate");
    }

    private void call(Object component, String name) throws Exception {
        try {
            Method method = component.getClass().getDeclaredMethod(name, ComponentContext.class);
            method.setAccessible(true);
            method.invoke(component, componentContext);
        } catch (NoSuchMethodException none) {
            // pages have no lifecycle methods
        }
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }
}
