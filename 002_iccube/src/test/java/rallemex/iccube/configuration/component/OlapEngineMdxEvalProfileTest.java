/*
 * Reads engine configurations from XML strings and checks how mdx eval profiles resolve defaults,
 * validate and are looked up. read wraps profile elements in engine and mdxEvalConfiguration
 * elements and unmarshals them with JAXB; readOne keeps the first profile. validate is asserted to
 * reject missing elements with a COMPONENT_IS_MISSING error naming the element path. It is also
 * asserted to reject tidy counts where a cell count is below the row or column count.
 */
package rallemex.iccube.configuration.component;

import rallemex.common.utils.CdSystemUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.JAXBContext;

import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OlapEngineMdxEvalProfileTest {

    private static OlapEngineComponentConfiguration read(String profiles) throws Exception {
        String xml = "<engine><mdxEvalConfiguration>" + profiles + "</mdxEvalConfiguration></engine>";
        return JAXBContext.newInstance(OlapEngineComponentConfiguration.class).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml)), OlapEngineComponentConfiguration.class).getValue();
    }

    private static OlapEngineMdxEvalProfile readOne(String profile) throws Exception {
        return read(profile).getMdxEvalProfiles().getFirst();
    }

    @Test
    void readValidateAndLookUpProfiles() throws Exception {
        // admin sets only a few values, so most admin getters show the defaults; users sets edge
        // values to show which ones are replaced.
        OlapEngineComponentConfiguration config = read(
                "<profile name='admin' forkMode='NONE'><threadCount>-1</threadCount><queueSize>-3</queueSize></profile>"
                        + "<profile name='users' forkMode='THREAD_POOL' default='true'>"
                        + "<tidyRowCount>50</tidyRowCount><threadCount>0</threadCount><extraThreadCount>-1</extraThreadCount>"
                        + "<neCjThreadCount>0</neCjThreadCount><neCjMaxBatchCount>0</neCjMaxBatchCount><neCjBatchSize>-1</neCjBatchSize>"
                        + "<neCjMaxPrefetchedTuples>25</neCjMaxPrefetchedTuples><neCjParallelActivated>false</neCjParallelActivated></profile>");
        // validate passes here, since both profiles have a name and a known fork mode.
        config.validate();

        OlapEngineMdxEvalProfile admin = config.getMdxEvalProfile("admin");
        assertEquals(OlapEngineMdxEvalProfileForkMode.NONE, admin.getForkMode());
        assertEquals(-3, admin.getCellQueueSize());          // only 0 becomes 256
        assertEquals(256, admin.getExtraQueueSize());
        // Unset values: 1,000,000 tidy rows, 10 batches, 10,000 prefetched tuples, a prefetch
        // queue of 1,000 and parallel crossjoin on.
        assertEquals(1_000_000, admin.getTidyRowCount());
        assertEquals(0, admin.getNeCjIndexCacheLimit());
        // threadCount -1 is replaced by the processor count, while neCjThreadCount -1 is kept as
        // given.
        assertEquals(CdSystemUtils.availableProcessors(), admin.getCellThreadCount());
        assertEquals(-1, admin.getNeCjThreadCount());
        assertEquals(10, admin.getNeCjMaxBatchCount());
        assertEquals(10_000, admin.getNeCjMaxPrefetchedTuples());
        assertEquals(1_000, admin.getNeCjMaxPrefetchedQueueSize());
        assertTrue(admin.isNeCjParallelActivated());

        // users has default='true', so it is the default and the same object as the named lookup;
        // unknown names give null.
        OlapEngineMdxEvalProfile users = config.getDefaultMdxEvalProfile();
        assertSame(users, config.getMdxEvalProfile("users"));
        assertNull(config.getMdxEvalProfile("unknown"));
        assertEquals(50, users.getTidyRowCount());
        assertEquals(0, users.getCellThreadCount());         // only -1 becomes the processor count
        // extraThreadCount -1 becomes the processor count too.
        assertEquals(CdSystemUtils.availableProcessors(), users.getExtraThreadCount());
        assertEquals(0, users.getNeCjThreadCount());
        assertEquals(1, users.getNeCjMaxBatchCount());        // below 1 raised to 1
        assertEquals(10, users.getNeCjBatchSize());           // -1 is the default
        assertEquals(25, users.getNeCjMaxPrefetchedTuples());
        assertFalse(users.isNeCjParallelActivated());

        // without a default profile, the first one
        assertEquals("a", read("<profile name='a' forkMode='NONE'/><profile name='b' forkMode='NONE'/>").getDefaultMdxEvalProfile().getName());
    }

    @Test
    void refusesMissingElements() throws Exception {
        // An empty configuration has no profile, and a name of only a space counts as missing.
        assertMissing("mdxEvalConfiguration.profile", read("")::validate);
        assertMissing("mdxEvalConfiguration.profile.name", readOne("<profile name=' ' forkMode='NONE'/>")::validate);
        // an unknown fork mode reads as none
        assertMissing("mdxEvalConfiguration.profile.forkMode", readOne("<profile name='p' forkMode='SOMETIMES'/>")::validate);
    }

    private static void assertMissing(String element, org.junit.jupiter.api.function.Executable validate) {
        // The message must name the element path in brackets, as in
        // [mdxEvalConfiguration.profile.name].
        OlapConfigurationException ex = assertThrows(OlapConfigurationException.class, validate);
        assertEquals(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, ex.getError().getCode());
        assertTrue(ex.getMessage().contains("[" + element + "]"), ex.getMessage());
    }

    @Test
    void refusesInconsistentTidyCounts() throws Exception {
        // Each case pairs tidy settings with the end of the expected message; the NE cases set
        // tidyCellCount 20 so that only the tidyCellCountNE check fails.
        String[][] cases = {
                {"<tidyCellCount>10</tidyCellCount><tidyRowCount>11</tidyRowCount><tidyColumnCount>1</tidyColumnCount>", "tidyCellCount (10) cannot be lower than tidyRowCount (11)"},
                {"<tidyCellCount>10</tidyCellCount><tidyRowCount>1</tidyRowCount><tidyColumnCount>11</tidyColumnCount>", "tidyCellCount (10) cannot be lower than tidyColumnCount (11)"},
                {"<tidyCellCountNE>10</tidyCellCountNE><tidyCellCount>20</tidyCellCount><tidyRowCount>11</tidyRowCount><tidyColumnCount>1</tidyColumnCount>", "tidyCellCountNE (10) cannot be lower than tidyRowCount (11)"},
                {"<tidyCellCountNE>10</tidyCellCountNE><tidyCellCount>20</tidyCellCount><tidyRowCount>1</tidyRowCount><tidyColumnCount>11</tidyColumnCount>", "tidyCellCountNE (10) cannot be lower than tidyColumnCount (11)"},
        };
        for (String[] c : cases) {
            OlapEngineMdxEvalProfile profile = readOne("<profile name='p' forkMode='NONE'>" + c[0] + "</profile>");
            // Only the message end is compared, so any prefix the validator adds is allowed.
            RuntimeException ex = assertThrows(RuntimeException.class, profile::validate);
            assertTrue(ex.getMessage().endsWith(c[1]), ex.getMessage());
        }
    }
}
