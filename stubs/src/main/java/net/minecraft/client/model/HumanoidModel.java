// Stand-in for the game (Minecraft): net.minecraft.client.model.HumanoidModel, a plain replacement written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The humanoid body model over its baked root part, and the arm poses items ask for. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    protected final ModelPart root;

    public HumanoidModel(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    public enum ArmPose {
        EMPTY, BOW_AND_ARROW
    }
}
