/*
 * Inbound handler for the entity-use packet. It reads the target entity id and the action, then
 * passes INTERACT_AT to handleInteract and ATTACK to handleAttack. It always returns false, so the
 * packet continues through the pipeline unchanged.
 */
package de.ralvoria.bedwars;

public class InteractPacketHandler implements PacketHandler {

	@Override
	public Class<?> getPacketClass() {
		return NmsReflection.useEntityPacketClass;
	}

	@Override
	public boolean isDeferred() {
		return true;
	}

	@Override
	public boolean handle(Object packet, PlayerPacketHandler handler) throws Exception {
		final int id = (int) ReflectionUtil.getFieldValue(getPacketClass(), "a", packet);
		String actionName = null;

		// From minor version 17, field "b" holds an object whose method "a" returns an enum, and
		// its ordinal is mapped to a name: 0 INTERACT, 1 ATTACK, 2 INTERACT_AT.
		if (VersionAdapter.getServerInfo().getMinorVersion() >= 17) {
			Object action = ReflectionUtil.getFieldValue(getPacketClass(), "b", packet);

			action = ReflectionUtil.getAccessibleMethod(action.getClass(), "a").invoke(action);
			action = action.getClass().getMethod("ordinal").invoke(action);

			switch ((int) action) {
			case 0:
				actionName = "INTERACT";
				break;
			case 1:
				actionName = "ATTACK";
				break;
			case 2:
				actionName = "INTERACT_AT";
				break;
			default:
				break;
			}
		} else {
			// Before 17, the "action" field is itself an enum, so its name is read directly.
			final Object action = ReflectionUtil.getFieldValue(getPacketClass(), "action", packet);

			actionName = (String) action.getClass().getMethod("name").invoke(action);
		}

		// Plain INTERACT is deliberately dropped, so each right-click is reported once, via
		// INTERACT_AT.
		if (actionName.equals("INTERACT_AT"))
			handler.handleInteract(id);
		else if (actionName.equals("ATTACK"))
			handler.handleAttack(id);

		return false;
	}

}
