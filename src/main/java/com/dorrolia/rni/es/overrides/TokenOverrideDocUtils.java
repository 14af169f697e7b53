/*
 * Converts token-override REST requests into TokenOverrideDoc values, builds Elasticsearch term
 * queries over the stored fields, writes docs out as JSON, and maps search hits back into docs.
 * JSON bodies (POST with a token_pairs array, PUT with one pair) are walked token by token with
 * XContentParser and end in createTokenOverrideDocs. Requests without a body pass a profile name
 * such as tokens_xxx_yyy_TYPE, plus loose tokens, to parseRequestWithoutBody. Both paths
 * canonicalize languages to ISO 639-3, normalize tokens, order the languages and tokens the same
 * way, and build a key "lang1_lang2[_TYPE]" and a tab-separated line.
 */
package com.dorrolia.rni.es.overrides;

import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.shaded.com.google.common.base.Strings;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

/**
 * Utility class supporting the CRUD for Token overrides
 *
 */
public final class TokenOverrideDocUtils {
    
    /**
     * Holds only static helpers, so no instances are created.
     */
    private TokenOverrideDocUtils() {}

    /*
     * Container to store the relevant information about a token override pair. 
     */
    private static final class TokenOverridePair {
        /**
         * Each pair is built only after the parsers have checked that both tokens are non-empty
         * and that score lies in 0.0..1.0.
         */
        String token1;
        String token2;
        double score;
        boolean force;
        
        TokenOverridePair(String token1, String token2, double score, boolean force) {
            this.token1 = token1;
            this.token2 = token2;
            this.score = score;
            this.force = force;
        }
    }

    /*
     * Fields in any override document
     */
    private static final String LANG1 = "lang1";
    /**
     * These constants serve as request JSON keys (lang1, lang2, token1, token2, score, force,
     * entity_type) and as field names in queries, responses and hit sources (langs, entity_type,
     * token1, token2, key, line).
     */
    private static final String LANG2 = "lang2";
    private static final String LANGS = "langs";
    private static final String ENTITY_TYPE = "entity_type";
    private static final String TOKEN1 = "token1";
    private static final String TOKEN2 = "token2";
    private static final String SCORE = "score";
    private static final String FORCE = "force";
    private static final String KEY = "key";
    private static final String LINE = "line";
    
    /**
     * Parses POST request into a list of {@link TokenOverrideDoc} object.
     * POST request is a way of adding multiple overrides using a single request.
     * Sample POST request JSON:
     * {
     *   "lang1":"way",
     *   "lang2":"zuo",
     *   "entity_type":"PERSON",
     *   "token_pairs":[
     *     {
     *       "token1":"Reno",
     *       "token2":"Leno",
     *       "score":"0.7",
     *       "force":"false"
     *     },
     *     {
     *       "token1":"Denaee",
     *       "token2":"Leno",
     *       "score":"0.9",
     *       "force":"true"
     *     },
     *     {
     *       "token1":"Reno",
     *       "token2":"Flovani",
     *       "score":"0.8",
     *       "force":"false"
     *     }
     *   ]
     * }
     * @param parser parser of the POST request body
     * @return List of {@link TokenOverrideDoc}
     * @throws IOException if JSON fails to parse
     */
    @SuppressWarnings("fallthrough")
    public static List<TokenOverrideDoc> parsePostRequest(final XContentParser parser)
            throws IOException {
        // The languages start as null so that a body without them fails the check in
        // createTokenOverrideDocs; entityType defaults to ALL, which leaves out the type suffix in
        // the key.
        String lang1 = null;
        String lang2 = null;
        String entityType = "ALL";
        // The list starts empty, so a body with no token_pairs field is rejected later by the size
        // check in createTokenOverrideDocs.
        List<TokenOverridePair> tokenOverridePairs = new ArrayList<TokenOverridePair>();

        // A parser that has not read anything yet reports a null current token, so it is advanced
        // once to reach the opening brace.
        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            if (token == XContentParser.Token.FIELD_NAME) {
                // The field name is seeded here because the loop begins on this FIELD_NAME token
                // and each value that follows is dispatched on the most recent name.
                String currentField = parser.currentName();

                // The loop stops at the object's END_OBJECT, or at null when input runs out;
                // nested objects are never entered, because any non-scalar other than the array
                // fails below.
                while (token != null && token != XContentParser.Token.END_OBJECT) {
                    if (token == XContentParser.Token.FIELD_NAME) {
                        currentField = parser.currentName();
                    } else if (token.isValue()) {
                        switch (currentField) {
                        case LANG1:
                            lang1 = parser.text().trim();
                            break;
                        case LANG2:
                            lang2 = parser.text().trim();
                            break;
                        case ENTITY_TYPE:
                            entityType = parser.text().trim();
                            break;
                        default:
                            throw new IOException(
                                    "Override(s) query parsing failed at field: " + currentField);
                        }

                    // Array is only expected for the token_pairs field, all other fields are expected
                    // to be single-valued
                    } else if (token == XContentParser.Token.START_ARRAY) {
                        // parseTokenOverridePairs reads up to and including END_ARRAY, so the
                        // nextToken call at the bottom of the loop moves on to the next field
                        // name.
                        switch (currentField) {
                        case "token_pairs":
                            tokenOverridePairs = parseTokenOverridePairs(parser);
                            break;
                        default:
                            throw new IOException(
                                    "Override(s) query parsing failed at field: " + currentField);
                        }
                    } else if (token != XContentParser.Token.VALUE_NULL) {
                        throw new IOException("Illegal content included in override(s) "
                                + "query at field: " + currentField);
                    }
                    token = parser.nextToken();
                }
            } else {
                // An object with no first field name, such as an empty {}, ends up here and is
                // reported with the unexpected token.
                throw new IOException("Failed to parse override(s) query due to unexpected: "
                        + token.toString());
            }
        } else if (token == XContentParser.Token.VALUE_NULL) {
            // A body that is just JSON null yields null instead of a list, so callers must handle
            // a null result.
            return null;
        } else {
            throw new IOException(
                    "Failed to parse override(s) query due to unexpected: " + token.toString());
        }

        return createTokenOverrideDocs(lang1, lang2, entityType, tokenOverridePairs);
    }
    
    /**
     * Each element of token_pairs becomes one pair; an empty array gives an empty list, which
     * createTokenOverrideDocs rejects.
     */
    private static List<TokenOverridePair> parseTokenOverridePairs(final XContentParser parser)
            throws IOException {
        List<TokenOverridePair> rv = new ArrayList<TokenOverridePair>();
        
        // Moves from START_ARRAY onto the first element; each parseTokenOverridePair call returns
        // with the element's END_OBJECT current, and the next advance lands on the following
        // element or on END_ARRAY.
        XContentParser.Token token = parser.nextToken();
        while (token != XContentParser.Token.END_ARRAY) {
            rv.add(parseTokenOverridePair(parser));
            token = parser.nextToken();
        }
        
        return rv;
    }

    /**
     * Parses one array element in the same field-by-field way as the top-level object, but only
     * token1, token2, score and force are accepted.
     */
    @SuppressWarnings("fallthrough")
    private static TokenOverridePair parseTokenOverridePair(final XContentParser parser)
                                                                throws IOException {
        String token1 = null;
        String token2 = null;
        // The -1.0 sentinel falls outside the accepted range, so an element without a score fails
        // the check below; force defaults to false.
        double score = -1.0;
        boolean force = false;

        // Uses the current token without advancing, because parseTokenOverridePairs has already
        // moved onto the element's START_OBJECT.
        XContentParser.Token token = parser.currentToken();
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            if (token == XContentParser.Token.FIELD_NAME) {
                String currentField = parser.currentName();

                while (token != null && token != XContentParser.Token.END_OBJECT) {
                    if (token == XContentParser.Token.FIELD_NAME) {
                        currentField = parser.currentName();
                    } else if (token.isValue()){
                        switch (currentField) {
                        case TOKEN1:
                            token1 = parser.text().trim();
                            break;
                        case TOKEN2:
                            token2 = parser.text().trim();
                            break;
                        case SCORE:
                            score = parser.doubleValue();
                            break;
                        case FORCE:
                            force = parser.booleanValue();
                            break;
                        default:
                            throw new IOException(
                                    "Override(s) query parsing failed at field: " + currentField);
                        }
                    }else if (token != XContentParser.Token.VALUE_NULL) {
                        throw new IOException("Illegal content included in override(s) "
                                + "query at field: " + currentField);
                    }
                    token = parser.nextToken();
                }

                // Both tokens must be non-empty after trimming and the score must lie in 0.0..1.0,
                // bounds included; 0.0 and 1.0 pass, while 1.5 or a missing score throw.
                if (Strings.isNullOrEmpty(token1) || Strings.isNullOrEmpty(token2)
                        || score < 0.0 || score > 1.0) {
                    throw new IOException("Missing fields in override(s) query");
                } else {
                    return new TokenOverridePair(token1, token2, score, force);
                }
            } else {
                throw new IOException(
                        "Failed to parse override(s) due to unexpected: " + token.toString());
            }
        } else {
            throw new IOException(
                    "Failed to parse override(s) due to unexpected: " + token.toString());
        }
    }
    
    /**
     * For each token override pair, this method creates a {@link TokenOverrideDoc} that can be added to the index
     * 
     * @param lang1 ISO-639 code of the first language
     * @param lang2 ISO-639 code of the second language
     * @param entityType - entity type
     * @param tokenOverridePairs
     * @return list of {@link TokenOverrideDoc}
     * @throws IOException if token pair fails to normalize
     */
    private static List<TokenOverrideDoc> createTokenOverrideDocs(String lang1, String lang2,
                      String entityType, List<TokenOverridePair> tokenOverridePairs) throws IOException {
        // Validating input params
        if (Strings.isNullOrEmpty(lang1) || Strings.isNullOrEmpty(lang2)
                || tokenOverridePairs.size() <= 0) {
            // Rejects a missing or empty lang1 or lang2, and an empty pair list, before any
            // language lookup is done.
            throw new IOException("Missing fields in override(s) query");
        }

        List<TokenOverrideDoc> rv = new ArrayList<TokenOverrideDoc>();

        // A type of -1 is passed to the normalizer when the entity type is ALL; otherwise it holds
        // the parsed entity type constant.
        int type = -1;
        if (LanguageCode.ISO639IsValid(lang1) && LanguageCode.ISO639IsValid(lang2)) {
            // Codes are replaced by their ISO 639-3 form, so the key and the langs value always
            // use three-letter codes whichever valid form the request used.
            lang1 = LanguageCode.lookupByISO639(lang1).ISO639_3();
            lang2 = LanguageCode.lookupByISO639(lang2).ISO639_3();
            // Uppercasing with the English locale means "all", "All" and "ALL" all skip type
            // parsing.
            entityType = entityType.toUpperCase(Locale.ENGLISH);
            if (!entityType.equals("ALL")) {
                try {
                    // An unknown entity type name comes out as an unchecked RuntimeException
                    // wrapping the parse failure, not as an IOException.
                    type = NEConstants.parse(entityType);
                } catch (InvalidNamedEntityTypeNameException e) {
                    throw new RuntimeException(e);
                }
                // The entity type is rewritten to the canonical name from NEConstants, so the key
                // suffix does not depend on how the request spelled it.
                entityType = NEConstants.toString(type);
            }

            for (TokenOverridePair pair : tokenOverridePairs) {
                // Each token is normalized for its own language with the common script Zyyy and
                // split with empty pieces dropped; if normalization yields several tokens, only
                // the first one is kept below.
                String[] toks1 = NameStringNormalizer.tokenizeNoEmpties(NameStringNormalizer.normalize(
                        pair.token1.trim(), LanguageCode.lookupByISO639(lang1), ISO15924.Zyyy, type));
                String[] toks2 = NameStringNormalizer.tokenizeNoEmpties(NameStringNormalizer.normalize(
                        pair.token2.trim(), LanguageCode.lookupByISO639(lang2), ISO15924.Zyyy, type));
                // A token made only of characters that normalization removes would leave nothing
                // to store, so the whole request fails.
                if (toks1.length == 0 || toks2.length == 0) {
                    throw new IOException("Token field normalizes to empty");
                }

                String token1 = toks1[0];
                String token2 = toks2[0];
                // Languages are reordered per pair, so the request's order is kept for the next pair
                String pairLang1 = lang1;
                String pairLang2 = lang2;
                // If langs identical, tokens sorted lex
                if (pairLang1.equals(pairLang2)) {
                    // With the same language on both sides, the tokens are put in String.compareTo
                    // order, so an input of "b","a" is stored as "a","b".
                    if (token1.compareTo(token2) > 0) {
                        String tmp = token1;
                        token1 = token2;
                        token2 = tmp;
                    }
                // Otherwise, re-order with eng ahead of all other langs except for spa, then sorted lex 
                } else if ((pairLang1.equals("eng") && !pairLang2.equals("spa"))
                        || pairLang1.compareTo(pairLang2) > 0 && !(pairLang2.equals("eng") && !pairLang1.equals("spa"))) {
                    // Traced through the condition: eng/fra becomes fra_eng, fra/eng stays
                    // fra_eng, spa/eng becomes eng_spa, eng/spa stays eng_spa, and zho/ara becomes
                    // ara_zho; the tokens always move with their languages.
                    String tmp = pairLang1;
                    pairLang1 = pairLang2;
                    pairLang2 = tmp;
                    tmp = token1;
                    token1 = token2;
                    token2 = tmp;
                }

                // Building key string
                String key = pairLang1 + "_" + pairLang2;
                // The entity type suffix is added only for a specific type, so an ALL override for
                // fra and eng gets the key fra_eng.
                if (!entityType.equals("ALL")) {
                    key += "_" + entityType;
                }

                // Building line string
                String line = token1 + "\t" + token2;
                // The score and flag are appended only when a score is present, and /force appears
                // only after a score; score 0.7 with force true on tokens a and b gives a, tab, b,
                // tab, "0.7/force".
                if (pair.score != -1.0) {
                    line += "\t" + pair.score;
                    if (pair.force) {
                        line += "/force";
                    }
                }

                // The languages value never carries the entity type, while the key does; the two
                // differ only for a specific type.
                rv.add(new TokenOverrideDoc(pairLang1 + "_" + pairLang2, entityType, token1, token2, key, line));
            }

            return rv;
        } else {
            // The message shows the request's codes as given, because they are only reassigned
            // after both codes pass validation.
            throw new IOException("Invalid ISO639 language codes: " + lang1 + " " + lang2);
        }
    }
    
    /**
     * Parses PUT request into a {@link TokenOverrideDoc} object.
     * PUT requests update a single override pair.
     * Sample PUT request JSON:
     * {
     *   "lang1":"way",
     *   "lang2":"zuo",
     *   "entity_type":"PERSON",
     *   "token1":"Reno",
     *   "token2":"Leno",
     *   "score":"0.7",
     *   "force":"false"
     * }
     * @param parser parser of the PUT request body
     * @return {@link TokenOverrideDoc}
     * @throws IOException if JSON fails to parse
     */
    @SuppressWarnings("fallthrough")
    public static TokenOverrideDoc parseUpdateRequest(final XContentParser parser) throws IOException {
        // Same defaults as in the POST path; the -1.0 score sentinel makes score required in a PUT
        // body.
        String lang1 = null;
        String lang2 = null;
        String entityType = "ALL";
        String token1 = null;
        String token2 = null;
        double score = -1.0;
        boolean force = false;

        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            if (token == XContentParser.Token.FIELD_NAME) {
                String currentField = parser.currentName();

                // Same traversal as parsePostRequest, but all seven fields are scalars at top
                // level and any array or nested object throws.
                while (token != null && token != XContentParser.Token.END_OBJECT) {
                    if (token == XContentParser.Token.FIELD_NAME) {
                        currentField = parser.currentName();
                    } else if (token.isValue()) {
                        switch (currentField) {
                        case LANG1:
                            lang1 = parser.text().trim();
                            break;
                        case LANG2:
                            lang2 = parser.text().trim();
                            break;
                        case ENTITY_TYPE:
                            entityType = parser.text().trim();
                            break;
                        case TOKEN1:
                            token1 = parser.text().trim();
                            break;
                        case TOKEN2:
                            token2 = parser.text().trim();
                            break;
                        case SCORE:
                            score = parser.doubleValue();
                            break;
                        case FORCE:
                            force = parser.booleanValue();
                            break;
                        default:
                            throw new IOException(
                                    "Override(s) query parsing failed at field: " + currentField);
                        }
                    } else if (token != XContentParser.Token.VALUE_NULL) {
                        throw new IOException("Illegal content included in override(s) "
                                + "query at field: " + currentField);
                    }
                    token = parser.nextToken();
                }

                // Tokens and score are checked here; the languages are checked inside
                // createTokenOverrideDocs.
                if (Strings.isNullOrEmpty(token1) || Strings.isNullOrEmpty(token2)
                        || score < 0.0 || score > 1.0) {
                    throw new IOException("Missing fields in override(s) query");
                } else {
                    // Wrapping the one pair in a list reuses the POST normalization and ordering,
                    // and get(0) is the only doc that a one-pair list can produce.
                    return TokenOverrideDocUtils.createTokenOverrideDocs(lang1, lang2, entityType,
                            Arrays.asList(new TokenOverridePair(token1, token2, score, force))).get(0);
                }
            } else {
                throw new IOException("Failed to parse override(s) query due to unexpected: "
                        + token.toString());
            }
        } else if (token == XContentParser.Token.VALUE_NULL) {
            // As with POST, a JSON null body gives a null result.
            return null;
        } else {
            throw new IOException(
                    "Failed to parse override(s) query due to unexpected: " + token.toString());
        }
    }
    
    /**
     * Parses override params for PUT request and GET request into {@link TokenOverrideDoc} object
     * @param profileName
     * @param token1
     * @param token2
     * @param score
     * @param force
     * @return {@link TokenOverrideDoc}
     * @throws IOException
     */
    public static TokenOverrideDoc parseRequestWithoutBody(String profileName, String token1,
            String token2, double score, boolean force) throws IOException {
        // Builds a doc from a profile name plus separate token values; the PUT, GET and DELETE
        // helpers below all reach this method.
        if (Strings.isNullOrEmpty(profileName)) {
            throw new IOException("Missing profile name in token override request");
        } else {
            // The profile is split on underscores: tokens_way_zuo_ALL gives four parts and
            // tokens_way_zuo gives three, while an entity type name that itself contains an
            // underscore would make more than four parts and be rejected.
            String[] profile = profileName.trim().split("_");
            String entityType = "ALL";
            int type = -1;
            if ((profile.length < 3) || (profile.length > 4) || !profile[0].equals("tokens")) {
                throw new IOException(
                        "Ivalid profile name: expected tokens_xxx_yyy_ZZZZZZ, where xxx "
                        + "and yyy are 3-letter ISO 639 language codes and ZZZZZZ is an "
                        + "optional entity type string");
            }

            String lang1 = profile[1].trim();
            String lang2 = profile[2].trim();
            // The entity type part is compared to ALL without regard to case, so
            // tokens_way_zuo_all also means no type.
            if (profile.length == 4 && !profile[3].trim().equalsIgnoreCase("ALL")) {
                entityType = profile[3].trim().toUpperCase(Locale.ENGLISH);
                try {
                    type = NEConstants.parse(entityType);
                } catch (InvalidNamedEntityTypeNameException e) {
                    // As in the body path, an unknown entity type surfaces as an unchecked
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
                entityType = NEConstants.toString(type);
            }
            
            if (LanguageCode.ISO639IsValid(lang1) && LanguageCode.ISO639IsValid(lang2)) {
                lang1 = LanguageCode.lookupByISO639(lang1).ISO639_3();
                lang2 = LanguageCode.lookupByISO639(lang2).ISO639_3();
                // Unlike the body path, the whole normalized string is kept, with no tokenizing
                // and no first-token pick.
                token1 = NameStringNormalizer.normalize(token1.trim(), LanguageCode.lookupByISO639(lang1), ISO15924.Zyyy, type);
                token2 = NameStringNormalizer.normalize(token2.trim(), LanguageCode.lookupByISO639(lang2), ISO15924.Zyyy, type);
                
                // If langs identical, tokens sorted lex
                if (lang1.equals(lang2)) {
                    if (token1.compareTo(token2) > 0) {
                        String tmp = token1;
                        token1 = token2;
                        token2 = tmp;
                    }
                // Otherwise, re-order with eng ahead of all other langs except for spa, then sorted lex 
                } else if ((lang1.equals("eng") && !lang2.equals("spa"))
                        || lang1.compareTo(lang2) > 0 && !(lang2.equals("eng") && !lang1.equals("spa"))) {
                    String tmp = lang1;
                    lang1 = lang2;
                    lang2 = tmp;
                    tmp = token1;
                    token1 = token2;
                    token2 = tmp;
                }
                
                // Building key string
                String key = lang1 + "_" + lang2;
                if (!entityType.equals("ALL")) {
                    key += "_" + entityType;
                }

                // Building line string
                String line = token1 + "\t" + token2;
                // GET and DELETE pass -1.0, so their line holds just the two tokens and no score
                // or force flag.
                if (score != -1.0) {
                    line += "\t" + score;
                    if (force) {
                        line += "/force";
                    }
                }
                
                // Same doc shape as the body path: languages without the type, and a key with the
                // type suffix when one is set.
                return new TokenOverrideDoc(lang1 + "_" + lang2, entityType, token1, token2, key, line);
            } else {
                throw new IOException("Invalid ISO639 language codes: " + lang1 + " " + lang2);
            }
        }
    }
    
    /**
     * Parses PUT request into a {@link TokenOverrideDoc} object.
     * PUT requests update a single override pair.
     * Sample PUT request params:
     * profile name: tokens_way_zuo_ALL
     * params: token1=Reno token2=Leno score=0.7 force=false
     * @param profileName
     * @param token1
     * @param token2
     * @param score
     * @param force
     * @return
     * @throws IOException
     */
    public static TokenOverrideDoc parseUpdateRequest(String profileName, String token1,
            String token2, double score, boolean force) throws IOException {
        // Requires both tokens and a score in 0.0..1.0 before the shared profile parsing runs; an
        // out-of-range score is reported as missing params.
        if (Strings.isNullOrEmpty(token1) || Strings.isNullOrEmpty(token2)
                || score < 0.0 || score > 1.0) {
            throw new IOException("Missing params in override(s) query");
        } else {
            return parseRequestWithoutBody(profileName, token1, token2, score, force);
        }
    }
    
    /**
     * Parses GET request into a {@link TokenOverrideDoc} object.
     * GET request retrieves a single override pair.
     * Sample GET request params:
     * profile name: tokens_way_zuo_ALL
     * params: token1=Reno token2=Leno
     * @param profileName
     * @param token1
     * @param token2
     * @return
     * @throws IOException
     */
    public static TokenOverrideDoc parseGetRequest(String profileName, String token1, String token2)
            throws IOException {
        if (Strings.isNullOrEmpty(token1) || Strings.isNullOrEmpty(token2)) {
            throw new IOException("Missing params in override(s) query");
        } else {
            // Passing -1.0 and false leaves the score and force out of the line, since a lookup
            // only needs the key and the tokens.
            return parseRequestWithoutBody(profileName, token1, token2, -1.0, false);
        }
    }
    
    /**
     * Parses GET request into a {@link TokenOverrideDoc} object just using the profile name.
     * 
     * @param profileName
     * @return
     * @throws IOException
     */
    public static TokenOverrideDoc parseGetRequest(String profileName) throws IOException {
        // Passes empty tokens, so the result is used for its profile-wide languages and key.
        return parseRequestWithoutBody(profileName, "", "", -1.0, false);
    }
    
    /**
     * Parses DELETE request into a {@link TokenOverrideDoc} object.
     * DELETE request deletes a single override pair.
     * Sample DELETE request params:
     * profile name: tokens_way_zuo_ALL
     * params: Reno Leno
     * 
     * @param profileName
     * @param params
     * @return
     * @throws IOException
     */
    public static TokenOverrideDoc parseDeleteRequest(String profileName, String params) throws IOException {

        // The tokens stay null unless params splits into exactly two parts, so null or malformed
        // params end in the IOException below.
        String token1 = null;
        String token2 = null;
        if (params != null) {
            // Splitting on a single space means "Reno  Leno", with two spaces, yields three parts
            // and is rejected, while outer spaces are removed by trim.
            String[] tokens = params.trim().split(" ");
            if (tokens.length == 2) {
                token1 = tokens[0];
                token2 = tokens[1];
            }
        }

        if (Strings.isNullOrEmpty(token1) || Strings.isNullOrEmpty(token2)) {
            throw new IOException("Missing params in override(s) query");
        } else {
            return parseRequestWithoutBody(profileName, token1, token2, -1.0, false);
        }
    }
    
    /**
     * Builds an ElasticSearch query for search the index for a particular token override
     * 
     * @param doc
     * @return
     */
    public static QueryBuilder buildQueryToSearchTokenOverride(TokenOverrideDoc doc) {
    	// All three term clauses must match, so the search finds the override with this exact key
    	// and the same normalized token order; term queries are not analyzed.
    	return QueryBuilders.boolQuery().must(QueryBuilders.termQuery(KEY, doc.getKey()))
         .must(QueryBuilders.termQuery(TOKEN1, doc.getToken1()))
         .must(QueryBuilders.termQuery(TOKEN2, doc.getToken2()));
    }
    
    /**
     * Builds an ElasticSearch query for search the index for all overrides in the same profile
     * 
     * @param key
     * @return
     */
    public static QueryBuilder buildQueryToSearchTokenOverrides(String key) {
    	// Matches every override whose key equals the given one, that is, all pairs for one
    	// language pair and entity type.
    	return QueryBuilders.boolQuery().must(QueryBuilders.termQuery(KEY, key));
    }
    
    
    /**
     * Writes one doc as a JSON object with six fields; score and force appear only inside the line
     * string.
     */
    public static XContentBuilder buildTokenOverrideResponse(TokenOverrideDoc doc) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();

        builder.startObject()
            .field(LANGS, doc.getLanguages())
            .field(ENTITY_TYPE, doc.getEntityType())
            .field(TOKEN1, doc.getToken1())
            .field(TOKEN2, doc.getToken2())
            .field(KEY, doc.getKey())
            .field(LINE, doc.getLine())
        .endObject();

        return builder;
    }

    /**
     * Writes the docs as a JSON array of objects with the same six fields, in list order; an empty
     * list gives an empty array.
     */
    public static XContentBuilder buildTokenOverrideResponse(List<TokenOverrideDoc> docs) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();

        builder.startArray();
        for (TokenOverrideDoc doc : docs) {
            builder.startObject()
                .field(LANGS, doc.getLanguages())
                .field(ENTITY_TYPE, doc.getEntityType())
                .field(TOKEN1, doc.getToken1())
                .field(TOKEN2, doc.getToken2())
                .field(KEY, doc.getKey())
                .field(LINE, doc.getLine())
          .endObject();
        }
        builder.endArray();

        return builder;
    }
    
    /**
     * Utility that creates {@link TokenOverrideDoc} object from an {@link SearchHit} result found
     * when searching the index.
     * 
     * @param searchHit
     * @return
     */
    public static TokenOverrideDoc mapToTokenOverrideDoc(SearchHit searchHit) {
        // A null hit gives an empty default doc instead of null.
        TokenOverrideDoc doc = new TokenOverrideDoc();
        if (searchHit != null) {
            // The hit's stored source is read as a map and copied field by field into the doc.
            Map<String, Object> searchResults = searchHit.getSourceAsMap();
            for (Map.Entry<String, Object> entry : searchResults.entrySet()) {
                switch (entry.getKey()) {
                case LANGS:
                    doc.setLanguages(entry.getValue().toString());
                    break;
                case ENTITY_TYPE:
                    doc.setEntityType(entry.getValue().toString());
                    break;
                case TOKEN1:
                    doc.setToken1(entry.getValue().toString());
                    break;
                case TOKEN2:
                    doc.setToken2(entry.getValue().toString());
                    break;
                case KEY:
                    doc.setKey(entry.getValue().toString());
                    break;
                // Every source field not matched above, including line, is passed to setLine.
                default:
                    doc.setLine(entry.getValue().toString());
                }
            }
        }
        
        return doc;
    }
}
