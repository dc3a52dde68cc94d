/*
 * Records one feature's inspection result, but keeps its suggestion and description text in a map
 * handed in through the constructor, keyed by an MD5 hex digest of the text. The text setters hash
 * the text, add it to the map only when that key is absent, and keep just the key; the getters
 * look the key up again. Many results built on one map with the same text therefore share a single
 * copy, and removing a map entry makes the matching getter return null. equals and hashCode
 * compare field by field, including the map itself and the resolved texts.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Data
public class CachedFeatureResult implements Serializable {

    /**
     * Transient, so Java serialization of this object writes only the digest keys below, not the
     * texts they point to.
     */
    private final transient Map<String, String> cacheText;

    protected String ruleId;
    protected String featureId;
    protected String featureName;
    protected String faultType;
    protected Integer riskType;
    protected String faultLevel;
    protected int result;
    protected int deductedScore;
    protected String suggestion;
    protected String description;
    /**
     * Starts at 0 rather than null, so an unset value compares and hashes as 0.
     */
    protected Integer suitableDevice = 0;

    /**
     * Private accessors keep the digest keys internal: callers see only the resolved text, while
     * equals and hashCode read the keys directly.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    protected String suggestionMd5;
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    protected String descriptionMd5;

    /**
     * The map is kept by reference, so every result built on the same map reads and adds to the
     * same entries.
     */
    public CachedFeatureResult(Map<String, String> cacheText) {
        this.cacheText = cacheText;
    }

    /**
     * Leaves the map null, so on such an instance the text accessors work only while both keys
     * stay null.
     */
    private CachedFeatureResult() {
        cacheText = null;
    }

    /**
     * A null key means no suggestion was set or it was cleared by setting null.
     */
    public String getSuggestion() {
        if (this.suggestionMd5 == null) {
            return null;
        }
        return cacheText.get(this.suggestionMd5);
    }

    /**
     * Null clears the key without touching the map. Otherwise putIfAbsent keeps the first text
     * stored under a key, so identical text from other results is stored once.
     */
    public void setSuggestion(String suggestion) {
        if (suggestion == null) {
            suggestionMd5 = null;
            return;
        }
        String md5 = compileMd5(suggestion);
        cacheText.putIfAbsent(md5, suggestion);
        this.suggestionMd5 = md5;
    }

    public String getDescription() {
        if (this.descriptionMd5 == null) {
            return null;
        }
        return cacheText.get(this.descriptionMd5);
    }

    /**
     * Same scheme as setSuggestion with its own key field, so a description and a suggestion with
     * equal text share one map entry.
     */
    public void setDescription(String description) {
        if (description == null) {
            descriptionMd5 = null;
            return;
        }
        String md5 = compileMd5(description);
        cacheText.putIfAbsent(md5, description);
        this.descriptionMd5 = md5;
    }

    /**
     * Digests the UTF-8 bytes of the text, read in 1024-char chunks, and returns the digest as a
     * lowercase hex number; any exception yields null.
     */
    private static String compileMd5(String text) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            char[] buff = new char[1024];
            int len;
            // The setters never pass null; a null here would hash exactly like the four-letter
            // text "null".
            text = text == null ? "null" : text;
            StringReader reader = new StringReader(text);
            // read returns -1 at the end; empty text skips the loop and hashes as zero bytes.
            while ((len = reader.read(buff)) != -1) {
                instance.update(new String(buff, 0, len).getBytes(StandardCharsets.UTF_8));
            }
            byte[] digest = instance.digest();
            // Signum 1 makes the number non-negative, and toString drops leading zeros, so a
            // digest whose first byte is 0x0a gives a 31-digit key instead of 32; the same text
            // always yields the same key.
            return new BigInteger(1, digest).toString(16);
        } catch (Exception e) {
            return null;
        }
    }

    // Result codes 0, 3 and 4 count as no fault.
    public Boolean hasFault() {
        // Every other value, negatives included, reports a fault; the result is never null.
        List<Integer> arr = Arrays.asList(0, 3, 4);
        if (arr.contains(this.result)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CachedFeatureResult)) {
            return false;
        }
        CachedFeatureResult other = (CachedFeatureResult) o;
        // Asking the other object lets a subclass that narrows canEqual refuse equality in both
        // directions, keeping equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$cacheText = getCacheText();
        Object other$cacheText = other.getCacheText();
        if (this$cacheText == null ? other$cacheText != null : !this$cacheText.equals(other$cacheText)) {
            return false;
        }
        Object this$ruleId = getRuleId();
        Object other$ruleId = other.getRuleId();
        if (this$ruleId == null ? other$ruleId != null : !this$ruleId.equals(other$ruleId)) {
            return false;
        }
        Object this$featureId = getFeatureId();
        Object other$featureId = other.getFeatureId();
        if (this$featureId == null ? other$featureId != null : !this$featureId.equals(other$featureId)) {
            return false;
        }
        Object this$featureName = getFeatureName();
        Object other$featureName = other.getFeatureName();
        if (this$featureName == null ? other$featureName != null : !this$featureName.equals(other$featureName)) {
            return false;
        }
        Object this$faultType = getFaultType();
        Object other$faultType = other.getFaultType();
        if (this$faultType == null ? other$faultType != null : !this$faultType.equals(other$faultType)) {
            return false;
        }
        Object this$riskType = getRiskType();
        Object other$riskType = other.getRiskType();
        if (this$riskType == null ? other$riskType != null : !this$riskType.equals(other$riskType)) {
            return false;
        }
        Object this$faultLevel = getFaultLevel();
        Object other$faultLevel = other.getFaultLevel();
        if (this$faultLevel == null ? other$faultLevel != null : !this$faultLevel.equals(other$faultLevel)) {
            return false;
        }
        if (getResult() != other.getResult()) {
            return false;
        }
        if (getDeductedScore() != other.getDeductedScore()) {
            return false;
        }
        // Compares resolved text through each object's own map; a null key on either side counts
        // as null text.
        Object this$suggestion = getSuggestion();
        Object other$suggestion = other.getSuggestion();
        if (this$suggestion == null ? other$suggestion != null : !this$suggestion.equals(other$suggestion)) {
            return false;
        }
        Object this$description = getDescription();
        Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description)) {
            return false;
        }
        Object this$suitableDevice = getSuitableDevice();
        Object other$suitableDevice = other.getSuitableDevice();
        if (this$suitableDevice == null ? other$suitableDevice != null
                : !this$suitableDevice.equals(other$suitableDevice)) {
            return false;
        }
        Object this$suggestionMd5 = getSuggestionMd5();
        Object other$suggestionMd5 = other.getSuggestionMd5();
        if (this$suggestionMd5 == null ? other$suggestionMd5 != null : !this$suggestionMd5.equals(other$suggestionMd5)) {
            return false;
        }
        Object this$descriptionMd5 = getDescriptionMd5();
        Object other$descriptionMd5 = other.getDescriptionMd5();
        if (this$descriptionMd5 == null ? other$descriptionMd5 != null
                : !this$descriptionMd5.equals(other$descriptionMd5)) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses that add fields can override this to reject instances of the parent class.
     */
    protected boolean canEqual(Object other) {
        return other instanceof CachedFeatureResult;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Object $cacheText = getCacheText();
        // For a null map, result goes from 1 to 1 * 59 + 43 = 102 before the next field is mixed
        // in.
        result = result * 59 + ($cacheText == null ? 43 : $cacheText.hashCode());
        Object $ruleId = getRuleId();
        result = result * 59 + ($ruleId == null ? 43 : $ruleId.hashCode());
        Object $featureId = getFeatureId();
        result = result * 59 + ($featureId == null ? 43 : $featureId.hashCode());
        Object $featureName = getFeatureName();
        result = result * 59 + ($featureName == null ? 43 : $featureName.hashCode());
        Object $faultType = getFaultType();
        result = result * 59 + ($faultType == null ? 43 : $faultType.hashCode());
        Object $riskType = getRiskType();
        result = result * 59 + ($riskType == null ? 43 : $riskType.hashCode());
        Object $faultLevel = getFaultLevel();
        result = result * 59 + ($faultLevel == null ? 43 : $faultLevel.hashCode());
        // Primitive ints are added as they are, with no null case.
        result = result * 59 + getResult();
        result = result * 59 + getDeductedScore();
        Object $suggestion = getSuggestion();
        result = result * 59 + ($suggestion == null ? 43 : $suggestion.hashCode());
        Object $description = getDescription();
        result = result * 59 + ($description == null ? 43 : $description.hashCode());
        Object $suitableDevice = getSuitableDevice();
        result = result * 59 + ($suitableDevice == null ? 43 : $suitableDevice.hashCode());
        Object $suggestionMd5 = getSuggestionMd5();
        result = result * 59 + ($suggestionMd5 == null ? 43 : $suggestionMd5.hashCode());
        Object $descriptionMd5 = getDescriptionMd5();
        result = result * 59 + ($descriptionMd5 == null ? 43 : $descriptionMd5.hashCode());
        return result;
    }

}
