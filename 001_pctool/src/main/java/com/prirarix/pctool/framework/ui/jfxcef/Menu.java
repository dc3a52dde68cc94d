/*
 * Holds a menu entry's numeric id, display name and a String consumer, set through the constructor
 * or the setters; the no-argument constructor leaves id at zero and name and consumer null.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

import java.util.function.Consumer;

public class Menu {
    private int id;
    private String name;
    private Consumer<String> consumer;

    public Menu(int id,String name,Consumer<String> consumer){
        this.id=id;
        this.name=name;
        this.consumer=consumer;
    }
    public Menu(){}
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }


    public Consumer<String> getConsumer() {
        return consumer;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConsumer(Consumer<String> consumer) {
        this.consumer = consumer;
    }

}
