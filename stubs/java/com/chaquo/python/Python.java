/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, whose runtime needs Chaquopy's native Python
 * built for Android. This one runs the app's own Python (src/main/python) in a python3 child
 * process and speaks to it over that process's standard input and output, one JSON message a
 * line; stubs/python/java.py is the other end, and what Python prints goes to standard error.
 * Python's calls into Java, jclass(name).method(args), reach static methods here by reflection,
 * through this class's own class loader, each on a thread of its own.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class Python {
    private static Python instance;

    private final Writer toPython;
    private final Map<Integer, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private Python() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("python3", "-c", "import java; java.serve()");
        pb.environment().put("PYTHONPATH", new File("src/main/python").getAbsolutePath()
                + File.pathSeparator + new File("stubs/python").getAbsolutePath());
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = pb.start();
        toPython = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader fromPython = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> read(fromPython), "python-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python is already started");
        try {
            instance = new Python();
        } catch (IOException e) {
            throw new IllegalStateException("python3 could not be started", e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(this, name, "<module '" + name + "'>");
    }

    /** Calls module.attr(args) in Python and gives back str() of the result, or null for None. */
    String call(String module, String attr, Object[] args) {
        int id = ids.incrementAndGet();
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        waiting.put(id, reply);
        try {
            send(new JSONObject().put("call", id).put("module", module).put("attr", attr)
                    .put("args", new JSONArray(args)));
            JSONObject answer = reply.get();
            if (answer.has("error")) throw new RuntimeException(answer.getString("error"));
            return answer.isNull("value") ? null : answer.getString("value");
        } catch (InterruptedException | ExecutionException | IOException | org.json.JSONException e) {
            throw new RuntimeException(e);
        } finally {
            waiting.remove(id);
        }
    }

    private void read(BufferedReader fromPython) {
        try {
            String line;
            while ((line = fromPython.readLine()) != null) {
                JSONObject message = new JSONObject(line);
                if (message.has("return")) {
                    CompletableFuture<JSONObject> reply = waiting.get(message.getInt("return"));
                    if (reply != null) reply.complete(message);
                } else {
                    new Thread(() -> answer(message), "python-call").start();
                }
            }
        } catch (Exception e) {
            // The child has gone; the calls still waiting are told so below.
        }
        for (CompletableFuture<JSONObject> reply : waiting.values())
            reply.completeExceptionally(new IllegalStateException("Python has stopped"));
    }

    /** Runs one static method that Python asked for, and sends back its result or its error. */
    private void answer(JSONObject message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("return", message.getInt("call"));
            Class<?> c = Class.forName(message.getString("class"), true, Python.class.getClassLoader());
            String name = message.getString("method");
            JSONArray given = message.getJSONArray("args");
            Method found = null;
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == given.length()) found = m;
            }
            if (found == null) throw new NoSuchMethodException(c.getName() + "." + name);
            Class<?>[] types = found.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) {
                Object v = given.isNull(i) ? null : given.get(i);
                args[i] = v instanceof Number && types[i] == int.class ? ((Number) v).intValue() : v;
            }
            Object value = found.invoke(null, args);
            reply.put("value", value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            try {
                reply.put("error", String.valueOf(cause));
            } catch (org.json.JSONException ignored) {
                // Only a null key throws here.
            }
        }
        try {
            send(reply);
        } catch (IOException e) {
            // The child has gone; nothing is waiting for this answer any more.
        }
    }

    private void send(JSONObject message) throws IOException {
        synchronized (toPython) {
            toPython.write(message + "\n");
            toPython.flush();
        }
    }
}
