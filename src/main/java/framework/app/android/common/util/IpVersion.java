/*
 * The address family argument of CommonUtils.isValidIp; it has one constant.
 */
package framework.app.android.common.util;

public enum IpVersion {
    IPV4
}
