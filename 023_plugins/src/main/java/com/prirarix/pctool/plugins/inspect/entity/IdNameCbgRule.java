/*
 * Pairs an id and name from IdName with a flag and two optional extras, a template group name and
 * an integer type. Equality and hashing use only id, name and the flag, so two instances that
 * differ only in template group name or type compare equal and hash alike.
 */
package com.prirarix.pctool.plugins.inspect.entity;

import com.prirarix.pctool.crt.extension.inspect.entity.IdName;

import java.util.Objects;

public class IdNameCbgRule<I> extends IdName<I> {
    /**
     * Starts false, so the no-argument constructor leaves it false; every other constructor
     * overwrites it with the argument, which may be null.
     */
    private Boolean includeCbgRule = false;
    private String templateGroupName;
    private Integer type;

    public IdNameCbgRule(I id, String name, Boolean includeCbgRule) {
        super(id, name);
        this.includeCbgRule = includeCbgRule;
    }

    public IdNameCbgRule(I id, String name, Boolean includeCbgRule, String templateGroupName) {
        super(id, name);
        this.includeCbgRule = includeCbgRule;
        this.templateGroupName = templateGroupName;
    }

    public IdNameCbgRule(I id, String name, Boolean includeCbgRule, String templateGroupName, Integer type) {
        super(id, name);
        this.type = type;
        this.includeCbgRule = includeCbgRule;
        this.templateGroupName = templateGroupName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The flag is compared with ==, which on Boolean objects compares references; id and name
        // use equals on the inherited fields.
        return this.includeCbgRule == ((IdNameCbgRule) o).getIncludeCbgRule()
            && this.id.equals(((IdNameCbgRule) o).getId())
            && this.name.equals(((IdNameCbgRule) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.name, this.includeCbgRule);
    }

    public IdNameCbgRule() {
        super();
    }

    public Boolean getIncludeCbgRule() {
        return includeCbgRule;
    }

    public String getTemplateGroupName() {
        return templateGroupName;
    }

    public Integer getType() {
        return type;
    }

    public void setIncludeCbgRule(Boolean includeCbgRule) {
        this.includeCbgRule = includeCbgRule;
    }

    public void setTemplateGroupName(String templateGroupName) {
        this.templateGroupName = templateGroupName;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints only the three fields added in this class; id and name do not appear.
        return "IdNameCbgRule(includeCbgRule=" + this.getIncludeCbgRule() + ", templateGroupName=" + this.getTemplateGroupName() + ", type=" + this.getType() + ")";
    }
}
