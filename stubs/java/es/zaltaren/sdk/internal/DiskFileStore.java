// Stands in for the indoor positioning SDK's disk file store.
package es.zaltaren.sdk.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DiskFileStore {
    public void write(InputStream stream, File destination) {
        try (InputStream in = stream) {
            File parent = destination.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
