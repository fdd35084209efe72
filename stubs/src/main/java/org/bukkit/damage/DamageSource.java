// Stand-in for the Bukkit API (no registry here serves it): where damage comes from, as data, made by its builder.
package org.bukkit.damage;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface DamageSource {

    DamageType getDamageType();

    Entity getCausingEntity();

    Entity getDirectEntity();

    Location getDamageLocation();

    boolean isIndirect();

    /**
     * Creates the builder directly, whereas Bukkit obtains one from the running server's
     * implementation.
     */
    static Builder builder(DamageType damageType) {
        return new Builder(damageType);
    }

    final class Builder {

        private final DamageType type;
        private Entity causing;
        private Entity direct;
        private Location location;

        Builder(DamageType type) {
            this.type = type;
        }

        public Builder withCausingEntity(Entity entity) {
            this.causing = entity;
            return this;
        }

        public Builder withDirectEntity(Entity entity) {
            this.direct = entity;
            return this;
        }

        public Builder withDamageLocation(Location location) {
            this.location = location;
            return this;
        }

        public DamageSource build() {
            final DamageType type = this.type;
            final Entity causing = this.causing;
            final Entity direct = this.direct;
            final Location location = this.location == null ? null : this.location.clone();
            return new DamageSource() {

                @Override
                public DamageType getDamageType() {
                    return type;
                }

                @Override
                public Entity getCausingEntity() {
                    return causing;
                }

                @Override
                public Entity getDirectEntity() {
                    return direct;
                }

                @Override
                public Location getDamageLocation() {
                    return location;
                }

                @Override
                public boolean isIndirect() {
                    return causing != direct;
                }
            };
        }
    }
}
