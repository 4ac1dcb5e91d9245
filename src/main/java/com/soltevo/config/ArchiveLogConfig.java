package com.soltevo.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

/**
 * KEY=VALUE Properties configuration file reader
 */
public class ArchiveLogConfig {

    // configuration of the property file
    private PropertiesConfiguration config = null;
    // name of property file with path
    /** enter your property file name and path here */
    private String propertiesFile = "ArchiveLog.properties";

    // cached key/value pairs of the property file
    private Map<String, String> propertiesMap = new HashMap<String, String>();

    /***
     * Constructor
     */
    public ArchiveLogConfig() {

        // The file is created first so that load() finds it on the first run. A new empty file
        // leaves the config without keys, and that is what triggers the defaults below.
        createFileIfNotExist(propertiesFile);
        PropertiesConfiguration propertiesConfig = null;
        try {

            // obtaining configurations from properties file
            propertiesConfig = new PropertiesConfiguration();

            propertiesConfig.setFileName(propertiesFile);
            propertiesConfig.load();

            // If configuration changed during runtime, reload the properties
            propertiesConfig.setReloadingStrategy(
                    new FileChangedReloadingStrategy());

            // automatically save all the changed properties on every write
            propertiesConfig.setAutoSave(true);

            // update config
            config = propertiesConfig;
            // Defaults are written only when the file has no keys at all. A file with some keys
            // keeps the missing ones absent, so getters such as getLong fail on them instead of
            // using a default.
            if (config.isEmpty()) {
                // Auto-save is already on at this point, so each setValue writes the default
                // straight to the file.
                updateProperties();
            }
        } catch (Exception ex) {
            // If anything before the assignment above throws, config stays null and every getter
            // below throws NullPointerException.
            ex.printStackTrace();
        }
    }

    /***
     * initializes properties from config file
     */
    private void fillPropertiesMap() {
        Iterator<String> iterator = config.getKeys();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            propertiesMap.put(key, config.getString(key));
        }
    }

    public String getResourceType() {
        return config.getString("MONGODB_RESOURCE_TYPE");
    }

    public String[] getConnectionsURLs() {
        // getStringArray splits the value on the list delimiter (a comma by default), so
        // "h1:27017,h2:27017" gives two entries.
        return config.getStringArray("CONNECTION_URLS");
    }

    public String[] getConfURLs() {
        return config.getStringArray("CONF_RS_URLS");
    }

    public String getLogRoot() {
        return config.getString("LOG_ROOT_DIR");
    }

    public long getMaxLogSize() {
        // Unlike getValueAsLong, this has no fallback: a missing or non-numeric value throws.
        return config.getLong("MAX_LOG_SIZE_MB");
    }

    public String getReadPref() {
        return config.getString("READ_PREFERENCE");
    }

    public String getReadConcern() {
        return config.getString("READ_CONCERN");
    }

    public long getBufferedRecords() {
        return config.getLong("BUFFERED_RECORDS");
    }

    /***
     * Create file if it doesn't exist, otherwise make it readable and writable
     * 
     * @param filePath
     */
    private void createFileIfNotExist(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // An existing file is made writable because auto-save writes to it on every change.
            // The boolean results are ignored.
            file.setWritable(true);
            file.setReadable(true);
        }
    }

    /***
     * sets every property in properties file to its default value
     */
    private void updateProperties() {

        for (LogPropertiesEnum property : LogPropertiesEnum.values()) {
            setValue(property.getName(), property.getValue());
        }
    }

    /***
     * Get keys list
     * 
     * @return
     */
    public List<String> getKeyList() {
        List<String> keyList = new ArrayList<String>();
        Iterator<String> iterator = config.getKeys();
        while (iterator.hasNext()) {
            keyList.add(iterator.next());
        }
        return keyList;
    }

    /***
     * get property value
     * 
     * @return
     */
    public String getValue(LogPropertiesEnum property) {

        // The enum default is used only when the key is absent. A key that is present but empty
        // returns "".
        return config.getString(property.getName(), property.getValue());
    }

    /**
     * Get the value of the input param
     * 
     * @param param
     * @return
     */
    public String getValue(String param) {
        return config.getString(param);
    }

    /***
     * Set value in property file
     * 
     * @param key
     * @param value
     */
    public void setValue(String key, Object value) {
        config.setProperty(key, value);
    }

    /**
     * Converts config value to int, if error occurs obtains default value
     * 
     * @return
     */
    public int getValueAsInt(LogPropertiesEnum property) {
        int valueAsInt;
        String value = getValue(property);

        try {
            // A null value also ends in NumberFormatException, so it falls back too. For example,
            // "abc" for MAX_LOG_SIZE_IN_MB gives 200. The fallback itself throws for properties
            // whose default is "".
            valueAsInt = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            valueAsInt = Integer.valueOf(property.getValue());
        }

        return valueAsInt;
    }
    
    /****
     * Converts config value to long, if error occurs obtains default value
     * @param property
     * @return
     */
    public long getValueAsLong(LogPropertiesEnum property) {
        long valueAsLong;
        String value = getValue(property);
        try {
            valueAsLong = Long.valueOf(value);
        } catch (NumberFormatException e) {
            valueAsLong = Long.valueOf(property.getValue());
        }

        return valueAsLong;
    }
    
    /****
     * Converts config value to boolean
     * @param property
     * @return
     */
    public boolean getValueAsBoolean(LogPropertiesEnum property) {
        boolean valueAsBoolean;
        String value = getValue(property);

        // Anything other than a case-insensitive "true", including null, gives false.
        valueAsBoolean = Boolean.parseBoolean(value);

        return valueAsBoolean;
    }

    /**
     * Prints only the enum's keys, using the default where a key is missing. Extra keys in the
     * file are not printed.
     */
    public void logConfiguration() {
        for (LogPropertiesEnum property : LogPropertiesEnum.values()) {
            // the password is not shown
            System.out.println(property.getName() + "="
                    + (property == LogPropertiesEnum.PASSWORD ? "*****" : getValue(property)));
        }
    }
}
