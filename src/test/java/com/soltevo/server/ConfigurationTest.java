package com.soltevo.server;

import static com.soltevo.server.ArchiveTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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
        assertEquals(1000, config.getValueAsInt(LogPropertiesEnum.BUFFERED_RECORDS));
        assertEquals(200L, config.getValueAsLong(LogPropertiesEnum.MAX_LOG_SIZE_IN_MB));
    }

    @Test
    public void unsupportedSettingsEndInAssertionError() throws Exception {
        try {
            new Oplog(null, "snapshot");
            fail("READ_CONCERN snapshot accepted by Oplog");
        } catch (AssertionError expected) {
        }
        try {
            new CollectionReaderImpl(null, "config", "shards", "snapshot");
            fail("READ_CONCERN snapshot accepted by CollectionReaderImpl");
        } catch (AssertionError expected) {
        }
        writeProperties("MONGODB_RESOURCE_TYPE=standalone");
        try {
            ArchiveLogManager.main(new String[0]);
            fail("MONGODB_RESOURCE_TYPE standalone accepted");
        } catch (AssertionError expected) {
        }
    }
}
