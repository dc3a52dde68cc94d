/*
 * Holds ten mutable fields (identifiers, product model and software, an exception message, a log
 * level, several text fields, a message list and a counter) and gives them value semantics.
 * Equality and hashing both read every field through its getter in declaration order. Two items
 * match only when each pair of fields is equal or both are null. Every field has a setter, so an
 * item's hash changes whenever one of them runs, including while the item sits in a hash-based
 * collection.
 */
package com.prirarix.pctool.plugins.inspect.domain;

import java.util.List;

public class SyslogItem {
    private String id;
    private String productModel;
    private String productSoftware;
    private String exceptionMessage;
    private String chineseDesc;
    private String logLevel;
    private String chineseExplain;
    private String chineseNote;
    /**
     * Stored by reference: setMsgList keeps the caller's list and getMsgList hands out that same
     * list. Changes made through either side show up in this item, in equals and in hashCode.
     */
    private List<String> msgList;
    /**
     * Starts at 0 rather than null, so two freshly built items compare equal and hash alike. The
     * setter can still store null, and equals and hashCode both accept that.
     */
    private Integer braceNum = 0;

    public String getId() {
        return this.id;
    }

    public String getProductModel() {
        return this.productModel;
    }

    public String getProductSoftware() {
        return this.productSoftware;
    }

    public String getExceptionMessage() {
        return this.exceptionMessage;
    }

    public String getChineseDesc() {
        return this.chineseDesc;
    }

    public String getLogLevel() {
        return this.logLevel;
    }

    public String getChineseExplain() {
        return this.chineseExplain;
    }

    public String getChineseNote() {
        return this.chineseNote;
    }

    public List<String> getMsgList() {
        return this.msgList;
    }

    public Integer getBraceNum() {
        return this.braceNum;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setProductModel(final String productModel) {
        this.productModel = productModel;
    }

    public void setProductSoftware(final String productSoftware) {
        this.productSoftware = productSoftware;
    }

    public void setExceptionMessage(final String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public void setChineseDesc(final String chineseDesc) {
        this.chineseDesc = chineseDesc;
    }

    public void setLogLevel(final String logLevel) {
        this.logLevel = logLevel;
    }

    public void setChineseExplain(final String chineseExplain) {
        this.chineseExplain = chineseExplain;
    }

    public void setChineseNote(final String chineseNote) {
        this.chineseNote = chineseNote;
    }

    public void setMsgList(final List<String> msgList) {
        this.msgList = msgList;
    }

    public void setBraceNum(final Integer braceNum) {
        this.braceNum = braceNum;
    }

    /**
     * Compares the ten fields in declaration order and returns false at the first one that
     * differs. The result for the last field is returned directly, because reaching it means every
     * earlier field matched.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SyslogItem)) {
            return false;
        }
        final SyslogItem other = (SyslogItem)o;
        // Asks the other object rather than this one. A subclass that overrides canEqual can then
        // refuse equality with a plain SyslogItem, and a.equals(b) keeps agreeing with
        // b.equals(a).
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Breaking out of the labelled block means the field matched and checking moves on.
        // Falling through to return false covers a null against a non-null value as well as two
        // unequal values; the same shape repeats for each field below.
        idCheck: {
            if (this$id == null) {
                if (other$id == null) {
                    break idCheck;
                }
            }
            else if (this$id.equals(other$id)) {
                break idCheck;
            }
            return false;
        }
        final Object this$productModel = this.getProductModel();
        final Object other$productModel = other.getProductModel();
        productModelCheck: {
            if (this$productModel == null) {
                if (other$productModel == null) {
                    break productModelCheck;
                }
            }
            else if (this$productModel.equals(other$productModel)) {
                break productModelCheck;
            }
            return false;
        }
        final Object this$productSoftware = this.getProductSoftware();
        final Object other$productSoftware = other.getProductSoftware();
        productSoftwareCheck: {
            if (this$productSoftware == null) {
                if (other$productSoftware == null) {
                    break productSoftwareCheck;
                }
            }
            else if (this$productSoftware.equals(other$productSoftware)) {
                break productSoftwareCheck;
            }
            return false;
        }
        final Object this$exceptionMessage = this.getExceptionMessage();
        final Object other$exceptionMessage = other.getExceptionMessage();
        exceptionMessageCheck: {
            if (this$exceptionMessage == null) {
                if (other$exceptionMessage == null) {
                    break exceptionMessageCheck;
                }
            }
            else if (this$exceptionMessage.equals(other$exceptionMessage)) {
                break exceptionMessageCheck;
            }
            return false;
        }
        final Object this$chineseDesc = this.getChineseDesc();
        final Object other$chineseDesc = other.getChineseDesc();
        chineseDescCheck: {
            if (this$chineseDesc == null) {
                if (other$chineseDesc == null) {
                    break chineseDescCheck;
                }
            }
            else if (this$chineseDesc.equals(other$chineseDesc)) {
                break chineseDescCheck;
            }
            return false;
        }
        final Object this$logLevel = this.getLogLevel();
        final Object other$logLevel = other.getLogLevel();
        logLevelCheck: {
            if (this$logLevel == null) {
                if (other$logLevel == null) {
                    break logLevelCheck;
                }
            }
            else if (this$logLevel.equals(other$logLevel)) {
                break logLevelCheck;
            }
            return false;
        }
        final Object this$chineseExplain = this.getChineseExplain();
        final Object other$chineseExplain = other.getChineseExplain();
        chineseExplainCheck: {
            if (this$chineseExplain == null) {
                if (other$chineseExplain == null) {
                    break chineseExplainCheck;
                }
            }
            else if (this$chineseExplain.equals(other$chineseExplain)) {
                break chineseExplainCheck;
            }
            return false;
        }
        final Object this$chineseNote = this.getChineseNote();
        final Object other$chineseNote = other.getChineseNote();
        chineseNoteCheck: {
            if (this$chineseNote == null) {
                if (other$chineseNote == null) {
                    break chineseNoteCheck;
                }
            }
            else if (this$chineseNote.equals(other$chineseNote)) {
                break chineseNoteCheck;
            }
            return false;
        }
        final Object this$msgList = this.getMsgList();
        final Object other$msgList = other.getMsgList();
        // List equality goes element by element in order, so the same messages in a different
        // order make the items unequal.
        msgListCheck: {
            if (this$msgList == null) {
                if (other$msgList == null) {
                    break msgListCheck;
                }
            }
            else if (this$msgList.equals(other$msgList)) {
                break msgListCheck;
            }
            return false;
        }
        final Object this$braceNum = this.getBraceNum();
        final Object other$braceNum = other.getBraceNum();
        // Two nulls here give true, and so do two equal values; anything else gives false.
        if (this$braceNum == null) {
            if (other$braceNum == null) {
                return true;
            }
        }
        else if (this$braceNum.equals(other$braceNum)) {
            return true;
        }
        return false;
    }

    /**
     * A subclass that adds fields can override this to accept only its own type, so that a base
     * item never equals it while ignoring those fields.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SyslogItem;
    }

    /**
     * Folds the fields in the same order as equals: multiply the running value by 59, then add the
     * field's hash, or 43 for null. Equal items therefore always hash alike. With id and
     * productModel both null, the first steps give 1*59+43 = 102, then 102*59+43 = 6061. Overflow
     * simply wraps in int arithmetic.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * 59 + (($id == null) ? 43 : $id.hashCode());
        final Object $productModel = this.getProductModel();
        result = result * 59 + (($productModel == null) ? 43 : $productModel.hashCode());
        final Object $productSoftware = this.getProductSoftware();
        result = result * 59 + (($productSoftware == null) ? 43 : $productSoftware.hashCode());
        final Object $exceptionMessage = this.getExceptionMessage();
        result = result * 59 + (($exceptionMessage == null) ? 43 : $exceptionMessage.hashCode());
        final Object $chineseDesc = this.getChineseDesc();
        result = result * 59 + (($chineseDesc == null) ? 43 : $chineseDesc.hashCode());
        final Object $logLevel = this.getLogLevel();
        result = result * 59 + (($logLevel == null) ? 43 : $logLevel.hashCode());
        final Object $chineseExplain = this.getChineseExplain();
        result = result * 59 + (($chineseExplain == null) ? 43 : $chineseExplain.hashCode());
        final Object $chineseNote = this.getChineseNote();
        result = result * 59 + (($chineseNote == null) ? 43 : $chineseNote.hashCode());
        final Object $msgList = this.getMsgList();
        result = result * 59 + (($msgList == null) ? 43 : $msgList.hashCode());
        final Object $braceNum = this.getBraceNum();
        result = result * 59 + (($braceNum == null) ? 43 : $braceNum.hashCode());
        return result;
    }

    /**
     * Prints every field through its getter. Nulls appear as "null" and msgList uses the list's
     * own toString, so a long message list makes the whole string long.
     */
    @Override
    public String toString() {
        return "SyslogItem(id=" + this.getId() + ", productModel=" + this.getProductModel() + ", productSoftware=" + this.getProductSoftware() + ", exceptionMessage=" + this.getExceptionMessage() + ", chineseDesc=" + this.getChineseDesc() + ", logLevel=" + this.getLogLevel() + ", chineseExplain=" + this.getChineseExplain() + ", chineseNote=" + this.getChineseNote() + ", msgList=" + this.getMsgList() + ", braceNum=" + this.getBraceNum() + ")";
    }
}
