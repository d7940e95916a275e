package com.example.sbw_ew_addon;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The drone net as a block. It is a plain block: its look-through and no-occlusion come from the
 * properties it is registered with, and trapping drones is done by DroneNetTrap.
 */
public class DroneNetBlock extends Block {
    public DroneNetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
