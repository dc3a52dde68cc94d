/*
 * Carries one subnet row as seven strings: the standard address and the first and last addresses,
 * each in expanded and compressed form, plus the usable address count stored as text. Instances
 * come from builder(), whose setters chain and whose build() passes all seven values to the
 * package-private constructor; any value left unset stays null. Getters and setters allow later
 * changes, equals and hashCode use all seven fields with null treated as an ordinary value, and
 * toString lists them in declaration order. Because the count is text, "256" and "0256" are
 * different values for equals and hashCode.
 */
package com.prirarix.pctool.plugins.toolkit.ipv6.dto;

/**
 * 子网段数据Dto.
 */

public class SubnetDataDto {
  /**
   * 标准(扩展)地址.
   */
  private String extendedAddress;

  /**
   * 首个地址（扩展）.
   */
  private String firstExtend;

  /**
   * 最后地址（扩展）.
   */
  private String lastExtend;

  /**
   * 标准（压缩）地址.
   */
  private String compressAddress;

  /**
   * 首个地址（压缩）.
   */
  private String firstCompress;

  /**
   * 最后地址（压缩）.
   */
  private String lastCompress;

  /**
   * 可用地址数量.
   */
  private String ableAddressNum;

  /**
   * Starts an empty builder; each field not set before build() ends up null.
   */
  public static SubnetDataDtoBuilder builder() {
    return new SubnetDataDtoBuilder();
  }

  /**
   * Package-private, so code outside the package creates instances only through the builder;
   * arguments are stored as given, in field order.
   */
  SubnetDataDto(String extendedAddress, String firstExtend, String lastExtend,
                String compressAddress, String firstCompress, String lastCompress,
                String ableAddressNum) {
    this.extendedAddress = extendedAddress;
    this.firstExtend = firstExtend;
    this.lastExtend = lastExtend;
    this.compressAddress = compressAddress;
    this.firstCompress = firstCompress;
    this.lastCompress = lastCompress;
    this.ableAddressNum = ableAddressNum;
  }

  /**
   * Private, so no outside code can call it; the builder can still produce an all-null instance.
   */
  private SubnetDataDto() {
  }

  public String getExtendedAddress() {
    return this.extendedAddress;
  }

  public String getFirstExtend() {
    return this.firstExtend;
  }

  public String getLastExtend() {
    return this.lastExtend;
  }

  public String getCompressAddress() {
    return this.compressAddress;
  }

  public String getFirstCompress() {
    return this.firstCompress;
  }

  public String getLastCompress() {
    return this.lastCompress;
  }

  public String getAbleAddressNum() {
    return this.ableAddressNum;
  }

  public void setExtendedAddress(String extendedAddress) {
    this.extendedAddress = extendedAddress;
  }

  public void setFirstExtend(String firstExtend) {
    this.firstExtend = firstExtend;
  }

  public void setLastExtend(String lastExtend) {
    this.lastExtend = lastExtend;
  }

  public void setCompressAddress(String compressAddress) {
    this.compressAddress = compressAddress;
  }

  public void setFirstCompress(String firstCompress) {
    this.firstCompress = firstCompress;
  }

  public void setLastCompress(String lastCompress) {
    this.lastCompress = lastCompress;
  }

  public void setAbleAddressNum(String ableAddressNum) {
    this.ableAddressNum = ableAddressNum;
  }

  /**
   * Two DTOs are equal only when all seven fields match, so changing a field through a setter also
   * changes equality.
   */
  @Override
  public boolean equals(Object o) {
    // The same reference is equal at once, skipping the field checks.
    if (o == this) return true;
    // Null and other types fail instanceof, so equals(null) returns false.
    if (!(o instanceof SubnetDataDto)) return false;
    final SubnetDataDto other = (SubnetDataDto)o;
    // canEqual lets a subclass that overrides it refuse equality, which keeps the result the same
    // in both directions.
    if (!other.canEqual((Object)this)) return false;
    final Object this$extendedAddress = this.getExtendedAddress();
    final Object other$extendedAddress = other.getExtendedAddress();
    // A field pair matches when both are null or equals holds; the first mismatch returns false,
    // and only a full match reaches the final true.
    if (this$extendedAddress == null ? other$extendedAddress != null : !this$extendedAddress.equals(other$extendedAddress)) return false;
    final Object this$firstExtend = this.getFirstExtend();
    final Object other$firstExtend = other.getFirstExtend();
    if (this$firstExtend == null ? other$firstExtend != null : !this$firstExtend.equals(other$firstExtend)) return false;
    final Object this$lastExtend = this.getLastExtend();
    final Object other$lastExtend = other.getLastExtend();
    if (this$lastExtend == null ? other$lastExtend != null : !this$lastExtend.equals(other$lastExtend)) return false;
    final Object this$compressAddress = this.getCompressAddress();
    final Object other$compressAddress = other.getCompressAddress();
    if (this$compressAddress == null ? other$compressAddress != null : !this$compressAddress.equals(other$compressAddress)) return false;
    final Object this$firstCompress = this.getFirstCompress();
    final Object other$firstCompress = other.getFirstCompress();
    if (this$firstCompress == null ? other$firstCompress != null : !this$firstCompress.equals(other$firstCompress)) return false;
    final Object this$lastCompress = this.getLastCompress();
    final Object other$lastCompress = other.getLastCompress();
    if (this$lastCompress == null ? other$lastCompress != null : !this$lastCompress.equals(other$lastCompress)) return false;
    final Object this$ableAddressNum = this.getAbleAddressNum();
    final Object other$ableAddressNum = other.getAbleAddressNum();
    if (this$ableAddressNum == null ? other$ableAddressNum != null : !this$ableAddressNum.equals(other$ableAddressNum)) return false;
    return true;
  }

  /**
   * A subclass with extra fields should override this to accept only its own type, otherwise a
   * base instance could equal it.
   */
  protected boolean canEqual(Object other) {
    return other instanceof SubnetDataDto;
  }

  /**
   * Uses the same seven fields as equals, so equal DTOs always share a hash.
   */
  @Override
  public int hashCode() {
    // Starts at 1, then for each field in order multiplies by 59 and adds the field's hash, or 43
    // for null; with two null fields this gives 1*59+43 = 102, then 102*59+43 = 6061, and int
    // overflow simply wraps.
    final int PRIME = 59;
    int result = 1;
    final Object $extendedAddress = this.getExtendedAddress();
    result = result * PRIME + ($extendedAddress == null ? 43 : $extendedAddress.hashCode());
    final Object $firstExtend = this.getFirstExtend();
    result = result * PRIME + ($firstExtend == null ? 43 : $firstExtend.hashCode());
    final Object $lastExtend = this.getLastExtend();
    result = result * PRIME + ($lastExtend == null ? 43 : $lastExtend.hashCode());
    final Object $compressAddress = this.getCompressAddress();
    result = result * PRIME + ($compressAddress == null ? 43 : $compressAddress.hashCode());
    final Object $firstCompress = this.getFirstCompress();
    result = result * PRIME + ($firstCompress == null ? 43 : $firstCompress.hashCode());
    final Object $lastCompress = this.getLastCompress();
    result = result * PRIME + ($lastCompress == null ? 43 : $lastCompress.hashCode());
    final Object $ableAddressNum = this.getAbleAddressNum();
    result = result * PRIME + ($ableAddressNum == null ? 43 : $ableAddressNum.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Null fields print as "null"; the order matches declaration order.
    return "SubnetDataDto(extendedAddress=" + this.getExtendedAddress() + ", firstExtend=" + this.getFirstExtend() + ", lastExtend=" + this.getLastExtend() + ", compressAddress=" + this.getCompressAddress() + ", firstCompress=" + this.getFirstCompress() + ", lastCompress=" + this.getLastCompress() + ", ableAddressNum=" + this.getAbleAddressNum() + ")";
  }

  /**
   * Mutable builder holding the same seven fields; each setter overwrites its value, so calling
   * one twice keeps the last value.
   */
  public static class SubnetDataDtoBuilder {
    /**
     * Mirrors the DTO fields; all start null until set.
     */
    private String extendedAddress;
    private String firstExtend;
    private String lastExtend;
    private String compressAddress;
    private String firstCompress;
    private String lastCompress;
    private String ableAddressNum;

    SubnetDataDtoBuilder() {
    }

    public SubnetDataDtoBuilder extendedAddress(String extendedAddress) {
      this.extendedAddress = extendedAddress;
      return this;
    }

    public SubnetDataDtoBuilder firstExtend(String firstExtend) {
      this.firstExtend = firstExtend;
      return this;
    }

    public SubnetDataDtoBuilder lastExtend(String lastExtend) {
      this.lastExtend = lastExtend;
      return this;
    }

    public SubnetDataDtoBuilder compressAddress(String compressAddress) {
      this.compressAddress = compressAddress;
      return this;
    }

    public SubnetDataDtoBuilder firstCompress(String firstCompress) {
      this.firstCompress = firstCompress;
      return this;
    }

    public SubnetDataDtoBuilder lastCompress(String lastCompress) {
      this.lastCompress = lastCompress;
      return this;
    }

    public SubnetDataDtoBuilder ableAddressNum(String ableAddressNum) {
      this.ableAddressNum = ableAddressNum;
      return this;
    }

    /**
     * Each call makes a new DTO from the current values, so one builder can produce several
     * instances, and later setter calls do not affect DTOs already built.
     */
    public SubnetDataDto build() {
      return new SubnetDataDto(extendedAddress, firstExtend, lastExtend, compressAddress, firstCompress, lastCompress, ableAddressNum);
    }

    @Override
    public String toString() {
      // Shows the values that would be built, in the same order as the DTO's toString.
      return "SubnetDataDto.SubnetDataDtoBuilder(extendedAddress=" + this.extendedAddress + ", firstExtend=" + this.firstExtend + ", lastExtend=" + this.lastExtend + ", compressAddress=" + this.compressAddress + ", firstCompress=" + this.firstCompress + ", lastCompress=" + this.lastCompress + ", ableAddressNum=" + this.ableAddressNum + ")";
    }
  }
}
