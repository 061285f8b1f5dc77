package palio.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writing text files (such as the Groovy sources of the objects of an instance).
 */
public final class FileStorage {

    private FileStorage() {
    }

    /** Writes the content to the file in UTF-8, creating the parent directories; a null content writes an empty file. */
    public static void writeToFile(File file, String content) throws IOException {
        // Made absolute so a bare file name such as "a.groovy" still has a parent directory to
        // create.
        File parent = file.getAbsoluteFile().getParentFile();
        // isDirectory is checked again after a failed mkdirs because another thread may have
        // created the directory in between.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create directory " + parent);
        }
        // Creates the file, or overwrites an existing one from the start.
        Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
    }
}
