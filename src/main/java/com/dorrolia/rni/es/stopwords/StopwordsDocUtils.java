/*
 * Turns stopword requests into StopwordsDoc values, and turns those values back into JSON
 * responses and Elasticsearch queries. A POST body is walked token by token in parsePostRequest,
 * which hands the array to parseStopwords; createStopwordsDocs then validates the collected fields
 * and gives every stopword the same key. Delete and lookup requests build the same kind of key
 * from a profile name split on underscores. The key is stopwordType_lang, plus _ENTITYTYPE when an
 * entity type is given; the search queries match on it, and mapToStopwordsDoc rebuilds a doc from
 * a stored hit.
 */
package com.dorrolia.rni.es.stopwords;

import com.dorrolia.shaded.com.google.common.base.Strings;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;

import static org.elasticsearch.common.xcontent.XContentFactory.jsonBuilder;
import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;

/**
 * Helpers for parsing stopword requests and building the Elasticsearch responses and queries for stopwords.
 */
public final class StopwordsDocUtils {
  /**
   * Field names used by parsing, response building, queries and hit mapping alike, so the names
   * written and the names searched stay the same.
   */
  private static final String LANG = "lang";
  private static final String ENTITY_TYPE = "entity_type";
  private static final String STOPWORD = "stopword";
  private static final String STOPWORDS = "stopwords";
  private static final String STOPWORD_TYPE = "stopword_type";
  private static final String KEY = "key";

  private StopwordsDocUtils() {
  }

  /**
   * Accepts one JSON object with scalar fields lang, stopword_type and entity_type and an array
   * field stopwords; any other field name throws. A top-level JSON null returns null, not an empty
   * list. If a field repeats, the later value overwrites the earlier one.
   */
  public static List<StopwordsDoc> parsePostRequest(XContentParser parser) throws IOException {
    List<String> stopwords = new ArrayList<>();
    String lang = null;
    String stopwordType = null;
    // ALL means the stopwords are not limited to one entity type, and it keeps the type suffix off
    // the key.
    String entityType = "ALL";

    String currentField;
    // A parser that has not been advanced yet reports no current token, so it is moved onto the
    // first token here.
    XContentParser.Token token = parser.currentToken();
    if (token == null) {
      token = parser.nextToken();
    }
    if (token == XContentParser.Token.START_OBJECT) {
      token = parser.nextToken();
      // An empty object {} gives END_OBJECT here, not a field name, and is rejected.
      if (token == XContentParser.Token.FIELD_NAME) {
        currentField = parser.currentName();
      } else {
        throw new IOException("Failed to parse stop stopword query due to unexpected: " + token.toString());
      }
      // Stops at this object's END_OBJECT or at end of input; a nested object value matches none
      // of the branches below and throws.
      while (token != null && token != XContentParser.Token.END_OBJECT) {
        if (token == XContentParser.Token.FIELD_NAME) {
          currentField = parser.currentName();
        } else if (token.isValue()) {
          switch (currentField) {
            case LANG:
              lang = parser.text().trim();
              break;
            case STOPWORD_TYPE:
              stopwordType = parser.text().trim();
              break;
            case ENTITY_TYPE:
              entityType = parser.text().trim();
              break;
            default:
              throw new IOException("Stop stopword query parsing failed at field: " + currentField);
          }
        } else if (token == XContentParser.Token.START_ARRAY) {
          switch (currentField) {
            case STOPWORDS:
              // parseStopwords reads up to and including END_ARRAY, so the nextToken below moves
              // on to the following field.
              stopwords = parseStopwords(parser);
              break;
            default:
              throw new IOException("Stop stopword query parsing failed at field: " + currentField);
          }
        } else if (token != XContentParser.Token.VALUE_NULL) {
          throw new IOException("Illegal content included in stop stopword query at field: " + currentField);
        }
        token = parser.nextToken();
      }
      // Checks wait until the whole object is read, so the fields may come in any order.
      return createStopwordsDocs(lang, entityType, stopwords, stopwordType);
    } else if (token == XContentParser.Token.VALUE_NULL) {
      return null;
    } else {
      throw new IOException("Failed to parse stop stopword query due to unexpected: " + token.toString());
    }
  }

  /**
   * Builds a JSON object for a {@link StopwordsDoc}.
   */
  public static XContentBuilder buildStopwordsResponse(StopwordsDoc doc) throws IOException {
    // Writes four fields: lang, entity_type, stopword and key.
    XContentBuilder builder = jsonBuilder();
    builder.startObject()
            .field(LANG, doc.getLanguage())
            .field(ENTITY_TYPE, doc.getEntityType())
            .field(STOPWORD, doc.getStopword())
            .field(KEY, doc.getKey())
            .endObject();
    return builder;
  }

  /**
   * Builds a JSON array of {@link StopwordsDoc}.
   */
  public static XContentBuilder buildStopwordsResponse(List<StopwordsDoc> docs) throws IOException {
    // An empty list gives the empty JSON array [].
    XContentBuilder builder = jsonBuilder();
    builder.startArray();
    for (StopwordsDoc doc:docs) {
      builder.startObject()
              .field(LANG, doc.getLanguage())
              .field(ENTITY_TYPE, doc.getEntityType())
              .field(STOPWORD, doc.getStopword())
              .field(KEY, doc.getKey())
              .endObject();
    }
    builder.endArray();
    return builder;
  }

  /**
   * Both term clauses must match, which selects one stopword within one profile key.
   */
  public static QueryBuilder buildQueryToSearchStopword(StopwordsDoc doc) {
    return boolQuery()
            .must(termQuery(KEY, doc.getKey()))
            .must(termQuery(STOPWORD, doc.getStopword()));
  }

  /**
   * Matches every stopword stored under the given profile key.
   */
  public static QueryBuilder buildQueryToSearchStopwords(String key) {
    return boolQuery()
            .must(termQuery(KEY, key));
  }

  /**
   * Parses JSON for an array of stopwords
   */
  private static List<String> parseStopwords(XContentParser parser) throws IOException {
    // Expects the parser on START_ARRAY; each element must be a JSON string or the whole request
    // fails. An empty array returns an empty list, which createStopwordsDocs rejects.
    List<String> stopwords = new ArrayList<>();
    XContentParser.Token token = parser.nextToken();
    while (token != XContentParser.Token.END_ARRAY) {
      stopwords.add(parseStopword(parser));
      token = parser.nextToken();
    }
    return stopwords;
  }

  private static String parseStopword(XContentParser parser) throws IOException {
    String stopword;
    XContentParser.Token token = parser.currentToken();
    if (token == XContentParser.Token.VALUE_STRING) {
      // Unlike the scalar fields, stopwords are kept without trimming.
      stopword = parser.text();
    } else {
      throw new IOException("Failed to parse stop stopword due to unexpected: " + token.toString());
    }
    return stopword;
  }

  /**
   * Example: "prefixes_en_person" splits into three parts. "person" is upper-cased to PERSON and
   * passed through NEConstants.parse and toString, "en" is replaced by its three-letter ISO 639
   * form, and the key becomes prefixes_<lang3>_<normalized type>.
   */
  public static StopwordsDoc parseDeleteRequest(String profileName, String stopword)
          throws IOException {
    if (Strings.isNullOrEmpty(profileName) || Strings.isNullOrEmpty(stopword)) {
      throw new IOException("Missing profile name or stopword to remove in stop stopwords delete request");
    } else {
      // We require names of the form: <prefixes|regexes>_xxx_ZZZZZZ, where xxx is a
      // three-letter ISO 639 language code and ZZZZZZ is an optional entity type string
      String[] profile = profileName.trim().split("_");
      String entityType = "ALL";
      int neType = -1;
      if (profile.length < 2 || profile.length > 3) {
        throw new IOException("Ivalid profile name: expected <prefixes|regexes>_xxx_ZZZZZZ, "
                + "where xxx is a 3-letter ISO 639 language code and ZZZZZZ is an optional entity type string");
      } else {
        String stopwordType = profile[0].trim();
        String lang = profile[1].trim();
        if (profile.length == 3) {
          entityType = profile[2].trim();
          // A fixed locale keeps upper-casing independent of the JVM default locale, which could
          // otherwise map letters such as i differently.
          entityType = entityType.toUpperCase(Locale.ENGLISH);
          try {
            neType = NEConstants.parse(entityType);
          } catch (InvalidNamedEntityTypeNameException e) {
            // An unknown entity type surfaces as an unchecked exception, not as the IOException
            // used for the other input errors.
            throw new RuntimeException(e);
          }
          entityType = NEConstants.toString(neType);
        }
        // The language is checked only after the entity type, so a name with both parts invalid
        // reports the entity type.
        if (!LanguageCode.ISO639IsValid(lang)) {
          throw new IOException("Invalid ISO639 language code: " + lang);
        } else {
          lang = LanguageCode.lookupByISO639(lang).ISO639_3();

          String key = stopwordType + "_" + lang;
          if (!entityType.equals("ALL")) {
            key = key + "_" + entityType;
          }

          return new StopwordsDoc(lang, entityType, stopword, stopwordType, key);
        }
      }
    }
  }

  private static List<StopwordsDoc> createStopwordsDocs (String lang, String entityType, List<String>
          stopwords, String stopwordType) throws IOException {
    // Rejects a body with no lang, no stopword_type, or no stopwords; an empty array also counts
    // as missing.
    if (Strings.isNullOrEmpty(lang) || Strings.isNullOrEmpty(stopwordType) || stopwords.size() <= 0) {
      throw new IOException("Missing fields in stop stopword query");
    } else {
      List<StopwordsDoc> stopwordsDocs = new ArrayList<>();
      if (!LanguageCode.ISO639IsValid(lang)) {
        throw new IOException("Invalid ISO639 language code: " + lang);
      } else {
        lang = LanguageCode.lookupByISO639(lang).ISO639_3();
        int neType;
        // On this path "all" in any case, once upper-cased, equals ALL and skips NEConstants
        // entirely.
        entityType = entityType.toUpperCase(Locale.ENGLISH);
        if (!entityType.equals("ALL")) {
          try {
            neType = NEConstants.parse(entityType);
          } catch (InvalidNamedEntityTypeNameException e) {
            throw new RuntimeException(e);
          }
          entityType = NEConstants.toString(neType);
        }

        // All documents from one request share this key, and repeated words in the array produce
        // repeated documents.
        String key = stopwordType + "_" + lang;
        if (!entityType.equals("ALL")) {
          key = key + "_" + entityType;
        }
        for (String stopword:stopwords) {
          stopwordsDocs.add(new StopwordsDoc(lang, entityType, stopword, stopwordType, key));
        }
        return stopwordsDocs;
      }
    }
  }

  /**
   * Parses the profile name exactly as parseDeleteRequest does but returns only the key, the input
   * buildQueryToSearchStopwords expects.
   */
  public static String parseRequestKey(String profileName) throws IOException {
    if (Strings.isNullOrEmpty(profileName)) {
      throw new IOException("Missing profile name in stop stopwords request");
    } else {
      // We require names of the form: <prefixes|regexes>_xxx_ZZZZZZ, where xxx is a
      // three-letter ISO 639 language code and ZZZZZZ is an optional entity type string
      String[] arr = profileName.trim().split("_");
      String entityType = "ALL";
      int neType = -1;
      if (arr.length < 2 || arr.length > 3) {
        throw new IOException("Ivalid profile name: expected <prefixes|regexes>_xxx_ZZZZZZ, "
                + "where xxx is a 3-letter ISO 639 language code and ZZZZZZ is an optional entity type string");
      } else {
        String stopwordType = arr[0].trim();
        String lang = arr[1].trim();
        if (arr.length == 3) {
          entityType = arr[2].trim();
          entityType = entityType.toUpperCase(Locale.ENGLISH);
          try {
            neType = NEConstants.parse(entityType);
          } catch (InvalidNamedEntityTypeNameException e) {
            throw new RuntimeException(e);
          }
          entityType = NEConstants.toString(neType);
        }
        if (!LanguageCode.ISO639IsValid(lang)) {
          throw new IOException("Invalid ISO639 language code: " + lang);
        } else {
          lang = LanguageCode.lookupByISO639(lang).ISO639_3();
          String key = stopwordType + "_" + lang;
          if (!entityType.equals("ALL")) {
            key = key + "_" + entityType;
          }
          return key;
        }
      }
    }
  }

  /**
   * A null hit returns an empty doc with no fields set. Any source field outside the five known
   * names throws, and stopword_type is stored through setPatternType.
   */
  public static StopwordsDoc mapToStopwordsDoc(SearchHit searchHit) {
    StopwordsDoc stopwordsDoc = new StopwordsDoc();
    if (searchHit != null) {
      Map<String, Object> searchHitMap = searchHit.getSourceAsMap();
      for (Map.Entry<String, Object> entry : searchHitMap.entrySet()) {
        switch (entry.getKey()) {
          case LANG:
            stopwordsDoc.setLanguage(entry.getValue().toString());
            break;
          case ENTITY_TYPE:
            stopwordsDoc.setEntityType(entry.getValue().toString());
            break;
          case STOPWORD_TYPE:
            stopwordsDoc.setPatternType(entry.getValue().toString());
            break;
          case STOPWORD:
            stopwordsDoc.setStopword(entry.getValue().toString());
            break;
          case KEY:
            stopwordsDoc.setKey(entry.getValue().toString());
            break;
          default:
            throw new UnsupportedOperationException("Unsupported key type");
        }
      }
    }
    return stopwordsDoc;
  }
}
