/*
 * One static flag, shared by the whole JVM.
 */
package com.belteza.api;

/**
 * Stand-in for the host application's edition settings. It answers "not professional"; only a
 * test's own call may change that.
 */
public class SystemSettings {
    private static boolean professional = false;

    public static boolean isProfessional() {
        return professional;
    }

    /**
     * For tests only.
     */
    public static void setProfessional(boolean professional) {
        SystemSettings.professional = professional;
    }
}
