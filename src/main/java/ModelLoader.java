import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

public final class ModelLoader
{
    public Group root;

    /**
     * Loads an .m3g file and keeps its first Group as the root of the model.
     */
    public ModelLoader(String file)
    {
        try
        {
            Object3D[] objects = Loader.load(file);

            // The loop ends at the first Group. If there is none, or the load fails, root stays
            // null.
            for (int i = 0; i < objects.length && root == null; i++)
            {
                if (objects[i] instanceof Group)
                {
                    root = (Group) objects[i];
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
