// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public interface Ageable extends Creature {

    int getAge();

    void setAge(int age);

    void setBaby();

    void setAdult();

    boolean isAdult();

    boolean canBreed();

    void setBreed(boolean breed);
}
