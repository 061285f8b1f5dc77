/*
 * Replicates cache, session, user and role changes between servers that run the same instance.
 * Each public send method packs a kind string and its arguments into a Message and passes it to
 * the Dispatcher. The Dispatcher queues one background task per known server on a single sender
 * thread, so messages leave in the order they were sent. A daemon thread started by the
 * constructor reads length-prefixed frames, checks their HMAC tag against the shared password,
 * deserializes them through a class filter and dispatches on the kind in apply. The kind strings
 * and argument order written by the send methods must match the casts in apply.
 */
package palio.cluster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import palio.Instance;
import palio.Logger;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * Keeps the caches, sessions and user data of one instance in step with the same instance on
 * other servers. Each change is sent (in order, in the background) to every server added with
 * {@link Dispatcher#addServer} as one Java-serialized message over TCP, signed (HMAC-SHA256) with
 * the shared password; signed messages received on the port are applied here through
 * Instance.clear and the *External methods of PUser. Failures are logged, never thrown.
 */
public class Cluster {

    /**
     * Only Message, java.lang types, the three date classes, byte arrays and Object arrays pass,
     * and every other class is rejected by the trailing !*, with depth at most 5 and arrays up to
     * 10000 elements. An argument of another type, such as a java.util collection, fails on the
     * receiving server and is logged there.
     */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "maxdepth=5;maxarray=10000;palio.cluster.Cluster$Message;java.lang.*;java.util.Date;java.sql.Timestamp;java.sql.Date;[B;[Ljava.lang.Object;!*");

    private final Instance instance;

    private final String password;

    private final ServerSocket server;

    private final Dispatcher dispatcher = new Dispatcher();

    /**
     * One thread runs every send task in submission order; it is a daemon so it does not keep the
     * JVM alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> daemon(r, "cluster sender"));

    /** Listens for the messages of the other servers on the port (all interfaces). */
    public Cluster(Instance instance, int port, String password) {
        this.instance = instance;
        this.password = password;
        try {
            // The port is bound once here; if that fails, construction fails and no receive thread
            // is started.
            server = new ServerSocket(port);
        } catch (IOException ex) {
            throw new IllegalStateException("Cluster of " + instance.getName() + " cannot listen on port " + port, ex);
        }
        daemon(this::receive, "cluster " + port).start();
    }

    private Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, "evvoTix - " + instance.getName() + " - " + name);
        thread.setDaemon(true);
        return thread;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public void close() {
        // shutdownNow drops queued sends that have not started yet.
        sender.shutdownNow();
        try {
            // Closing the socket makes the blocked accept throw; receive then sees isClosed, skips
            // the error log and ends its loop.
            server.close();
        } catch (IOException ex) {
        }
    }

    /** The other servers of the cluster. */
    public class Dispatcher {

        private final List<InetSocketAddress> servers = new CopyOnWriteArrayList<InetSocketAddress>();

        public void addServer(String host, int port) {
            servers.add(new InetSocketAddress(host, port));
        }

        void send(final String kind, final Object... args) {
            final Message message = new Message(kind, args);
            // The copy-on-write list gives a snapshot, so a server added while this loop runs may
            // miss this message.
            for (final InetSocketAddress address : servers) {
                // Each server gets its own task, so an unreachable server only logs a warning and
                // does not stop delivery to the others.
                sender.execute(() -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(address, 5000);
                        // The body is serialized into a buffer first, because its length has to be
                        // written before it.
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
                            out.writeObject(message);
                        }
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        // The frame is a 4-byte length, the body, then the 32-byte HMAC-SHA256
                        // tag; receive reads exactly this layout.
                        out.writeInt(body.size());
                        body.writeTo(out);
                        out.write(sign(body.toByteArray()));
                        out.flush();
                    } catch (IOException | GeneralSecurityException ex) {
                        Logger.getLogger(instance, "cluster").warn("Cannot send " + kind + " to " + address + ": " + ex);
                    }
                });
            }
        }
    }

    public void addUniqueID(long uid) {
        dispatcher.send("addUniqueID", uid);
    }

    public void removeUniqueID(Long uid) {
        dispatcher.send("removeUniqueID", uid);
    }

    public void sendSessionOpen(Long sessionID) {
        dispatcher.send("sessionOpen", sessionID);
    }

    public void sendSessionAuthorized(Long sessionID, Long userID) {
        dispatcher.send("sessionAuthorized", sessionID, userID);
    }

    public void sendUserParameter(Long userID, String key, Object value) {
        dispatcher.send("userParameter", userID, key, value);
    }

    /** A role given to an element (type Instance.USER: a user) in a region, until expire (may be null). */
    public void sendAddRoleAuthorization(int type, Long userID, Long roleID, Long regionID, Date expire) {
        // Autoboxing turns type into an Integer, which is what apply casts args[0] to.
        dispatcher.send("addRole", type, userID, roleID, regionID, expire);
    }

    /** A role taken from an element in a region (null: in every region). */
    public void sendRemoveRoleAuthorization(int type, Long userID, Long roleID, Long regionID) {
        dispatcher.send("removeRole", type, userID, roleID, regionID);
    }

    public void sendClearCache(int type, Long id) {
        sendClearCache(type, id, false);
    }

    /** Drops the element (null id: all of the type) from the caches; with hierarchy also the privilege hierarchy. */
    public void sendClearCache(int type, Long id, boolean hierarchy) {
        dispatcher.send("clearCache", type, id, hierarchy);
    }

    public void sendAddPrivToRole(Long roleID, Long privID) {
        dispatcher.send("addPrivToRole", roleID, privID);
    }

    private void receive() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // A 10 second read timeout keeps a silent peer from holding the single receive
                // loop, which serves one connection at a time.
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = in.readInt();
                // The length is checked before allocating; 1 << 20 caps a body at 1048576 bytes.
                if (length < 0 || length > 1 << 20)
                    throw new IOException("Message of " + length + " bytes");
                byte[] body = new byte[length], signature = new byte[32];
                in.readFully(body);
                in.readFully(signature);
                // Only a matching tag lets the body reach deserialization; MessageDigest.isEqual
                // compares the whole arrays.
                if (!MessageDigest.isEqual(sign(body), signature)) {
                    Logger.getLogger(instance, "cluster").warn("Message with a wrong signature from " + socket.getRemoteSocketAddress());
                    // The continue still leaves the try block, so the socket is closed.
                    continue;
                }
                ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(body));
                // The filter has to be set before readObject to take effect.
                objects.setObjectInputFilter(FILTER);
                Message message = (Message) objects.readObject();
                apply(message.kind, message.args);
            } catch (Exception ex) {
                if (!server.isClosed())
                    Logger.getLogger(instance, "cluster").error("Cluster message not applied", ex);
            }
        }
    }

    private byte[] sign(byte[] body) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // A new Mac is built per call, keyed with "cluster:" followed by the password, so both
        // ends must be configured with the same password.
        mac.init(new SecretKeySpec(("cluster:" + password).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(body);
    }

    private void apply(String kind, Object[] args) throws Exception {
        PUser user;
        switch (kind) {
        case "addUniqueID":
            instance.addUniqueID((Long) args[0]);
            break;
        case "removeUniqueID":
            instance.removeUniqueID((Long) args[0]);
            break;
        case "sessionOpen":
            instance.getSession((Long) args[0]);
            break;
        case "sessionAuthorized":
            // The login is replayed only for a session already cached here; getUser is then used
            // for the user.
            PSession session = instance.getCachedSession((Long) args[0]);
            if (session != null)
                instance.getUser((Long) args[1]).loginExternal(session);
            break;
        case "userParameter":
            if ((user = instance.getCachedUser((Long) args[0])) != null)
                user.updateExternal((String) args[1], args[2]);
            break;
        case "addRole":
            // Role changes for element types other than USER are ignored here.
            if ((Integer) args[0] == Instance.USER && (user = instance.getCachedUser((Long) args[1])) != null)
                user.addRoleExternal((Long) args[2], (Long) args[3], (Date) args[4]);
            break;
        case "removeRole":
            if ((Integer) args[0] == Instance.USER && (user = instance.getCachedUser((Long) args[1])) != null)
                user.removeRoleExternal((Long) args[2], (Long) args[3]);
            break;
        case "clearCache":
            instance.clear((Integer) args[0], (Long) args[1]);
            if ((Boolean) args[2])
                instance.clearPrivsToRolesHierarchy();
            break;
        case "addPrivToRole":
            // The hierarchy is cleared even when the role is not cached, so privileges are
            // computed again either way.
            PRole role = instance.getCachedRole((Long) args[0]);
            if (role != null)
                role.addPriv((Long) args[1]);
            instance.clearPrivsToRolesHierarchy();
            break;
        default:
            // This exception is caught and logged by receive.
            throw new IllegalArgumentException("Unknown cluster message " + kind);
        }
    }

    private static final class Message implements Serializable {

        /**
         * A fixed serialVersionUID lets servers with the same Message fields read each other's
         * messages.
         */
        private static final long serialVersionUID = 1L;

        final String kind;

        final Object[] args;

        Message(String kind, Object[] args) {
            this.kind = kind;
            this.args = args;
        }
    }
}
