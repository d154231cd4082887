/*
 * With no fields, every instance equals every other, and all share the class's hash code to match.
 */
package com.jaltatia.clientservices.media;

/**
 * DSCP precedence configuration of media packets.
 */
public class DSCPPrecedenceConfiguration {

    @Override
    public boolean equals(Object other) {
        return other instanceof DSCPPrecedenceConfiguration;
    }

    @Override
    public int hashCode() {
        return DSCPPrecedenceConfiguration.class.hashCode();
    }
}
