/*
 * Stand-in for the platform's kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper:
 * RPC between nodes. invoke() sends the class and method names, the arguments
 * and the caller's RequestContext over a socket (Java serialization) to the
 * target node's endpoint; the endpoint runs the named public static method in
 * that context and sends back its result or its error. listen() opens the
 * node's endpoint (started by SysServiceLayerManager).
 */
package kd.bos.service.invoke.endpoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EndPointInvokeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(EndPointInvokeServiceHelper.class);

    private static final int TIMEOUT_MILLIS = 30_000;

    private static ServerSocket serverSocket;

    public static Object invoke(String ip, int port, String className, String methodName, Object[] args) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new Object[]{RequestContext.get(), className, methodName, args});
            out.flush();
            Object[] response = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
            if (response[1] != null) {
                throw new IllegalStateException("remote error " + className + "." + methodName + " at " + ip + ":" + port, (Throwable) response[1]);
            }
            return response[0];
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("rpc failed " + className + "." + methodName + " at " + ip + ":" + port, e);
        }
    }

    /**
     * Opens this node's endpoint on the given address and port; calls are served on daemon threads.
     */
    public static synchronized void listen(String ip, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(ip));
        ServerSocket server = serverSocket;
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "rpc-endpoint-" + port);
            thread.setDaemon(true);
            return thread;
        });
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
            workers.shutdown();
        }, "rpc-endpoint-acceptor-" + port);
        acceptor.start();
    }

    public static synchronized void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(TIMEOUT_MILLIS);
            Object[] request = (Object[]) new ObjectInputStream(s.getInputStream()).readObject();
            Object result = null;
            Throwable error = null;
            try {
                RequestContextThreadBinder.bind((RequestContext) request[0]);
                result = call((String) request[1], (String) request[2], (Object[]) request[3]);
            } catch (InvocationTargetException e) {
                error = e.getCause();
            } catch (Exception e) {
                error = e;
            }
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(new Object[]{result, error});
            out.flush();
        } catch (IOException | ClassNotFoundException e) {
            // a connection without a call, such as a port check
            LOGGER.debug("rpc endpoint: " + e);
        }
    }

    private static Object call(String className, String methodName, Object[] args) throws Exception {
        Object[] actualArgs = args == null ? new Object[0] : args;
        for (Method method : Class.forName(className).getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == actualArgs.length && accepts(method.getParameterTypes(), actualArgs)) {
                return method.invoke(null, actualArgs);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
