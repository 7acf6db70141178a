/*
 * Stand-in, part of the com.iftalab.runtimepermission replacement (outside code that no registry
 * serves): the answer to one runtime permission request.
 */
package permission;

public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
