/*
 * Checks how the configuration and the classes reading it react to a missing file, unparsable
 * numbers, unsupported settings and a password, most tests first rewriting ArchiveLog.properties
 * in the working directory.
 */
package com.soltevo.server;

import static com.soltevo.server.ArchiveTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soltevo.config.ArchiveLogConfig;
import com.soltevo.config.LogPropertiesEnum;
import com.soltevo.reader.CollectionReaderImpl;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void firstStartWritesTheDefaults() throws Exception {
        File file = new File("ArchiveLog.properties");
        // With the file gone, the constructor is expected to write every default.
        file.delete();

        new ArchiveLogConfig();

        Properties written = properties(file);
        for (LogPropertiesEnum property : LogPropertiesEnum.values()) {
            assertEquals(property.getValue(), written.getProperty(property.getName()));
        }
    }

    @Test
    public void numbersFallBackToTheirDefaults() throws Exception {
        writeProperties("BUFFERED_RECORDS=many", "MAX_LOG_SIZE_MB=big");
        ArchiveLogConfig config = new ArchiveLogConfig();
        // "many" and "big" don't parse, so the defaults 1000 and 200 are expected.
        assertEquals(1000, config.getValueAsInt(LogPropertiesEnum.BUFFERED_RECORDS));
        assertEquals(200L, config.getValueAsLong(LogPropertiesEnum.MAX_LOG_SIZE_IN_MB));
    }

    @Test
    public void unsupportedSettingsEndInAssertionError() throws Exception {
        // Both constructors are expected to refuse "snapshot" with an AssertionError.
        assertThrows(AssertionError.class, () -> new Oplog(null, "snapshot"));
        assertThrows(AssertionError.class, () -> new CollectionReaderImpl(null, "config", "shards", "snapshot"));
        // This also leaves ArchiveLog.properties as a regular file, which the last check needs: no
        // directory can be created beneath it.
        writeProperties("MONGODB_RESOURCE_TYPE=standalone");
        assertThrows(AssertionError.class, () -> ArchiveLogManager.main(new String[0]));
        // a LOG_ROOT_DIR that can't be made, under a file
        assertThrows(AssertionError.class,
                () -> new RSArchiveLog("ArchiveLog.properties/archive", null, 1L, 1).init("nearest", "local"));
    }

    @Test
    public void printedSettingsHideThePassword() throws Exception {
        writeProperties("PASSWORD=secret");
        String printed = printed(() -> new ArchiveLogConfig().logConfiguration());
        // READ_CONCERN=local is a default, so its presence shows the settings were printed, while
        // the password value must not appear.
        assertTrue(printed, printed.contains("READ_CONCERN=local") && !printed.contains("secret"));
    }
}
