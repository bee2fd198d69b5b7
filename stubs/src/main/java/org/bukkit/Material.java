// Stand-in for the Bukkit API: a few item types.
package org.bukkit;

public enum Material { STONE, DIRT, OAK_LOG, COBBLESTONE, IRON_INGOT, GOLD_INGOT, DIAMOND, BREAD, TORCH }
