// Part of the stand-in for the Minecraft server.
package org.bukkit.util;

public class BoundingBox {
    /**
     * The fields are final, so a box never changes; Bukkit's BoundingBox is mutable and shifts or
     * expands in place.
     */
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getHeight() { return maxY - minY; }

    /** True when the two boxes share some volume (touching faces do not count). */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX
                && minY < o.maxY && maxY > o.minY
                && minZ < o.maxZ && maxZ > o.minZ;
    }

    @Override
    public String toString() {
        return "BoundingBox{" + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ + "}";
    }
}
