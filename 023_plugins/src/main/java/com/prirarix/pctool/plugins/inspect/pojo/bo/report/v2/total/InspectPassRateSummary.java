/*
 * Holds one device's pass-rate line for the inspection report: how many features were checked, how
 * many passed, and the rate as ready-made text. The class never computes the rate from the two
 * counts and stores whatever string is set. The caller must keep the three values consistent.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

/**
 * 巡检功能达标率
 */
public class InspectPassRateSummary
{
    private String deviceName;
    private int featureTotalCount;
    private int featurePassCount;
    /**
     * Not derived from the counts: with counts 4 and 3 the rate still holds only what was last
     * passed to setFeaturePassRate, and stays null if that setter is never called.
     */
    private String featurePassRate;
    
    public String getDeviceName() {
        return this.deviceName;
    }
    
    public int getFeatureTotalCount() {
        return this.featureTotalCount;
    }
    
    public int getFeaturePassCount() {
        return this.featurePassCount;
    }
    
    public String getFeaturePassRate() {
        return this.featurePassRate;
    }
    
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    
    public void setFeatureTotalCount(int featureTotalCount) {
        this.featureTotalCount = featureTotalCount;
    }
    
    public void setFeaturePassCount(int featurePassCount) {
        this.featurePassCount = featurePassCount;
    }
    
    public void setFeaturePassRate(String featurePassRate) {
        this.featurePassRate = featurePassRate;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof InspectPassRateSummary)) return false;
        InspectPassRateSummary other = (InspectPassRateSummary) o;
        // canEqual on the other object lets a subclass decline equality, so both directions of
        // equals agree.
        if (!other.canEqual(this)) return false;
        Object this$deviceName = getDeviceName(), other$deviceName = other.getDeviceName();
        if (this$deviceName == null ? other$deviceName != null : !this$deviceName.equals(other$deviceName)) return false;
        if (getFeatureTotalCount() != other.getFeatureTotalCount()) return false;
        if (getFeaturePassCount() != other.getFeaturePassCount()) return false;
        Object this$featurePassRate = getFeaturePassRate(), other$featurePassRate = other.getFeaturePassRate();
        if (this$featurePassRate == null ? other$featurePassRate != null : !this$featurePassRate.equals(other$featurePassRate))
            return false;
        return true;
    }
    
    protected boolean canEqual(Object other)
    {
        return other instanceof InspectPassRateSummary;
    }
    
    @Override
    public int hashCode()
    {
        int PRIME = 59;
        int result = 1;
        Object $deviceName = getDeviceName();
        // The counts are added raw and the two Strings by hashCode, with 43 for null; for a null
        // name, counts 0 and 0 and a null rate the steps give 102, 6018, 355062 and 20948701.
        result = result * 59 + ($deviceName == null ? 43 : $deviceName.hashCode());
        result = result * 59 + getFeatureTotalCount();
        result = result * 59 + getFeaturePassCount();
        Object $featurePassRate = getFeaturePassRate();
        result = result * 59 + ($featurePassRate == null ? 43 : $featurePassRate.hashCode());
        return result;
    }
    
    @Override
    public String toString()
    {
        // Prints the rate string as stored, so a rate never set shows as "null" even when both
        // counts are filled.
        return "InspectPassRateSummary(deviceName=" + getDeviceName() + ", featureTotalCount=" + getFeatureTotalCount()
            + ", featurePassCount=" + getFeaturePassCount() + ", featurePassRate=" + getFeaturePassRate() + ")";
    }
}
