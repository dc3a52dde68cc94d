/*
 * Describes a device model's lifecycle record: two model names, a status text and two
 * java.sql.Date values. The class only stores these values, and null is allowed in each field.
 * equals, hashCode and toString all use the same five fields.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import java.sql.Date;

/**
 * @Description 设备生命周期对象
 */
public class InsDeviceLifeCycleInfo
{
    private String model;
    private String tl9000Model;
    private String status;
    /**
     * java.sql.Date keeps the millisecond value it was built with and inherits equals from
     * java.util.Date, which compares those milliseconds, so two dates for the same day built from
     * different times of day are unequal.
     */
    private Date eomDate;
    private Date eosDate;

    public String getModel()
    {
        return model;
    }

    public String getTl9000Model()
    {
        return tl9000Model;
    }

    public String getStatus()
    {
        return status;
    }

    public Date getEomDate()
    {
        // Returns the stored Date itself; since Date is mutable, changing it through this
        // reference also changes this object's equality and hash, which matters once the object
        // sits in a hashed collection.
        return eomDate;
    }

    public Date getEosDate()
    {
        return eosDate;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setTl9000Model(String tl9000Model)
    {
        this.tl9000Model = tl9000Model;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setEomDate(Date eomDate)
    {
        this.eomDate = eomDate;
    }

    public void setEosDate(Date eosDate)
    {
        this.eosDate = eosDate;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof InsDeviceLifeCycleInfo)) return false;
        InsDeviceLifeCycleInfo other = (InsDeviceLifeCycleInfo) o;
        if (!other.canEqual(this)) return false;
        Object this$model = getModel(), other$model = other.getModel();
        if (this$model == null ? other$model != null : !this$model.equals(other$model)) return false;
        Object this$tl9000Model = getTl9000Model(), other$tl9000Model = other.getTl9000Model();
        if (this$tl9000Model == null ? other$tl9000Model != null : !this$tl9000Model.equals(other$tl9000Model))
            return false;
        Object this$status = getStatus(), other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        Object this$eomDate = getEomDate(), other$eomDate = other.getEomDate();
        if (this$eomDate == null ? other$eomDate != null : !this$eomDate.equals(other$eomDate)) return false;
        Object this$eosDate = getEosDate(), other$eosDate = other.getEosDate();
        if (this$eosDate == null ? other$eosDate != null : !this$eosDate.equals(other$eosDate)) return false;
        return true;
    }

    protected boolean canEqual(Object other)
    {
        return other instanceof InsDeviceLifeCycleInfo;
    }

    @Override
    public int hashCode()
    {
        int PRIME = 59;
        int result = 1;
        // Each field, or 43 when null, is folded in as result * 59 + hash in declaration order,
        // matching the five fields that equals compares.
        Object $model = getModel(), $tl9000Model = getTl9000Model(), $status = getStatus(), $eomDate = getEomDate(), $eosDate = getEosDate();
        result = result * 59 + ($model == null ? 43 : $model.hashCode());
        result = result * 59 + ($tl9000Model == null ? 43 : $tl9000Model.hashCode());
        result = result * 59 + ($status == null ? 43 : $status.hashCode());
        result = result * 59 + ($eomDate == null ? 43 : $eomDate.hashCode());
        result = result * 59 + ($eosDate == null ? 43 : $eosDate.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        // Dates print through java.sql.Date.toString in yyyy-mm-dd form, and null fields print as
        // "null".
        return "InsDeviceLifeCycleInfo(model=" + getModel() + ", tl9000Model=" + getTl9000Model() + ", status=" + getStatus() + ", eomDate=" + getEomDate() + ", eosDate=" + getEosDate() + ")";
    }
}
