// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    // Radians; the cosine is kept in [-1, 1] so that one direction gives 0, not NaN.
    public float angle(Vector other) {
        double cosine = (x * other.x + y * other.y + z * other.z) / (length() * other.length());
        return (float) Math.acos(Math.max(-1, Math.min(1, cosine)));
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    private double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
