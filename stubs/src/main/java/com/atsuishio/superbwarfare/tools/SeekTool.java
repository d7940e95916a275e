// Stand-in for the war mod: com.atsuishio.superbwarfare.tools.SeekTool, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Finds the entities a weapon could lock on to: around the seeker, within a cone of its look. */
public final class SeekTool {
    private SeekTool() {
    }

    public static final class Builder {
        private final Entity seeker;
        private double range = 64.0;
        private double angle = 180.0;
        private Predicate<Entity> filter = e -> true;

        public Builder(Entity seeker) {
            this.seeker = seeker;
        }

        /** Range of the search; the larger of the two distances is used. Visibility flags are not modelled. */
        public Builder withinRangeSeekWeapon(double seekRange, double maxRange, boolean checkBlocks, boolean checkVisible) {
            this.range = Math.max(seekRange, maxRange);
            return this;
        }

        /** Keeps entities within this many degrees of the seeker's look. */
        public Builder withinAngle(double degrees) {
            this.angle = degrees;
            return this;
        }

        /** Living targets other than the seeker. */
        public Builder baseFilter() {
            filter = filter.and(e -> e != seeker && e.isAlive() && !e.isRemoved());
            return this;
        }

        /** Targets hidden by smoke are dropped; no smoke is modelled, so this keeps all. */
        public Builder smokeFilter() {
            return this;
        }

        /** Drops the seeker's allies. */
        public Builder notFriendly() {
            filter = filter.and(e -> !seeker.isAlliedTo(e));
            return this;
        }

        public Builder is(Class<? extends Entity> type) {
            filter = filter.and(type::isInstance);
            return this;
        }

        /** The matching entities, nearest angle first. */
        public List<Entity> buildSeekWeapon(boolean single) {
            Vec3 eye = seeker.getEyePosition();
            Vec3 look = seeker.getLookAngle();
            double r2 = range * range;
            List<Entity> found = new ArrayList<>();
            for (Entity e : seeker.level().getEntities(seeker, seeker.getBoundingBox().inflate(range))) {
                Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                if (to.lengthSqr() > r2 || !filter.test(e) || angleTo(look, to) > angle) {
                    continue;
                }
                found.add(e);
            }
            found.sort(Comparator.comparingDouble(e -> angleTo(look, e.getBoundingBox().getCenter().subtract(eye))));
            return single && found.size() > 1 ? new ArrayList<>(found.subList(0, 1)) : found;
        }

        private static double angleTo(Vec3 look, Vec3 to) {
            double len = to.length();
            if (len < 1.0E-6) {
                return 0.0;
            }
            return Math.toDegrees(Math.acos(Mth.clamp(look.dot(to) / len, -1.0, 1.0)));
        }
    }
}
