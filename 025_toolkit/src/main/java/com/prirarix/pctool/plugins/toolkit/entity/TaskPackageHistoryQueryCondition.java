/*
 * Holds the parameters of a paged, sorted query over TaskPackageHistory records: package types to
 * filter by, a page number and size, the property to sort on and a sort direction string. The
 * public constructor turns the sort field name, received as text, into a LambdaQuery.Property
 * method reference. Any name outside the listed cases leaves the property null. The other values
 * are stored as given, without checks. equals, hashCode and toString cover all five fields and
 * compare the types array by content.
 */
package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageType;

import java.util.Arrays;

import org.beetl.sql.core.query.LambdaQuery;

public class TaskPackageHistoryQueryCondition {
    private TaskPackageType[] types;
    private long pageNumber;
    private long pageSize;
    /**
     * Null when the constructor received a name it does not recognise, or after setProp(null).
     */
    private LambdaQuery.Property<TaskPackageHistory, ?> prop;
    /**
     * Kept as the raw string passed in. Nothing here checks its value.
     */
    private String order;

    public TaskPackageHistoryQueryCondition(TaskPackageType[] types, long pageNumber, long pageSize, String prop, String order) {
        this.types = types;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.order = order;
        // A switch on a String throws NullPointerException when prop is null, so a null sort name
        // fails construction. An unknown non-null name such as "name" falls through to default.
        switch (prop) {
            case "id":
                this.prop = TaskPackageHistory::getId;
                break;
            case "taskName":
                this.prop = TaskPackageHistory::getTaskName;
                break;
            case "type":
                this.prop = TaskPackageHistory::getType;
                break;
            case "state":
                this.prop = TaskPackageHistory::getState;
                break;
            case "beginTime":
                this.prop = TaskPackageHistory::getBeginTime;
                break;
            case "elapsedSeconds":
                this.prop = TaskPackageHistory::getElapsedSeconds;
                break;
            case "taskCount":
                this.prop = TaskPackageHistory::getTaskCount;
                break;
            case "abortedTaskCount":
                this.prop = TaskPackageHistory::getAbortedTaskCount;
                break;
            // Unknown names do not raise an error. They only leave prop null.
            default:
                this.prop = null;
        }
    }

    /**
     * Leaves types, prop and order null and both page values 0. It can be called only from inside
     * this class or through reflection.
     */
    private TaskPackageHistoryQueryCondition() {
    }

    public TaskPackageType[] getTypes() {
        return types;
    }

    public long getPageNumber() {
        return pageNumber;
    }

    public long getPageSize() {
        return pageSize;
    }

    public LambdaQuery.Property<TaskPackageHistory, ?> getProp() {
        return prop;
    }

    public String getOrder() {
        return order;
    }

    public void setTypes(TaskPackageType[] types) {
        this.types = types;
    }

    public void setPageNumber(long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Takes a property directly, bypassing the name mapping done in the constructor.
     */
    public void setProp(LambdaQuery.Property<TaskPackageHistory, ?> prop) {
        this.prop = prop;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TaskPackageHistoryQueryCondition)) return false;
        TaskPackageHistoryQueryCondition other = (TaskPackageHistoryQueryCondition) o;
        if (!other.canEqual(this)) return false;
        // deepEquals compares the arrays element by element, so two separate arrays with the same
        // constants in the same order are equal, and a different order is not.
        if (!Arrays.deepEquals(this.getTypes(), other.getTypes())) return false;
        if (this.getPageNumber() != other.getPageNumber()) return false;
        if (this.getPageSize() != other.getPageSize()) return false;
        Object this$prop = this.getProp(), other$prop = other.getProp();
        if (this$prop == null ? other$prop != null : !this$prop.equals(other$prop)) return false;
        Object this$order = this.getOrder(), other$order = other.getOrder();
        if (this$order == null ? other$order != null : !this$order.equals(other$order)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof TaskPackageHistoryQueryCondition;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // deepHashCode returns 0 for a null array and otherwise hashes by content, matching the
        // equals check above.
        result = result * PRIME + Arrays.deepHashCode(this.getTypes());
        final long $pageNumber = this.getPageNumber();
        // Folds the long into an int by XOR-ing its high and low 32 bits. For a page number of 20
        // the high half is 0, so the term is 20.
        result = result * PRIME + (int) ($pageNumber >>> 32 ^ $pageNumber);
        final long $pageSize = this.getPageSize();
        result = result * PRIME + (int) ($pageSize >>> 32 ^ $pageSize);
        Object $prop = this.getProp();
        result = result * PRIME + ($prop == null ? 43 : $prop.hashCode());
        Object $order = this.getOrder();
        result = result * PRIME + ($order == null ? 43 : $order.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // deepToString prints the types array's contents instead of its identity hash.
        return "TaskPackageHistoryQueryCondition(types=" + Arrays.deepToString(this.getTypes()) + ", pageNumber=" + this.getPageNumber() + ", pageSize=" + this.getPageSize() + ", prop=" + this.getProp() + ", order=" + this.getOrder() + ")";
    }
}
