package rallemex.iccube.olap.schema.localization;

import rallemex.iccube.olap.cube.OlapCube;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The captions of a schema's cubes, as given by the schema file (the same for every locale).
 */
public class OlapSchemaLocalization {

    private final Map<String, String> cubeCaptions = new HashMap<>();

    public void setCubeCaption(String cubeName, @Nullable String caption) {
        // A null caption leaves any caption set earlier for that cube in place.
        if (caption != null) {
            cubeCaptions.put(cubeName, caption);
        }
    }

    @Nullable
    public String getCubeCaption(Locale locale, OlapCube cube) {
        // The locale is not consulted. Returns null when the file gave the cube no caption.
        return cubeCaptions.get(cube.getNameX());
    }
}
