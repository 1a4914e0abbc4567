/*
 * Stand-in for the phone's M3G (JSR-184) 3D renderer, which no registry serves: only the members
 * that ToxicRacer calls. It draws no 3D; see Graphics3D.render.
 */
package javax.microedition.m3g;

/**
 * Holds the transform calls that M3G's Transformable gives every node; the stand-in draws no
 * scene, so none of them keeps what it is given.
 */
public abstract class Node extends Object3D
{
    public void setTransform(Transform transform)
    {
    }

    public void setTranslation(float tx, float ty, float tz)
    {
    }

    public void setOrientation(float angle, float ax, float ay, float az)
    {
    }

    public void postRotate(float angle, float ax, float ay, float az)
    {
    }

    public void scale(float sx, float sy, float sz)
    {
    }

    public void setScale(float sx, float sy, float sz)
    {
    }

    public void setRenderingEnable(boolean enable)
    {
    }
}
