/*
 * Holds one stopword entry: its language, entity type, stopword text, stopword type and the
 * profile key it was loaded under. ElasticsearchStopwordsUtils.loadKey builds one per data line
 * through the package-private constructor, using entity type "ALL" for two-part keys. The public
 * no-argument constructor and setters let the fields be filled one at a time.
 */
package com.dorrolia.rni.es.stopwords;

import com.dorrolia.rni.es.endpoints.Document;

public class StopwordsDoc implements Document {
    private String lang;
    private String entityType;
    private String stopword;
    private String stopwordType;
    private String key;

    /**
     * @param lang Language.
     * @param entityType Name entity type.
     * @param stopword The stopword itself.
     * @param stopwordType "stop"
     * @param key Profile key.
     */
    StopwordsDoc(String lang, String entityType, String stopword, String stopwordType, String key) {
        this.lang = lang;
        this.entityType = entityType;
        this.stopword = stopword;
        this.stopwordType = stopwordType;
        this.key = key;
    }

    public StopwordsDoc() { }

    public String getLanguage() {
        return lang;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getStopword() {
        return stopword;
    }

    /**
     * The pattern-type getter and setter read and write the stopwordType field.
     */
    public String getPatternType() {
        return stopwordType;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setLanguage(String lang) {
        this.lang = lang;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setStopword(String stopword) {
        this.stopword = stopword;
    }

    public void setPatternType(String stopwordType) {
        this.stopwordType = stopwordType;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
