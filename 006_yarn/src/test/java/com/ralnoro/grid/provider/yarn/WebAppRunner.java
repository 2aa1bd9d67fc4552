/*
 * Drives an application master's web app from a test without running the master. Reflection builds
 * the master's nested WebAppThread and calls its startWebAppThread. Only after that call does it
 * read the master's appMasterTrackingUrl, which the start has to set. stop calls stopWebAppThread
 * on that same thread object, and get fetches one page over HTTP as a single string.
 */
package com.ralnoro.grid.provider.yarn;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Starts an AppMaster's web app the way the AppMaster does, through its
 * private WebAppThread, and reads its pages.
 */
public class WebAppRunner {

    private final Object thread;

    public final String trackingUrl;

    public WebAppRunner(Object master) throws Exception {
        Class<?> threadClass = Class.forName(master.getClass().getName() + "$WebAppThread");
        // WebAppThread is an inner class, so its constructor's first parameter is the enclosing
        // master instance and the second is an explicit master argument; newInstance passes the
        // same object for both.
        Constructor<?> constructor = threadClass.getDeclaredConstructor(master.getClass(), master.getClass());
        constructor.setAccessible(true);
        thread = constructor.newInstance(master, master);
        invoke("startWebAppThread");
        Field url = master.getClass().getDeclaredField("appMasterTrackingUrl");
        url.setAccessible(true);
        trackingUrl = (String) url.get(master);
    }

    public void stop() throws Exception {
        invoke("stopWebAppThread");
    }

    private void invoke(String name) throws Exception {
        Method method = thread.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(thread);
    }

    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so the first token is the whole
            // body; an empty body has no token and gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
