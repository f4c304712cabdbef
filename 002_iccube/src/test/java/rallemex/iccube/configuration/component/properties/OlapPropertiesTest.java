/*
 * Checks that override returns the defaults object itself for null. Otherwise it returns a new set
 * of properties in which statement values replace engine defaults by case-insensitive name,
 * leaving the defaults unchanged.
 */
package rallemex.iccube.configuration.component.properties;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OlapPropertiesTest {

    @Test
    void statementPropertiesOverrideTheEngineDefaults() {
        OlapProperties defaults = new OlapProperties();
        assertTrue(defaults.isMdxEvalUnknownMemberError());
        assertFalse(defaults.isExcelFixFilterHelperSet());
        assertSame(defaults, defaults.override(null));

        // names are case-insensitive; the later of two values wins; the defaults stay as they were
        OlapProperties overridden = defaults.override(List.of(
                new OlapProperty("mdxevalunknownmembererror", "false"),
                new OlapProperty("ExcelFixFilterHelperSet", "false"),
                new OlapProperty("EXCELFIXFILTERHELPERSET", " true ")));
        // The last of the two values wins, with its spaces ignored: ' true ' reads as true.
        assertFalse(overridden.isMdxEvalUnknownMemberError());
        assertTrue(overridden.isExcelFixFilterHelperSet());
        assertTrue(defaults.isMdxEvalUnknownMemberError());
    }
}
