package com.prirarix.pctool.crt.extension.inspect.entity;

import lombok.Data;

/**
 * @Description: ID名称
 **/
@Data
public class IdName<I> {
    protected I id;
    protected String name;

    /**
     * Equality from Lombok Data covers both id and name, so two entries with the same id but
     * different names are not equal.
     */
    public IdName(I id, String name) {
        this.id = id;
        this.name = name;
    }

    public IdName() {
    }

    public I getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(I id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
