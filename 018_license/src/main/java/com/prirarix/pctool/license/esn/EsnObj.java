/*
 * Holds the hardware ids that make up an ESN and turns them into hashed strings. toString hashes
 * the CPU id followed by the mainboard id and prefixes "0", and cpuIdtoString does the same with
 * the CPU id alone. toString(String) returns the first form only for a 65-character input. equals
 * compares ids field by field, with rules chosen by this object's cloud-desktop flag.
 */
package com.prirarix.pctool.license.esn;

import com.prirarix.pctool.common.util.security.Sha256Utils;

import org.apache.commons.lang.StringUtils;

/**
 * 将ESN信息封装成对象
 */
public class EsnObj
{
    
    /**
     * 有效esn字符串的长度
     */
    private static final int DEFAULT_ESN_LEN = 65;

    /** cpu PROCESSOR ID*/
    private String cpuProcessorId = "";

    /** 主板MAINBOARD BOARDID */
    private String mainboardId = "";

    /** 硬盘的序列号*/
    private String diskSerialNumber = ""; 

    /** 是否为云桌面 */
    private boolean isCloudDeskFlg = false;

    public String getCpuProcessorId()
    {
        return cpuProcessorId;
    }

    public void setCpuProcessorId(String cpuProcessorId)
    {
        this.cpuProcessorId = cpuProcessorId;
    }

    public String getDiskSerialNumber()
    {
        return diskSerialNumber;
    }

    public void setDiskSerialNumber(String diskSerialNumber)
    {
        this.diskSerialNumber = diskSerialNumber;
    }

    public boolean isCloudDesk()
    {
        return isCloudDeskFlg;
    }

    public void setCloudDesk(boolean isCloudDeskFlag)
    {
        this.isCloudDeskFlg = isCloudDeskFlag;
    }

    public String getMainboardId()
    {
        return mainboardId;
    }

    public void setMainboardId(String mainboardId)
    {
        this.mainboardId = mainboardId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof EsnObj))
        {
            return false;
        }
        
        EsnObj esnobj = (EsnObj)obj;
        // Objects with an empty CPU id never compare equal, not even to themselves.
        if(StringUtils.isEmpty(cpuProcessorId) || StringUtils.isEmpty(esnobj.cpuProcessorId) )
        {
            return false;
        }
        
        //Cpu 硬盘
        if(isCloudDeskFlg)
        {
            // Only this object's flag is consulted: for a cloud desktop, the CPU id and disk
            // serial must match and the mainboard id is ignored.
            if(esnobj.cpuProcessorId.equals(cpuProcessorId) && esnobj.diskSerialNumber.equals(diskSerialNumber))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        
        // Outside cloud desktops, this object needs a non-empty mainboard id and disk serial
        // before all three ids are compared.
        if(StringUtils.isEmpty(mainboardId) || StringUtils.isEmpty(diskSerialNumber))
        {
            return false;
        }
        
        if(esnobj.cpuProcessorId.equals(cpuProcessorId)
                && esnobj.mainboardId.equals(mainboardId)
                && esnobj.diskSerialNumber.equals(diskSerialNumber))
        {
            return true;
        }
        else
        {
            return false;
        }  
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cpuProcessorId == null) ? 0 : cpuProcessorId.hashCode());
        result = prime * result + ((diskSerialNumber == null) ? 0 : diskSerialNumber.hashCode());
        // Uses the same constants Boolean.hashCode uses for true and false.
        result = prime * result +  (isCloudDeskFlg ? 1231 : 1237);
        result = prime * result + ((mainboardId == null) ? 0 : mainboardId.hashCode());
        
        return result;
    }
    
    @Override
    public String toString()
    {
    	// Example: CPU id "ABC123" and board id "XYZ789" hash the string "ABC123XYZ789"; the
    	// leading "0" makes the result one character longer than the digest.
    	String esnNumber = (this.cpuProcessorId+this.mainboardId);
        return "0" + Sha256Utils.sha256AsHex(esnNumber);
    
    }

    public String toString(String esnStr)
    {  
    	String esnNumber = (this.cpuProcessorId+this.mainboardId);
    	// A null input or any length other than 65 gives an empty string, which matchEsn reads as
    	// a mismatch.
    	if (esnStr != null && esnStr.length() == DEFAULT_ESN_LEN)
        {
            return "0" + Sha256Utils.sha256AsHex(esnNumber);
        }
    	
    	return "";
    }
    
	public String cpuIdtoString() 
	{
		// For a cloud desktop the mainboard id is empty, so this gives the same string as
		// toString().
		String esnNumber = this.cpuProcessorId;
        return "0" + Sha256Utils.sha256AsHex(esnNumber);
	}

}
