/*
 * Carries one device's load figures for the report: a name, three CPU readings and a memory
 * reading, all kept as text rather than numbers. Values arrive through the five-argument
 * constructor or through setters. They are compared, hashed and printed field by field, so any
 * difference in how the text is written makes two otherwise matching readings unequal.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

/**
 * 系统巡检报告
 */
public class DeviceUsage
{
    private String name;
    /**
     * The three CPU fields and mem are Strings, so no parsing or range check happens here; "5" and
     * "5.0" are stored and compared as different values.
     */
    private String cpu5s;
    private String cpu1m;
    private String cpu5m;
    private String mem;

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }
    /**
     * @return the cpu5s
     */
    public String getCpu5s()
    {
        return cpu5s;
    }
    /**
     * @return the cpu1m
     */
    public String getCpu1m()
    {
        return cpu1m;
    }
    /**
     * @return the cpu5m
     */
    public String getCpu5m()
    {
        return cpu5m;
    }
    /**
     * @return the mem
     */
    public String getMem()
    {
        return mem;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }
    /**
     * @param cpu5s the cpu5s to set
     */
    public void setCpu5s(String cpu5s)
    {
        this.cpu5s = cpu5s;
    }
    /**
     * @param cpu1m the cpu1m to set
     */
    public void setCpu1m(String cpu1m)
    {
        this.cpu1m = cpu1m;
    }
    /**
     * @param cpu5m the cpu5m to set
     */
    public void setCpu5m(String cpu5m)
    {
        this.cpu5m = cpu5m;
    }
    /**
     * @param mem the mem to set
     */
    public void setMem(String mem)
    {
        this.mem = mem;
    }
    
    /**
     * Arguments are stored as given, nulls included, in the order name, cpu5s, cpu1m, cpu5m, mem;
     * since all five are Strings, swapping two of them still compiles.
     */
    public DeviceUsage(String name, String cpu5s, String cpu1m, String cpu5m, String mem)
    {
        super();
        this.name = name;
        this.cpu5s = cpu5s;
        this.cpu1m = cpu1m;
        this.cpu5m = cpu5m;
        this.mem = mem;
    }
    
    /**
     * Leaves all five fields null; toString then prints "null" for each rather than failing.
     */
    public DeviceUsage()
    {
        
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof DeviceUsage)) return false;
        DeviceUsage other = (DeviceUsage) o;
        // The other object's canEqual is asked so that a subclass overriding it can decline, which
        // keeps a.equals(b) and b.equals(a) in agreement.
        if (!other.canEqual(this)) return false;
        Object this$name = getName(), other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        Object this$cpu5s = getCpu5s(), other$cpu5s = other.getCpu5s();
        if (this$cpu5s == null ? other$cpu5s != null : !this$cpu5s.equals(other$cpu5s)) return false;
        Object this$cpu1m = getCpu1m(), other$cpu1m = other.getCpu1m();
        if (this$cpu1m == null ? other$cpu1m != null : !this$cpu1m.equals(other$cpu1m)) return false;
        Object this$cpu5m = getCpu5m(), other$cpu5m = other.getCpu5m();
        if (this$cpu5m == null ? other$cpu5m != null : !this$cpu5m.equals(other$cpu5m)) return false;
        Object this$mem = getMem(), other$mem = other.getMem();
        if (this$mem == null ? other$mem != null : !this$mem.equals(other$mem)) return false;
        return true;
    }
    
    protected boolean canEqual(Object other)
    {
        return other instanceof DeviceUsage;
    }
    
    @Override
    public int hashCode()
    {
        int PRIME = 59;
        int result = 1;
        Object $name = getName(), $cpu5s = getCpu5s(), $cpu1m = getCpu1m(), $cpu5m = getCpu5m(), $mem = getMem();
        // Each field, or 43 when null, is folded in as result * 59 + hash, so an all-null instance
        // goes 102, 6061, 357642, 21100921 and ends at 1244954382; equal objects hash alike
        // because the same five fields drive equals.
        result = result * 59 + ($name == null ? 43 : $name.hashCode());
        result = result * 59 + ($cpu5s == null ? 43 : $cpu5s.hashCode());
        result = result * 59 + ($cpu1m == null ? 43 : $cpu1m.hashCode());
        result = result * 59 + ($cpu5m == null ? 43 : $cpu5m.hashCode());
        result = result * 59 + ($mem == null ? 43 : $mem.hashCode());
        return result;
    }
    
    @Override
    public String toString()
    {
        return "DeviceUsage(name=" + getName() + ", cpu5s=" + getCpu5s() + ", cpu1m=" + getCpu1m() + ", cpu5m="
            + getCpu5m() + ", mem=" + getMem() + ")";
    }
    
}
