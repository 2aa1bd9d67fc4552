// Stand-in for the SAS client framework (no registry serves it): holds the client application name.
package com.ralnoro.framework.commons.holders;

public class ClientApplicationNameHolder {
    private static String strategyName;
    private static String name;

    public static void setStrategyName(String strategy) {
        strategyName = strategy;
    }

    public static void set(String applicationName) {
        name = applicationName;
    }
}
