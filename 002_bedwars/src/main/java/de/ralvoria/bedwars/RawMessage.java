/*
 * Holds a message as a type tag plus value fields; Lombok @Data supplies accessors, equals,
 * hashCode and toString.
 */
package de.ralvoria.bedwars;

import lombok.Data;

@Data
class RawMessage {

    private RawMessageType type;
    private Message val_config;
    private String val_string;
    private String val_defString;

    public enum RawMessageType {
        STRING,
        CONFIG,
        CUSTOM_CONFIG
    }
}
