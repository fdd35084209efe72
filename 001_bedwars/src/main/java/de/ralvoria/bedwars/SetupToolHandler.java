/*
 * Base for setup-tool components that each fill hotbar slots of a shared session. setSlot tags the
 * builder with its owning component before storing it, and onReset does nothing unless overridden.
 */
package de.ralvoria.bedwars;

abstract class SetupToolHandler {

    protected final SetupToolSession session;

    SetupToolHandler(SetupToolSession session) {
        this.session = session;
    }

    abstract void createItem();

    void onReset() {
    }

    protected SetupToolSession.HotbarItem.Builder createPlaceholder() {
        return new SetupToolSession.HotbarItem.Builder()
                .setItem(ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE))
                .setName(MessageBuilder.ofString(" "));
    }

    protected void setSlot(int slot, SetupToolSession.HotbarItem.Builder builder) {
        this.session.setHotbarItem(
                slot,
                builder.setComponent(this)
        );
    }
}
