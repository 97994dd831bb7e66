package com.pelnenor.ncheckcloud;

import ncheck.stub.AttendanceServer;

/**
 * The stand-in server for tests: reset() (call it in @Before) gives the test a server fresh from
 * the seed. Robolectric may load the stub classes once per sandbox, so the running server's stop
 * is kept in the System properties, where every sandbox finds it; a JVM shutdown hook stops the last one.
 */
public class StubServer {
    private static final String STOP = "ncheck.stub.stop";

    public static synchronized void reset() throws Exception {
        Object stop = System.getProperties().get(STOP);
        if (stop == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> ((Runnable) System.getProperties().get(STOP)).run()));
        } else {
            ((Runnable) stop).run();
        }
        AttendanceServer.start();
        System.getProperties().put(STOP, (Runnable) AttendanceServer::stop);
    }
}
