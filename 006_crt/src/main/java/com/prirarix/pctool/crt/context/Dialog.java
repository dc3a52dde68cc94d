/*
 * Declares the dialog operations for message boxes and text prompts. Implementations supply only
 * the lowercase messagebox and prompt overloads. Each messagebox overload has messageBox and
 * MessageBox defaults, and each prompt overload has a Prompt default, all forwarding their
 * arguments unchanged. Every method declares InterruptedException.
 */
package com.prirarix.pctool.crt.context;

public interface Dialog {

    /**
     * Returns the int result chosen by the implementation, which the aliases pass straight back.
     */
    int messagebox(String prompt) throws InterruptedException;

    default int messageBox(String prompt) throws InterruptedException {
        return messagebox(prompt);
    }

    default int MessageBox(String prompt) throws InterruptedException {
        return messagebox(prompt);
    }

    int messagebox(String prompt, String title) throws InterruptedException;

    default int messageBox(String prompt, String title) throws InterruptedException {
        return messagebox(prompt, title);
    }

    default int MessageBox(String prompt, String title) throws InterruptedException {
        return messagebox(prompt, title);
    }


    /**
     * buttons is a boxed Integer, so callers may pass null. Its meaning is left to the
     * implementation.
     */
    int messagebox(String prompt, String title, Integer buttons) throws InterruptedException;

    default int messageBox(String prompt, String title, Integer buttons) throws InterruptedException {
        return messagebox(prompt, title, buttons);
    }

    default int MessageBox(String prompt, String title, Integer buttons) throws InterruptedException {
        return messagebox(prompt, title, buttons);
    }

    String prompt(String prompt) throws InterruptedException;

    default String Prompt(String prompt) throws InterruptedException {
        return prompt(prompt);
    }


    String prompt(String prompt, String defVal) throws InterruptedException;

    default String Prompt(String prompt, String defVal) throws InterruptedException {
        return prompt(prompt, defVal);
    }


    String prompt(String prompt, String title, String defVal) throws InterruptedException;

    default String Prompt(String prompt, String title, String defVal) throws InterruptedException {
        return prompt(prompt, title, defVal);
    }


    /**
     * The password flag is the only extra input of this overload, and Prompt forwards it as given.
     */
    String prompt(String prompt, String title, String defVal, boolean password) throws InterruptedException;

    default String Prompt(String prompt, String title, String defVal, boolean password) throws InterruptedException {
        return prompt(prompt, title, defVal, password);
    }

}
