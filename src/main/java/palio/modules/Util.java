package palio.modules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Utility module ("util"): file names and Java serialisation of values (session parameters are
 * stored serialised).
 */
public class Util extends Module {

    private static final String VERSION = "1.0.0";

    static {
        ModuleManager.registerModule("util", Util.class, 2);
    }

    public Util(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /** The file name without its directory part ("C:\dir\a.txt" and "/dir/a.txt" give "a.txt"); null for null. */
    public static String removePath(String fileName) {
        if (fileName == null) {
            return null;
        }
        // The later of the two separators wins. With none, -1 + 1 keeps the whole name, and a
        // trailing separator gives "".
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

    /** The object serialised by {@link #serializeWrite}; null for null. */
    public static Object serializeRead(byte[] data) throws PalioException {
        if (data == null) {
            return null;
        }
        // The classes of the stored object must be loadable here; ClassNotFoundException is
        // reported as a PalioException like an I/O error.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new PalioException("Cannot deserialize value", e);
        }
    }

    /** The value in Java serialised form; null for null. */
    public static byte[] serializeWrite(Object value) throws PalioException {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream buffers its data, so the bytes are read only after it has been closed and
        // flushed.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new PalioException("Cannot serialize value of " + value.getClass().getName(), e);
        }
        // This runs after the try block has closed the stream; read inside it, the last buffered
        // block would be missing.
        return bytes.toByteArray();
    }
}
