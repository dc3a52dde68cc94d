/*
 * Copy or move step applied to each matched file; unlike BiConsumer, it may throw IOException.
 */
package com.prirarix.pctool.crt.scripting;

import java.io.IOException;
import java.nio.file.Path;

interface PathOperation {
    void accept(Path source, Path target) throws IOException;
}
