/*
 * One server setup check, which appends a message for each problem it finds.
 */
package de.ralvoria.bedwars;

import java.util.List;

public interface ServerSetupCheck {

    void addIssues(final List<String> issues);
}
