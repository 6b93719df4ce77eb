/*
 * Records the position of a map update and the coarsest resolution of any node it changed, which
 * grows through update.
 */
package org.fenrenex.trailblazer.worldmap;

public class WorldChange
{

    private int x;

    private int y;

    private int topResolution;

    public WorldChange(int x, int y, int resolution)
    {
        this.x = x;
        this.y = y;
        this.topResolution = resolution;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getTopResolution()
    {
        return topResolution;
    }

    public void update(int resolution)
    {
        // Keeps the maximum, so order does not matter: 8192 then 1024 leaves 8192.
        this.topResolution = Math.max(this.topResolution, resolution);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and the hash cover all three fields, including the resolution that update can
        // change.
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        WorldChange that = (WorldChange) o;

        if (x != that.x)
        {
            return false;
        }
        if (y != that.y)
        {
            return false;
        }
        return topResolution == that.topResolution;
    }

    @Override
    public int hashCode()
    {
        int result = x;
        result = 31 * result + y;
        result = 31 * result + topResolution;
        return result;
    }

    @Override
    public String toString()
    {
        return "WorldChange[x=" + x + ", y=" + y + ", res=" + topResolution + "]";
    }

}
