package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Stands in for an SDK callback interface and keeps the calls it gets, in order. */
final class Recorder implements InvocationHandler {

    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
    private final List<String> unasked;

    /** Calls of the named methods may come without being asked for; they are not kept. */
    Recorder(String... unasked) {
        this.unasked = Arrays.asList(unasked);
    }

    @SuppressWarnings("unchecked")
    <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Recorder";
        }
        if (!unasked.contains(method.getName())) {
            calls.add(new Object[] {method.getName(), args == null ? new Object[0] : args});
        }
        return null;
    }

    /** Waits for the next call, which must be the named one, and returns its first argument. */
    @SuppressWarnings("unchecked")
    <T> T next(String name) throws InterruptedException {
        Object[] call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull("no call of " + name, call);
        Object[] args = (Object[]) call[1];
        if (!name.equals(call[0]) && args.length > 0 && args[0] instanceof BCError) {
            fail(name + " expected, got " + call[0] + " " + ((BCError) args[0]).getStatusCode() + " "
                    + ((BCError) args[0]).getMessage());
        }
        assertEquals(name, call[0]);
        return args.length == 0 ? null : (T) args[0];
    }
}
