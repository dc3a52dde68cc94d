package com.prirarix.pctool.common.util.export;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;

public class PoiUtils { 
	
	/**
	 * Null cells yield an empty string; booleans and numbers are rendered via String.valueOf, so
	 * the number 3 comes back as "3.0"; formulas are read by their cached result type; errors come
	 * back as their error text; every other type is read as rich text.
	 */
	public static String getCellValue(HSSFCell hssfCell) {
		if(hssfCell == null){
			return ""; 
		}else if(resultType(hssfCell) == CellType.BOOLEAN){
			return String.valueOf(hssfCell.getBooleanCellValue());
		}else if(resultType(hssfCell)==CellType.NUMERIC){
			return String.valueOf(hssfCell.getNumericCellValue());
		}else if(resultType(hssfCell)==CellType.ERROR){
			return FormulaError.forInt(hssfCell.getErrorCellValue()).getString();
		}else{
			return String.valueOf(hssfCell.getRichStringCellValue().getString());
		}
	}

	private static CellType resultType(HSSFCell cell) {
		return cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
	}

	
	@Deprecated
	public static String getValue(HSSFCell cell){
		if(cell==null){
			return "";
		}else{
			return cell.getStringCellValue();
		}
	}
	

	/**
	 * 批量判断是否为空
	 * @param value
	 * @return
	 */
	public static Boolean isExistNull(HSSFCell... value){
		// Returns true as soon as any argument is null; an empty argument list returns false.
		for(HSSFCell str:value){
			if(str == null){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断整行是否为空
	 * @param row
	 * @param colNum
	 * @return false:行不为空,true:行为空
	 */
	public static Boolean getRowIsNull(HSSFRow row, int colNum){
		// The row counts as empty only when all of the first colNum cells are missing or blank;
		// colNum 0 therefore returns true.
		int nullNum=0;
		for(int i=0; i<colNum; i++ ){
			HSSFCell cell = row.getCell((short) i);
			if(cell==null || cell.getCellType()==CellType.BLANK){
				nullNum++;
			}
		}
		if(nullNum==colNum){return true;}
		return false;
	}

}
