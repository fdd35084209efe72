/*
 * Reads the target entity id and the action from use-entity packets, then forwards INTERACT_AT to
 * networkHandler.interact and ATTACK to networkHandler.attack, ignoring plain INTERACT. On 1.17+
 * the action is an object whose method "a" returns an enum, and on older servers it is an enum in
 * field "action"; both paths reduce it to the same action name.
 */
package de.ralvoria.bedwars;

public class InteractPacketHandler implements PacketHandler {

	@Override
	public Class<?> getTargetClass(){
		return PacketClassRegistry.useEntityPacketClass;
	}

	@Override
	public boolean isOutbound(){
		return true;
	}

	@Override
	public boolean handle(Object packet, PlayerNetworkHandler networkHandler){
		try{
			final ServerVersion2 serverVer = ServerVersion.getCurrentHandler();

			// From R4_20 the id moves from "a" to "b", and the action holder read on 1.17+ moves
			// from "b" to "c".
			final String entityIdFieldName = serverVer.isAtLeast(ServerVersion.R4_20) ? "b" : "a";
			final String actionFieldName = serverVer.isAtLeast(ServerVersion.R4_20) ? "c" : "b";

			final int entityId = (int) ReflectionUtil.getFieldValue(getTargetClass(), entityIdFieldName, packet);
			String actionEnumName = null;

			if(ServerVersion.getCurrentHandler().getMinorVersion() >= 17){
				// 1.17+
				final Object action = ReflectionUtil.getFieldValue(getTargetClass(), actionFieldName, packet);
				final Object actionEnum = ReflectionUtil.findDeclaredMethod(action.getClass(), "a").invoke(action);

				// The ordinal is mapped by position: 0 is INTERACT, 1 is ATTACK and 2 is
				// INTERACT_AT.
				switch((int) actionEnum.getClass().getMethod("ordinal").invoke(actionEnum)){
					case 0:
						actionEnumName = "INTERACT";
						break;
					case 1:
						actionEnumName = "ATTACK";
						break;
					case 2:
						actionEnumName = "INTERACT_AT";
						break;
				}
			}else{
				// 1.16-
				final Object action = ReflectionUtil.getFieldValue(getTargetClass(), "action", packet);

				actionEnumName = (String) action.getClass().getMethod("name").invoke(action);
			}

			if(actionEnumName.equals("INTERACT_AT"))
				networkHandler.interact(entityId);
			else if(actionEnumName.equals("ATTACK"))
				networkHandler.attack(entityId);

			return false;
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}

	// rethrows checked reflection exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
