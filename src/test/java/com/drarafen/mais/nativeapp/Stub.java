package com.drarafen.mais.nativeapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs stubs/ (stub.StubServer) as its own process on 127.0.0.1:443, fresh from the
 * seed file, with the settings surefire gives this JVM and any extra "-Dkey=value" ones.
 */
final class Stub {
    private static Process process; private static boolean hooked;
    private Stub() { }

    static synchronized void start(String... settings) throws Exception {
        stop(); allowPatch();
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp"); command.add(System.getProperty("java.class.path"));
        command.add("-Dstub.keystore=" + System.getProperty("stub.keystore")); command.add("-Dstub.data=" + System.getProperty("stub.data"));
        for (String setting : settings) command.add("-D" + setting);
        command.add("stub.StubServer");
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = output.readLine();
        if (!"stub listening".equals(line)) throw new IllegalStateException("Stub did not start: " + line);
        Thread drain = new Thread(() -> { try { while (output.readLine() != null) { } } catch (Exception ignored) { } }); drain.setDaemon(true); drain.start();
        if (!hooked) { Runtime.getRuntime().addShutdownHook(new Thread(Stub::stop)); hooked = true; }
    }

    /**
     * The host's part: Android's HttpURLConnection sends PATCH, the JVM's refuses it. TRACE, which
     * the app never sends, gives its place to PATCH.
     */
    static void allowPatch() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods"); field.setAccessible(true);
        List<String> methods = Arrays.asList((String[]) field.get(null));
        if (!methods.contains("PATCH")) methods.set(methods.indexOf("TRACE"), "PATCH");
    }

    static synchronized void stop() {
        if (process == null) return;
        process.destroy();
        try { process.waitFor(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        process = null;
    }
}
