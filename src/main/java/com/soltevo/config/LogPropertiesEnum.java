package com.soltevo.config;

/***
 * List of properties in configuration file and their default values
 */
public enum LogPropertiesEnum {

    /**
     * The first argument is the key in the file, which may differ from the constant name:
     * RESOURCE_CONNECTION_URL is stored as CONNECTION_URLS. The second is the default written to a
     * new file.
     */
    MONGODB_RESOURCE_TYPE("MONGODB_RESOURCE_TYPE","replica_set"), RESOURCE_CONNECTION_URL("CONNECTION_URLS", "127.0.0.1:27017"), LOG_LOCATION(
            "LOG_ROOT_DIR", "/ALM_ROOT/"), MAX_LOG_SIZE_IN_MB(
                    "MAX_LOG_SIZE_MB", "200"),
    /**
     * These defaults are empty, so the numeric getters cannot fall back for them.
     */
    READ_PREF("READ_PREFERENCE", "nearest"), READ_CONCERN("READ_CONCERN", "local"), CONF_RS_URLS("CONF_RS_URLS", ""), USERNAME(
            "USERNAME", ""), PASSWORD("PASSWORD",""),
    BUFFERED_RECORDS("BUFFERED_RECORDS","1000");

    // Name of the property in the properties file
    private String name;
    // Default value of the property
    private String value;

    LogPropertiesEnum(String _name, String _value) {
        this.name = _name;
        this.value = _value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
