/*
 * Holds one device's tallies for an inspection report: counts of problem, risk and normal results
 * plus a score. Values come either from the five-argument constructor or from the no-argument
 * constructor followed by setters. Equality and hashing use all five fields, so two rows with the
 * same device name but any differing count are distinct.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

/**
 * 系统巡检报告
 */
public class DeviceRuleCount
{
    private String deviceName;
    /**
     * The three counts and the score are plain ints with no range check; setting a count leaves
     * score unchanged, because nothing here derives one from the others.
     */
    private int problems;
    private int risks;
    private int normals;
    private int score;

    /**
     * @return the deviceName
     */
    public String getDeviceName()
    {
        return deviceName;
    }
    /**
     * @return the problems
     */
    public int getProblems()
    {
        return problems;
    }
    /**
     * @return the risks
     */
    public int getRisks()
    {
        return risks;
    }
    /**
     * @return the normals
     */
    public int getNormals()
    {
        return normals;
    }
    /**
     * @return the score
     */
    public int getScore()
    {
        return score;
    }
    /**
     * @param deviceName the deviceName to set
     */
    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }
    /**
     * @param problems the problems to set
     */
    public void setProblems(int problems)
    {
        this.problems = problems;
    }
    /**
     * @param risks the risks to set
     */
    public void setRisks(int risks)
    {
        this.risks = risks;
    }
    /**
     * @param normals the normals to set
     */
    public void setNormals(int normals)
    {
        this.normals = normals;
    }
    /**
     * @param score the score to set
     */
    public void setScore(int score)
    {
        this.score = score;
    }
    
    /**
     * Leaves every count at 0 and deviceName at null, so a partly filled row still prints and
     * hashes without error.
     */
    public DeviceRuleCount()
    {
        
    }
    
    public DeviceRuleCount(String deviceName, int problems, int risks, int normals, int score)
    {
        super();
        this.deviceName = deviceName;
        this.problems = problems;
        this.risks = risks;
        this.normals = normals;
        this.score = score;
    }
    
    /**
     * Compares deviceName with null-aware equals and the four ints with ==; a null name equals
     * only another null name.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof DeviceRuleCount)) return false;
        DeviceRuleCount other = (DeviceRuleCount) o;
        // Asking the other object's canEqual lets a subclass that overrides canEqual refuse
        // equality, which keeps equals symmetric across the hierarchy.
        if (!other.canEqual(this)) return false;
        Object this$deviceName = getDeviceName();
        Object other$deviceName = other.getDeviceName();
        if (this$deviceName == null ? other$deviceName != null : !this$deviceName.equals(other$deviceName)) return false;
        if (getProblems() != other.getProblems()) return false;
        if (getRisks() != other.getRisks()) return false;
        if (getNormals() != other.getNormals()) return false;
        if (getScore() != other.getScore()) return false;
        return true;
    }
    
    protected boolean canEqual(Object other)
    {
        return other instanceof DeviceRuleCount;
    }
    
    @Override
    public int hashCode()
    {
        int PRIME = 59;
        int result = 1;
        // Folds the fields in declaration order as result * 59 + value, with 43 standing for a
        // null name; for a null name and counts 1, 2, 3, 4 the steps give 102, 6019, 355123,
        // 20952260 and 1236183344, and sums past the int range wrap silently.
        Object $deviceName = getDeviceName();
        result = result * 59 + ($deviceName == null ? 43 : $deviceName.hashCode());
        result = result * 59 + getProblems();
        result = result * 59 + getRisks();
        result = result * 59 + getNormals();
        result = result * 59 + getScore();
        return result;
    }
    
    @Override
    public String toString()
    {
        return "DeviceRuleCount(deviceName=" + getDeviceName() + ", problems=" + getProblems() + ", risks=" + getRisks()
            + ", normals=" + getNormals() + ", score=" + getScore() + ")";
    }
}
