package com.prirarix.pctool.crt.base;

/**
 * Define the interrupt command to allow interruption of any operation
 */
public interface Interrupt {
    /**
     * Disrupt the operation
     */
    void interrupt();
}
