package com.garvelin.gdata.util.common.base;

/**
 * An object that converts literal text into a format safe for inclusion in a
 * particular context (such as an XML document). Typically (but not always), the
 * inverse process of "unescaping" the text is performed automatically by the
 * relevant parser.
 */
public interface Escaper {

  /**
   * Returns the input in which characters that are special in the context of
   * this Escaper are replaced with escaped alternative sequences, if required.
   *
   * @param string the literal input
   * @return the input which has had all problematic (search) characters escaped
   */
  public Appendable escape(Appendable string);

  /**
   * Same escaping as the Appendable form, but takes and returns a whole String.
   */
  public String escape(String string);
}
