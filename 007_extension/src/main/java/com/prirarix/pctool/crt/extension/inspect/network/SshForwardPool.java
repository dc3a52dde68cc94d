/*
 * Shares JSch SSH sessions and local port forwards between callers through reference-counted
 * entries held in two static maps. borrowSshToken looks up or connects a session keyed by user,
 * host, port and socket factory. bindForward opens or reuses a local forward through that session,
 * keyed by the token and the remote endpoint. Callers give forwards back with freeForward and
 * sessions through the returned reference; when a count reaches zero, cleanup waits out an idle
 * delay (60 seconds here), so a quick re-borrow keeps the same session or port. Cleaning a session
 * drops its forward entries, disconnects it and removes it from the pool.
 */
package com.prirarix.pctool.crt.extension.inspect.network;

import cn.hutool.core.text.CharSequenceUtil;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.prirarix.pctool.crt.connection.socket.JschSocketFactoryWrapper;
import com.prirarix.pctool.crt.connection.socket.SocketExposure;
import com.prirarix.pctool.crt.extension.inspect.domain.ReferenceCount;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ssh 端口转发池
 */
public class SshForwardPool {

    /**
     * Reference that, once its count reaches zero, waits idleSeconds before running the cleaner,
     * so a borrow in the meantime keeps the object alive. The static scheduler and release
     * executor each have one thread and are shared by every instance. Cleaners run on the release
     * executor, so a slow disconnect does not hold up the other scheduled checks.
     */
    static class DelayedReleaseReference<T> extends ReferenceCount<T> {
        private static final ScheduledThreadPoolExecutor scheduler= new ScheduledThreadPoolExecutor(1);
        private static final ThreadPoolExecutor releaseExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque<>());

        static {
            // Lets the single release thread end after 60 idle seconds; a later execute starts a
            // new one.
            releaseExecutor.allowCoreThreadTimeOut(true);
        }

        /**
         * Zero or less means no delay: returnObj falls back to the base class handling.
         */
        private int idleSeconds = 0;

        public DelayedReleaseReference(T obj, Consumer<T> cleaner) {
            super(obj, cleaner);
        }

        public DelayedReleaseReference(T obj, Consumer<T> cleaner, int idleSeconds) {
            super(obj, cleaner);
            this.idleSeconds = idleSeconds;
        }

        @Override
        public synchronized void returnObj() {
            count--;
            if (count > 0) {
                return;
            }
            if (idleSeconds <= 0) {
                super.returnObj();
                return;
            }
            // The count is checked again when the timer fires and again when the cleanup runs,
            // because the object may be borrowed during the delay. The cleaner runs only if the
            // count is still zero or below at both points and obj has not already been cleared.
            scheduler.schedule(() -> {
                synchronized (this) {
                    if (count > 0) {
                        return;
                    }
                    releaseExecutor.execute(() -> {
                        synchronized (this) {
                            if (obj == null || count > 0) {
                                return;
                            }
                            try {
                                cleaner.accept(obj);
                            } catch (Exception e) {
                                logger.error("Release reference failed", e);
                            } finally {
                                // Clearing obj in finally makes a later scheduled release, or
                                // releaseIfIdle, skip the cleaner even if this one threw.
                                obj = null;
                            }
                        }
                    });
                }
            }, idleSeconds, TimeUnit.SECONDS);
        }

        /**
         * Runs the cleaner at once, with no delay, when nothing holds the object; borrowSshToken
         * uses it when a pooled session is found disconnected.
         */
        public synchronized void releaseIfIdle() {
            if (obj != null && count <= 0) {
                try {
                    cleaner.accept(obj);
                } catch (Exception e) {
                    logger.error("Release reference failed", e);
                } finally {
                    obj = null;
                    count = 0;
                }
            }
        }
    }
    private static final Logger logger = LoggerFactory.getLogger(SshForwardPool.class);

    /**
     * One JSch instance creates every session.
     */
    private static final JSch jsch = new JSch();
    /**
     * Keys look like "user@host:22,0": the last part is the socket factory's string form, or 0
     * when there is none, so the same server reached through different factories gets separate
     * sessions.
     */
    private static final Map<String, DelayedReleaseReference<SshToken>> sessionPool = new ConcurrentHashMap<>();
    /**
     * Keys look like "SshToken@1a2b:user@host:22=>db:5432": the token, then the session's user,
     * host and port, then the remote endpoint.
     */
    private static final Map<String, DelayedReleaseReference<Integer>> portForwards = new ConcurrentHashMap<>();
    /**
     * Next candidate local port; findFreePort starts here and only ever moves it forward.
     */
    private static final AtomicInteger nextLocalPort = new AtomicInteger(10000);

    private SshForwardPool() {}

    public static ReferenceCount<SshToken> borrowSshToken(final String sshHost, final int sshPort, final String sshUser, final String sshPassword, SocketFactory factory) throws JSchException {
        String key = CharSequenceUtil.format("{}@{}:{},{}", sshUser, sshHost, sshPort, factory != null ? factory : 0);
        {
            // Lock-free lookup first; the connected check and any release still happen under the
            // sessionPool lock.
            DelayedReleaseReference<SshToken> token = sessionPool.get(key);
            if (token != null) {
                synchronized (sessionPool) {
                    if (token.borrow().isConnected()) {
                        return token;
                    }
                    // If the pooled session has dropped, the entry is asked to release itself if
                    // idle, and a new session is then connected under the same key.
                    token.releaseIfIdle();
                }
            }
        }

        // Second lookup under the lock, so two threads asking for the same key do not both
        // connect.
        synchronized (sessionPool) {
            // doubleCheck
            DelayedReleaseReference<SshToken> token = sessionPool.get(key);
            if (token != null) {
                if (token.borrow().isConnected()) {
                    return token;
                }
                token.releaseIfIdle();
            }

            Session session = jsch.getSession(sshUser, sshHost, sshPort);
            if (factory != null) {
                SocketExposure socketExposure = new SocketExposure(factory);
                // With a custom factory, JSch opens its TCP connection through the wrapped factory
                // instead of a plain socket.
                session.setSocketFactory(new JschSocketFactoryWrapper(socketExposure));
            }
            session.setPassword(sshPassword);
            session.setConfig("StrictHostKeyChecking", "no");
            // Connect timeout in milliseconds: 15 * 1000 = 15 seconds. A failure throws
            // JSchException before anything is put in the pool.
            session.connect(15 * 1000);
            // After 60 idle seconds this cleaner drops the session's forward entries and
            // disconnects; in finally it always removes the pool key, even if disconnect throws.
            DelayedReleaseReference<SshToken> newToken = new DelayedReleaseReference<>(new SshToken(session), sshToken -> {
                try {
                    removePortForwards(sshToken);
                    sshToken.session.disconnect();
                } catch (Exception e) {
                    logger.error("disconnect session failed:{}", key, e);
                } finally {
                    sessionPool.remove(key);
                    logger.info("remove session:{}", key);
                }
            }, 60);
            sessionPool.put(key, newToken);
            // The new entry is borrowed once for this caller before it is returned.
            newToken.borrow();
            return newToken;
        }
    }

    public static ReferenceCount<SshToken> borrowSshToken(final String sshHost, final int sshPort, final String sshUser, final String sshPassword) throws JSchException {
        return borrowSshToken(sshHost, sshPort, sshUser, sshPassword, null);
    }

    /**
     * Collects the forward keys whose prefix up to "=>" matches this token and session, then
     * removes them from the map without calling their cleaners.
     */
    private static void removePortForwards(SshToken token) {
        synchronized (portForwards) {
            Session session = token.session;
            List<String> removeKeys = new ArrayList<>();
            String prefix = CharSequenceUtil.format("{}:{}@{}:{}=>", token, session.getUserName(), session.getHost(), session.getPort());
            for (Map.Entry<String, DelayedReleaseReference<Integer>> entry : portForwards.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(prefix)) {
                    removeKeys.add(key);
                }
            }
            removeKeys.forEach(portForwards::remove);
        }
    }

    /**
     * Returns the local port forwarded to remoteHost:remotePort through the token's session. An
     * existing entry for the same token and endpoint is borrowed again. Otherwise a free local
     * port is picked and JSch opens the forward, and its entry deletes the forward after 60 idle
     * seconds.
     */
    public static int bindForward(SshToken token, String remoteHost, int remotePort) throws JSchException {
        Session session = token.session;
        String key = CharSequenceUtil.format("{}:{}@{}:{}=>{}:{}", token, session.getUserName(), session.getHost(), session.getPort(), remoteHost, remotePort);
        DelayedReleaseReference<Integer> localPortRef = portForwards.get(key);
        if (localPortRef != null) {
            return localPortRef.borrow();
        }
        DelayedReleaseReference<Integer> ref;
        synchronized (portForwards) {
            // setPortForwardingL returns the local port actually bound, and that port is what gets
            // stored and returned.
            int localPort = session.setPortForwardingL(findFreePort(), remoteHost, remotePort);
            ref = new DelayedReleaseReference<>(localPort, p -> {
                try {
                    // The forward is deleted only from a live session; either way, finally removes
                    // the map entry.
                    if (session.isConnected()) {
                        session.delPortForwardingL(p);
                    }
                } catch (Exception e) {
                    logger.error("del forward port failed:{}", key, e);
                } finally {
                    portForwards.remove(key);
                    logger.info("remove port: {}", key);
                }
            }, 60);
            portForwards.put(key, ref);
        }
        return ref.borrow();
    }

    /**
     * The key is built the same way as in bindForward, so the arguments must match the bind call.
     * Unknown keys and a null token are ignored.
     */
    public static void freeForward(SshToken token, String remoteHost, int remotePort) {
        if (token == null) {
            return;
        }
        Session session = token.session;
        String key = CharSequenceUtil.format("{}:{}@{}:{}=>{}:{}", token, session.getUserName(), session.getHost(), session.getPort(), remoteHost, remotePort);
        ReferenceCount<Integer> localPort = portForwards.get(key);
        if (localPort != null) {
            localPort.returnObj();
        }
    }

    /**
     * Example: with the counter at 10000, 10000 taken and 10001 free, the counter moves to 10001
     * and 10001 is returned. The counter does not move past the returned port, so the next call
     * tests that port again.
     */
    private static int findFreePort() {
        int port = nextLocalPort.get();
        while (!isPortAvailable(port)) {
            port = nextLocalPort.incrementAndGet();
        }
        return port;
    }

    private static boolean isPortAvailable(int port) {
        if (!isValidPort(port)) {
            return false;
        }
        InetSocketAddress inetSocketAddress = new InetSocketAddress("127.0.0.1", port);
        try (ServerSocket conn = new ServerSocket()) {
            conn.bind(inetSocketAddress);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static boolean isValidPort(int port) {
        return port >= 0 && port <= 65535;
    }

    /**
     * Handle for one pooled session. toString uses the Object identity hash, so forward keys are
     * tied to this token object and not only to its server.
     */
    public static class SshToken {
        Session session;

        SshToken(Session session) {
            this.session = session;
        }

        public boolean isConnected() {
            return session != null && session.isConnected();
        }

        @Override
        public String toString() {
            return "SshToken@" + Integer.toHexString(hashCode());
        }
    }
}
