// Stand-in for Paper's org.bukkit.block.BlockState: the state of a block that holds nothing more than its type.
package org.bukkit.block;

public class BlockState {
}
