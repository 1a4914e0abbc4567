/*
 * Stand-in for the phone's M3G (JSR-184) 3D renderer, which no registry serves: only the members
 * that ToxicRacer calls. It draws no 3D; see Graphics3D.render.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Loader
{
    /**
     * The .m3g scenes are not shipped: no file is read, and each load gives one new empty Group.
     */
    public static Object3D[] load(String name) throws IOException
    {
        return new Object3D[] {new Group()};
    }
}
