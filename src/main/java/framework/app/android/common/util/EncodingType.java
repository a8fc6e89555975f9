/*
 * The coding choice taken by CommonUtils' encode, decode and isEncoded.
 */
package framework.app.android.common.util;

public enum EncodingType {
    BASE64
}
