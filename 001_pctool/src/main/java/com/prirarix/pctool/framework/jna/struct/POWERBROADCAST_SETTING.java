/*
 * Maps the Windows POWERBROADCAST_SETTING structure onto Java fields in the order given by
 * FieldOrder, either in fresh memory or over an existing native pointer, with a by-reference
 * variant for passing it as a pointer.
 */
package com.prirarix.pctool.framework.jna.struct;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.WinDef;

/**
 * POWERBROADCAST_SETTING structure
 */
@Structure.FieldOrder({"PowerSetting", "DataLength", "Data"})
public class POWERBROADCAST_SETTING extends Structure {
    public Guid.GUID PowerSetting;
    public WinDef.DWORD DataLength;
    // Only one byte of the variable-length payload is mapped; DataLength states how many bytes the
    // setting actually carries.
    public byte[] Data = new byte[1];

    public POWERBROADCAST_SETTING() {
    }

    public POWERBROADCAST_SETTING(Pointer memory) {
        super(memory);
        this.read();
    }

    public static class ByReference extends POWERBROADCAST_SETTING implements Structure.ByReference {
        public ByReference() {
        }

        public ByReference(POWERBROADCAST_SETTING other) {
            super(other.getPointer());
            this.PowerSetting = other.PowerSetting;
            this.DataLength = other.DataLength;
            this.Data = other.Data;
        }

        public ByReference(Pointer memory) {
            super(memory);
        }
    }
}
