package de.ralvoria.bedwars;

public class CoordinatePacketHandler implements PacketHandler {

	@Override
	public Class<?> getTargetClass(){
		return PacketClassRegistry.mapChunkPacketClass;
	}

	@Override
	public boolean isOutbound(){
		return true;
	}

	@Override
	public boolean handle(Object packet, PlayerNetworkHandler networkHandler){
		final int x;
		final int z;

		// 1.17+ keeps x and z in "b" and "c"; older versions keep them in "a" and "b".
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 17){
			x = (int) ReflectionUtil.getFieldValue(getTargetClass(), "b", packet);
			z = (int) ReflectionUtil.getFieldValue(getTargetClass(), "c", packet);
		}else{
			// 1.16-
			if(ServerVersion.getCurrentHandler().getMinorVersion() <= 8
					&& (boolean) ReflectionUtil.getFieldValue(getTargetClass(), "d", packet)){
					// On 1.8 and below with "d" set, the packet is skipped when its "c" object is
					// null or that object's "b" is 0, and chunkSent is not called.
					final Object packetChunkMap = ReflectionUtil.getFieldValue(getTargetClass(), "c", packet);

					if(packetChunkMap == null)
						return false;
					if((int) ReflectionUtil.getFieldValue(packetChunkMap.getClass(), "b", packetChunkMap) == 0)
						return false;
			}

			x = (int) ReflectionUtil.getFieldValue(getTargetClass(), "a", packet);
			z = (int) ReflectionUtil.getFieldValue(getTargetClass(), "b", packet);
		}

		networkHandler.chunkSent(x, z);
		return false;
	}
}
