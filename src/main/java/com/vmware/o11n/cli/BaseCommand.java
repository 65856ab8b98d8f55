/*
 * Declares a command contract: a name plus an argument-less execute action.
 */
package com.vmware.o11n.cli;

public interface BaseCommand {
    String getName();
    void execute();
}
