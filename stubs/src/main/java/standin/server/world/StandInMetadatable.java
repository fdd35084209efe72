// Stand-in server (no Minecraft server can be had here): metadata of blocks, entities and worlds, kept in one store
// by a key naming the subject (so a block's metadata outlives the Block object).
package standin.server.world;

import java.util.List;

import org.bukkit.metadata.MetadataStoreBase;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

public abstract class StandInMetadatable implements Metadatable {

    /** The one store of this server's block and entity metadata. */
    public static final MetadataStoreBase<StandInMetadatable> STORE = new MetadataStoreBase<StandInMetadatable>() {
        @Override
        protected String disambiguate(StandInMetadatable subject, String metadataKey) {
            return subject.metadataKey() + ":" + metadataKey;
        }
    };

    /** What names this subject in the store. */
    protected abstract String metadataKey();

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        STORE.setMetadata(this, metadataKey, newMetadataValue);
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return STORE.getMetadata(this, metadataKey);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return STORE.hasMetadata(this, metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        STORE.removeMetadata(this, metadataKey, owningPlugin);
    }
}
