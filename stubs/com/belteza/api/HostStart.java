/*
 * Uses fresh temporary storage, cleaned on first init, and waits up to ten seconds for Felix to
 * stop.
 */
package com.belteza.api;

import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.fov.Activator;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Example start, standing in for the host application: starts an embedded Felix framework, starts
 * the plug-in as the framework would, tells it the host has started, prints the registered
 * handlers, then stops the plug-in and the framework.
 */
public class HostStart {
    public static void main(String[] args) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix felix = new Felix(config);
        felix.start();
        BundleContext context = felix.getBundleContext();

        Activator activator = new Activator();
        activator.start(context);
        Api.fireStartup();

        ServiceReference<?>[] handlers = context.getServiceReferences(DataObjectHandlerInterface.class.getName(), null);
        if (!SystemSettings.isProfessional()) {
            System.out.println("FOV tool not started: this edition is not professional.");
        }
        System.out.println("Registered DataObjectHandlerInterface services: " + (handlers == null ? 0 : handlers.length));
        if (handlers != null) {
            for (ServiceReference<?> handler : handlers) {
                System.out.println("  " + context.getService(handler).getClass().getName());
            }
        }

        activator.stop(context);
        felix.stop();
        felix.waitForStop(10000);
    }
}
