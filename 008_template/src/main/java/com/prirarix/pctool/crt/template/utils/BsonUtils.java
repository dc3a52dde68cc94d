/*
 * Reads and writes objects as BSON through a Jackson ObjectMapper backed by a BSON factory, from
 * files or streams, with TemplateDto as the usual type. Every method takes the current thread's
 * mapper and removes it in a finally block, so each call on a thread builds a new mapper.
 */
package com.prirarix.pctool.crt.template.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;

import de.undercouch.bson4jackson.BsonFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(BsonUtils.class);

    private BsonUtils() {
    }

    /**
     * Holds one mapper per thread, created lazily on the first get. Because every method calls
     * remove afterwards, no mapper is kept between calls.
     */
    private static final ThreadLocal<ObjectMapper> OBJECT_MAPPER = ThreadLocal.withInitial(() -> new ObjectMapper(new BsonFactory()));

    public static TemplateDto readBsonFile(File templatePath) throws IOException {
        return readFormBsonFile(templatePath, TemplateDto.class);
    }

    public static <T> T readFormBsonFile(File templatePath, Class<T> tClass) throws IOException {
        // Only this overload checks for a null file and returns null; the TypeReference overload
        // calls toPath on the file directly.
        if (templatePath == null) {
            return null;
        }
        try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(templatePath.toPath()))) {
            // Try-with-resources closes the file stream before the finally block clears the
            // mapper.
            return OBJECT_MAPPER.get().readValue(bis, tClass);
        } finally {
            OBJECT_MAPPER.remove();
        }
    }

    public static <T> T readFormBsonFile(File templatePath, TypeReference<T> valueTypeRef) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(templatePath.toPath()))) {
            return OBJECT_MAPPER.get().readValue(bis, valueTypeRef);
        } finally {
            OBJECT_MAPPER.remove();
        }
    }

    public static <T> T readFormStream(InputStream is, Class<T> tClass) throws IOException {
        try {
            return OBJECT_MAPPER.get().readValue(is, tClass);
        } finally {
            OBJECT_MAPPER.remove();
        }
    }

    public static <T> T readFormStream(InputStream is, TypeReference<T> valueTypeRef) throws IOException {
        try {
            return OBJECT_MAPPER.get().readValue(is, valueTypeRef);
        } finally {
            OBJECT_MAPPER.remove();
        }
    }

    public static void saveToBsonFile(File storagePath, Object data) throws IOException {
        // Files.newOutputStream with no options creates the file or truncates an existing one, so
        // any earlier file at this path is overwritten.
        try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(storagePath.toPath()))) {
            OBJECT_MAPPER.get().writeValue(bos, data);
        } finally {
            OBJECT_MAPPER.remove();
        }
    }

}
