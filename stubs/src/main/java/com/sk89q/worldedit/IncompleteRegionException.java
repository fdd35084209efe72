// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit;

/** Thrown when a region is asked for while its selection lacks a corner. */
public class IncompleteRegionException extends Exception {

    public IncompleteRegionException() {
        super("Make a region selection first.");
    }
}
