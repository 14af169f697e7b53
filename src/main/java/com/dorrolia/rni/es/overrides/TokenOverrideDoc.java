/*
 * Mutable holder for one token override: language pair, entity type, the two tokens, source key
 * and raw line. The package-private constructor fills every field at once, and the public
 * no-argument constructor with setters fills them one at a time.
 */
package com.dorrolia.rni.es.overrides;

import com.dorrolia.rni.es.endpoints.Document;

public class TokenOverrideDoc implements Document {

    /**
     * Built by loadKey as lang1 + "_" + lang2.
     */
    private String langs;
    /**
     * loadKey sets "ALL" when the key has no third underscore part.
     */
    private String entityType;
    /**
     * First normalized token; for equal languages loadKey stores the lexically smaller one here.
     */
    private String token1;
    private String token2;
    private String key;
    /**
     * Unnormalized source line from the data file.
     */
    private String line;

    TokenOverrideDoc(String langs, String entityType, String token1, String token2, String key, String line) {
        this.langs = langs;
        this.entityType = entityType;
        this.token1 = token1;
        this.token2 = token2;
        this.key = key;
        this.line = line;
    }

    public TokenOverrideDoc() {

    }

    public String getLanguages() {
        return this.langs;
    }

    public String getEntityType() {
        return this.entityType;
    }

    public String getToken1() {
        return this.token1;
    }

    public String getToken2() {
        return this.token2;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public String getLine() {
        return this.line;
    }

    public void setLanguages(String langs) {
        this.langs = langs;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }


    public void setToken1(String token1) {
        this.token1 = token1;
    }

    public void setToken2(String token2) {
        this.token2 = token2;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLine(String line) {
        this.line = line;
    }
}
