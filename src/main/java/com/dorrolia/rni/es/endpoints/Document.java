package com.dorrolia.rni.es.endpoints;

/**
 * A document identified by a key
 */
public interface Document {
    /**
     * The key is looked up in the master record's "keys" list before any read or write of the
     * document.
     */
    String getKey();
}
