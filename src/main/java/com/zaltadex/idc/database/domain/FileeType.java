/*
 * Enumerates file kinds, each carrying a one-letter id that getEnumById maps back to its constant.
 */
package com.zaltadex.idc.database.domain;

/**
 * Available types of files.
 */
public enum FileeType {
    Primary("P"),
    Secondary("S"),
    Tertiary("T"),
    Not_File("N");

    private final String id;

    FileeType( final String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Matches case-insensitively, so "p" and "P" both give Primary; any other id, including null,
     * falls through to an IllegalArgumentException.
     */
    public static FileeType getEnumById( final String id) {
        if( Primary.id.equalsIgnoreCase( id)) {
            return Primary;
        }
        if( Secondary.id.equalsIgnoreCase( id)) {
            return Secondary;
        }
        if( Tertiary.id.equalsIgnoreCase( id)) {
            return Tertiary;
        }
        if( Not_File.id.equalsIgnoreCase( id)) {
            return Not_File;
        }

        throw new IllegalArgumentException( "The id '" + id + "' for the filee type is unknown.");
    }

}
