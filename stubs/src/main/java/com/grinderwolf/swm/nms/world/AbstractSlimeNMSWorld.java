// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.nms.world;

import com.grinderwolf.swm.api.world.SlimeWorld;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractSlimeNMSWorld implements SlimeWorld {

    public abstract CompletableFuture<byte[]> serialize();
}
