/*
 * Holds one directory constant that other code can reference without creating an instance.
 */
package com.prirarix.pctool.poe.ui.controller;

import java.io.File;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PoeController
{
    /**
     * Built once when the class loads, from the process working directory, using backslash
     * separators, so the path has a Windows-style form.
     */
    public static final File POE_DIR = new File(System.getProperty("user.dir") + "\\workspace\\tookit");
}
