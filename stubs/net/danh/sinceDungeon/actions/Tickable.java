// Stand-in for the SinceDungeon plugin's net.danh.sinceDungeon.actions.Tickable: an action that is ticked while it runs.
package net.danh.sinceDungeon.actions;

import net.danh.sinceDungeon.models.DungeonGame;

public interface Tickable {

    void onTick(DungeonGame game);
}
