// Stand-in for the CMI plug-in's API (not served here).
package com.Zrips.CMI.Containers;

public interface CMIUser {

    String getName();

    String getNickName();
}
