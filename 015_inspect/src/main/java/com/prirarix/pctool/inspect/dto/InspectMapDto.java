/*
 * Holds one mapping row as a plain mutable bean: four string attributes, an int tool type and a
 * string id. Each value is read and written only through getters and setters, with no checks or
 * derived values. Nothing here links the fields to each other, so callers keep them consistent.
 */
package com.prirarix.pctool.inspect.dto;

public class InspectMapDto {
    private String productLine;
    private String productType;
    private String inspectionTool;
    private String qualifiedStandard;
    /**
     * Defaults to 0 until set; as a primitive it has no unset value the way the string fields do
     * with null.
     */
    private int inspectionToolType;
    private String id;

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getInspectionTool() {
        return inspectionTool;
    }

    public void setInspectionTool(String inspectionTool) {
        this.inspectionTool = inspectionTool;
    }

    public String getQualifiedStandard() {
        return qualifiedStandard;
    }

    public void setQualifiedStandard(String qualifiedStandard) {
        this.qualifiedStandard = qualifiedStandard;
    }

    public int getInspectionToolType() {
        return inspectionToolType;
    }

    public void setInspectionToolType(int inspectionToolType) {
        this.inspectionToolType = inspectionToolType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
