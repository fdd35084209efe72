// Stand-in server (no Minecraft server can be had here): a player profile (id, name, skin and cape), as data.
package standin.server.world;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class StandInPlayerProfile implements PlayerProfile {

    private final UUID uniqueId;
    private final String name;
    private Textures textures = new Textures();

    public StandInPlayerProfile(UUID uniqueId, String name) {
        // Only a null id with a null or empty name is refused here; the server also refuses a name
        // of only spaces and any name longer than 16 characters.
        if (uniqueId == null && (name == null || name.isEmpty()))
            throw new IllegalArgumentException("Either the unique id or the name must not be blank");
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.textures = new Textures();
        if (textures != null) {
            this.textures.setSkin(textures.getSkin());
            this.textures.setCape(textures.getCape());
        }
    }

    @Override
    public boolean isComplete() {
        return uniqueId != null && name != null && !name.isEmpty();
    }

    @Override
    public StandInPlayerProfile clone() {
        final StandInPlayerProfile copy = new StandInPlayerProfile(uniqueId, name);
        copy.setTextures(textures);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StandInPlayerProfile))
            return false;
        final StandInPlayerProfile o = (StandInPlayerProfile) obj;
        return Objects.equals(uniqueId, o.uniqueId) && Objects.equals(name, o.name) && textures.equals(o.textures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, name, textures);
    }

    @Override
    public String toString() {
        return "PlayerProfile{uniqueId=" + uniqueId + ",name=" + name + ",skin=" + textures.skin + "}";
    }

    private static final class Textures implements PlayerTextures {

        private URL skin, cape;

        @Override
        public boolean isEmpty() {
            return skin == null && cape == null;
        }

        @Override
        public void clear() {
            skin = cape = null;
        }

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            skin = skinUrl;
        }

        @Override
        public URL getCape() {
            return cape;
        }

        @Override
        public void setCape(URL capeUrl) {
            cape = capeUrl;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Textures && Objects.equals(String.valueOf(skin), String.valueOf(((Textures) obj).skin))
                    && Objects.equals(String.valueOf(cape), String.valueOf(((Textures) obj).cape));
        }

        @Override
        public int hashCode() {
            return Objects.hash(String.valueOf(skin), String.valueOf(cape));
        }
    }
}
