// Stand-in for the NAS maker's QAPI server launcher (the Main-Class of qapi-server.jar): runs the server with
// plugins/*.jar and libs/*.jar beside the jar on its class path, as the plug-in bundle lays them out.
package com.zendavel.qapi.server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public final class Main {
    public static void main(String[] args) throws Exception {
        File jar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<URL> urls = new ArrayList<>(List.of(jar.toURI().toURL()));
        for (String dir : new String[] {"plugins", "libs"}) {
            File[] jars = new File(jar.getParentFile(), dir).listFiles((d, name) -> name.endsWith(".jar"));
            for (File f : jars == null ? new File[0] : jars) {
                urls.add(f.toURI().toURL());
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("com.zendavel.qapi.server.QapiServer").getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }
}
