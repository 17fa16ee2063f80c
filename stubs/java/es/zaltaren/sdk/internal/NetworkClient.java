// Stands in for the indoor positioning SDK's network client: reads the answer from the data folder.
package es.zaltaren.sdk.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NetworkClient {
    public String get(RequestContext context, String url) throws IOException {
        return new String(Files.readAllBytes(new File(context.root, url).toPath()), StandardCharsets.UTF_8);
    }
}
