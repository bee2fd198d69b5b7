// Stand-in for the Bukkit API: an amount of one material.
package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;

public class ItemStack implements Serializable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
