/*
 * Stand-in for the phone's M3G (JSR-184) 3D renderer, which no registry serves: only the members
 * that ToxicRacer calls. It draws no 3D; see Graphics3D.render.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
    /**
     * Empty here; in M3G this sets the camera's projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
    }
}
