/*
 * Common contract for parsers that turn a template file into an optional result.
 */
package com.prirarix.pctool.crt.template.parser;

import java.io.File;
import java.util.Optional;

public interface IParse<T> {

    Optional<T> parse(File file) throws Exception;
}
