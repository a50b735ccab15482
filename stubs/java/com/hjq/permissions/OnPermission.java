// Stand-in for XXPermissions' result callback (com.hjq:xxpermissions is not served by Maven Central).
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {

    /** granted: the permissions held; isAll: true when every requested permission is held. */
    void hasPermission(List<String> granted, boolean isAll);

    /** denied: the permissions refused; quick: true when the system will no longer ask for one of them. */
    void noPermission(List<String> denied, boolean quick);
}
