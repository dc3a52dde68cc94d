/*
 * Builds a nested summary of fault classes for the report. The outer object holds a heading,
 * title, description and a list of FaultClass entries. Each FaultClass holds its level and a list
 * of Device rows, and each Device row holds one device's finding. setFaultLevel also recomputes
 * four boolean flags by comparing the level text with four InspectNLSMessage constants, so flags
 * and text agree only when the level is changed through that setter. Equality and hashing on the
 * outer object reach down through both lists.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.List;

import lombok.Data;

public class FaultClassSummary
{
    private String h1;
    private String title;
    private String description;
    /**
     * The setter stores the given list itself; because equals and hashCode walk its FaultClass
     * entries field by field, changing an entry after the summary is placed in a hashed collection
     * changes the summary's hash.
     */
    private List<FaultClass> faultClassList;
    
    public String getH1()
    {
        return h1;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public List<FaultClass> getFaultClassList()
    {
        return faultClassList;
    }
    
    public void setH1(String h1)
    {
        this.h1 = h1;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public void setFaultClassList(List<FaultClass> faultClassList)
    {
        this.faultClassList = faultClassList;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof FaultClassSummary)) return false;
        FaultClassSummary other = (FaultClassSummary) o;
        // canEqual is asked of the other object so that a subclass overriding it can refuse,
        // keeping equality symmetric.
        if (!other.canEqual(this)) return false;
        Object this$h1 = getH1(), other$h1 = other.getH1();
        if (this$h1 == null ? other$h1 != null : !this$h1.equals(other$h1)) return false;
        Object this$title = getTitle(), other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
        Object this$description = getDescription(), other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description))
            return false;
        Object this$faultClassList = getFaultClassList(), other$faultClassList = other.getFaultClassList();
        // Lists compare element by element in order, so the same fault classes in a different
        // order make two summaries unequal.
        if (this$faultClassList == null ? other$faultClassList != null : !this$faultClassList.equals(other$faultClassList))
            return false;
        return true;
    }
    
    protected boolean canEqual(Object other)
    {
        return other instanceof FaultClassSummary;
    }
    
    @Override
    public int hashCode()
    {
        int PRIME = 59;
        int result = 1;
        Object $h1 = getH1(), $title = getTitle(), $description = getDescription(), $faultClassList = getFaultClassList();
        result = result * 59 + ($h1 == null ? 43 : $h1.hashCode());
        result = result * 59 + ($title == null ? 43 : $title.hashCode());
        result = result * 59 + ($description == null ? 43 : $description.hashCode());
        result = result * 59 + ($faultClassList == null ? 43 : $faultClassList.hashCode());
        return result;
    }
    
    @Override
    public String toString()
    {
        return "FaultClassSummary(h1=" + getH1() + ", title=" + getTitle() + ", description=" + getDescription()
            + ", faultClassList=" + getFaultClassList() + ")";
    }
    
    @Data
    public static class FaultClass
    {
        private String h1;
        private String h2;
        private String featureName;
        private String faultLevel;
        /**
         * Each flag is true only while faultLevel equals its matching InspectNLSMessage constant;
         * a level text that matches none of the four leaves all four false.
         */
        private boolean isHighest;
        private boolean isMedium;
        private boolean isMinor;
        private boolean isLowest;
        private List<Device> faultClassSummaryDeviceList;
        
        /**
         * Recomputes all four flags on every call before storing the text, so moving from a
         * matching level to an unmatched one clears the old flag; calling a flag's own setter
         * instead changes only that flag and leaves faultLevel as it was.
         */
        public void setFaultLevel(String faultLevel)
        {
            // equals is called on the constant, not on the argument, so a null faultLevel is
            // passed to the constant's equals rather than dereferenced here.
            isHighest = (InspectNLSMessage.inspect_highest.equals(faultLevel));
            isMedium = (InspectNLSMessage.inspect_medium.equals(faultLevel));
            isMinor = (InspectNLSMessage.inspect_minor.equals(faultLevel));
            isLowest = (InspectNLSMessage.inspect_minimum.equals(faultLevel));
            this.faultLevel = faultLevel;
        }
    }
    
    public static class Device
    {
        /**
         * Part of both equals and hashCode, so two rows with the same finding but different
         * positions are unequal.
         */
        private int index;
        private String deviceName;
        private String resultType;
        private String description;
        private String suggestion;
        
        public int getIndex()
        {
            return index;
        }

        public String getDeviceName()
        {
            return deviceName;
        }

        public String getResultType()
        {
            return resultType;
        }

        public String getDescription()
        {
            return description;
        }

        public String getSuggestion()
        {
            return suggestion;
        }

        public void setIndex(int index)
        {
            this.index = index;
        }

        public void setDeviceName(String deviceName)
        {
            this.deviceName = deviceName;
        }

        public void setResultType(String resultType)
        {
            this.resultType = resultType;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public void setSuggestion(String suggestion)
        {
            this.suggestion = suggestion;
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (o == this) return true;
            if (!(o instanceof Device)) return false;
            Device other = (Device) o;
            // Same symmetric check as the outer class: a subclass overriding canEqual can refuse
            // to match a Device.
            if (!other.canEqual(this)) return false;
            if (getIndex() != other.getIndex()) return false;
            Object this$deviceName = getDeviceName(), other$deviceName = other.getDeviceName();
            if (this$deviceName == null ? other$deviceName != null : !this$deviceName.equals(other$deviceName)) return false;
            Object this$resultType = getResultType(), other$resultType = other.getResultType();
            if (this$resultType == null ? other$resultType != null : !this$resultType.equals(other$resultType)) return false;
            Object this$description = getDescription(), other$description = other.getDescription();
            if (this$description == null ? other$description != null : !this$description.equals(other$description))
                return false;
            Object this$suggestion = getSuggestion(), other$suggestion = other.getSuggestion();
            if (this$suggestion == null ? other$suggestion != null : !this$suggestion.equals(other$suggestion)) return false;
            return true;
        }
        
        protected boolean canEqual(Object other)
        {
            return other instanceof Device;
        }
        
        @Override
        public int hashCode()
        {
            int PRIME = 59;
            int result = 1;
            // index enters the hash first, then the four Strings with 43 for each null; the fold
            // order changes only the hash value, not its agreement with equals.
            result = result * 59 + getIndex();
            Object $deviceName = getDeviceName(), $resultType = getResultType(), $description = getDescription(), $suggestion = getSuggestion();
            result = result * 59 + ($deviceName == null ? 43 : $deviceName.hashCode());
            result = result * 59 + ($resultType == null ? 43 : $resultType.hashCode());
            result = result * 59 + ($description == null ? 43 : $description.hashCode());
            result = result * 59 + ($suggestion == null ? 43 : $suggestion.hashCode());
            return result;
        }
        
        @Override
        public String toString()
        {
            return "FaultClassSummary.Device(index=" + getIndex() + ", deviceName=" + getDeviceName() + ", resultType="
                + getResultType() + ", description=" + getDescription() + ", suggestion=" + getSuggestion() + ")";
        }
    }
}
