/*
 * Stand-in for the phone's M3G (JSR-184) 3D renderer, which no registry serves: only the members
 * that ToxicRacer calls. It draws no 3D; see Graphics3D.render.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    private static final Graphics3D instance = new Graphics3D();
    private Graphics target;

    public static Graphics3D getInstance()
    {
        return instance;
    }

    /**
     * M3G throws if a target is already bound; this stub simply rebinds.
     */
    public void bindTarget(Object target)
    {
        this.target = (Graphics) target;
    }

    /**
     * Fills the bound target's clip with the world's background colour: the viewport that the
     * caller set, with no 3D drawn into it.
     */
    public void render(World world)
    {
        if (world.background != null)
        {
            target.setColor(world.background.color);
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        }
    }

    public void releaseTarget()
    {
        target = null;
    }
}
