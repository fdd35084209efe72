// Stand-in for the GroupManager plug-in's API (not served here).
package org.anjocaido.groupmanager.permissions;

public interface AnjoPermissionsHandler {

    String getGroup(String userName);
}
