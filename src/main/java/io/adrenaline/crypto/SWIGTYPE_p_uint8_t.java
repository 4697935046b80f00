/*
 * Opaque holder for a raw native uint8_t address, used by the byte-buffer overloads; it never
 * frees memory.
 */
package io.adrenaline.crypto;

public class SWIGTYPE_p_uint8_t {
  private long swigCPtr;

  /**
   * The boolean argument is ignored.
   */
  protected SWIGTYPE_p_uint8_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_uint8_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_uint8_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
