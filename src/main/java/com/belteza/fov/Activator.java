package com.belteza.fov;

import com.belteza.api.SystemSettings;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator.
 *
 */
public class Activator implements BundleActivator {
    public static final String LANGUAGE_FILE_NAME = "FOV";

    /**
     * Stays null unless start ran on a professional edition; stop checks it so other editions skip
     * closing.
     */
    private FOVTool tool;

    @Override
    public void start(BundleContext context) throws Exception {
        //Start the FOV tool on professional editions only
        if (SystemSettings.isProfessional()) {
            tool = new FOVTool(context);
            tool.open();
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        //Stop the FOV tool if it was started
        if (tool != null) {
            tool.close();
        }
    }
}
