package com.dorrolia.rni.es.parameters;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 *  Holds static utilities to allow the conversion of Intermediate Java value objects into formats that Elasticsearch
 *  can parse and store in the datastore.
 */
public final class ParameterIndexUtils {

    private static final String NAME = "name";

    private static final String PROFILE = "profile";
    private static final String PARAM_NAME = "param_name";
    private static final String PARAM_VALUE = "param_value";
    /**
     * Ordering is case-insensitive: both profile names are upper-cased before comparing. A null
     * profile throws NullPointerException.
     */
    private static final Comparator<ParameterIndex> PROFILE_NAME_COMPARATOR = new Comparator<ParameterIndex>() {
        @Override
        public int compare(ParameterIndex param1, ParameterIndex param2) {
            String profileName1 = param1.getParameterProfile().toUpperCase();
            String profileName2 = param2.getParameterProfile().toUpperCase();
            return profileName1.compareTo(profileName2);
        }
    };

    private ParameterIndexUtils(){}

    /**
     *  Transforms a provided list of parameters to a Map that can be validated using RNI code to generate a
     *  list of <code>ParameterInstanceSettings</code>
     *
     * @param parameterIndexList a List of <code>ParameterIndex</code>s to be transformed to a Map
     * @return A Map composed of Strings in the following form:
     * Key: <code>parameterIndex.getParameterProfile.parameterIndex.getParameterName</code>
     * Value: <code>parameterIndex.getParameterValue</code>
     */
    public static Map<String,String> indexListToMap(List<ParameterIndex> parameterIndexList){
        Map<String,String> parameterIndexMap = new HashMap<String,String>();
        for(ParameterIndex param: parameterIndexList){
            // Example: profile "u/p" and name "x" give key "u/p.x". When two entries produce the
            // same key, the later value wins.
            String key = param.getParameterProfile() + "." + param.getParameterName();
            parameterIndexMap.put(key,param.getParameterValue());
        }
        return parameterIndexMap;
    }

    /**
     * Transforms a provided <code>ParameterIndex</code> to a Map that can be validated using RNI code.
     * Symmetrical operation to <code>indexListToMap</code>.
     * @param parameterIndex A single <code>ParameterIndex</code> to be transformed to a Map in the
     * form where <br>
     * Key: <code>parameterIndex.getParameterProfile.parameterIndex.getParameterName</code>
     * Value: <code>parameterIndex.getParameterValue</code>
     * @return A Map with a single key-value pair representing the <code>ParameterIndex</code>
     */
    public static Map<String,String> indexInstanceToMap(ParameterIndex parameterIndex){
        return indexListToMap(Arrays.asList(parameterIndex));
    }

    /**
     * Converts a <code>searchResults</code> query response Map into a <code>ParameterIndex</code> object.
     *
     * @param searchResults the query response map containing the following keys:
     *                      <ul>
     *                          <li>profile</li>
     *                          <li>param_name</li>
     *                          <li>param_value</li>
     *                      </ul>
     * @return a <code>ParameterIndex</code>
     */
    public static ParameterIndex mapToParamIndex(Map<String,Object> searchResults){
        ParameterIndex parameterIndex = new ParameterIndex();
        for(Map.Entry<String,Object> entry: searchResults.entrySet()){
            switch(entry.getKey()) {
                case PROFILE:
                    parameterIndex.setParameterProfile(entry.getValue().toString());
                    break;
                case PARAM_NAME:
                    parameterIndex.setParameterName(entry.getValue().toString());
                    break;
                case PARAM_VALUE:
                    parameterIndex.setParameterValue(entry.getValue().toString());
                    break;
                default:
                    // Any field beyond the three parameter fields throws, including the master
                    // record's "sequence". Fields that are absent are left unset. A null value
                    // throws NullPointerException from toString.
                    throw new RosetteRuntimeException("Unexpected field " + entry.getKey());
            }
        }
        return parameterIndex;
    }

    /**
     * Parses the <code>parser</code> for all parameters and their values.
     *
     * @param parser the {@link XContentParser} that results from a call to the parameter universe endpoint.
     * @return a <code>List</code> of <code>ParameterIndex</code>s parsed from the provided <code>parser</code>.
     * @throws IOException if access to the tokens in the <code>parser</code> fails
     * @throws IllegalArgumentException if there is an issue with parsing fields from the <code>parser</code>
     */
    public static List<ParameterIndex> parseUniverseParameters(XContentParser parser) throws IOException, IllegalArgumentException {
        List<ParameterIndex> resultIndexes = new ArrayList<>();
        XContentParser.Token token = parser.currentToken();
        String currentField;
        String profileName = null;
        // Accepts a parser that has not been advanced yet as well as one already positioned on the
        // opening object.
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_OBJECT) { //universeDoc
            token = parser.nextToken();
            if (token == XContentParser.Token.FIELD_NAME) //name
                currentField = parser.currentName();
            else{
                throw new IllegalArgumentException("Failed to parse parameter universe query at " + parser.currentName());
            }
            // Parsing ends at the first END_ARRAY, or when the token stream runs out.
            while (token != null && token != XContentParser.Token.END_ARRAY) {
                if (token == XContentParser.Token.FIELD_NAME) { //name field
                    currentField = parser.currentName();
                } else if (token.isValue()) {
                    // profileName changes only for a value under "name". It is null until such a
                    // value is seen, and parameters read before that get a null profile.
                    if(currentField.equals(NAME)) {
                        profileName = parser.text();
                    }
                    // Each fromXContent pass stops at an END_OBJECT. The next token is then read:
                    // a second END_OBJECT ends this universe entry, while anything else starts
                    // another pass.
                    while (token != null && token != XContentParser.Token.END_OBJECT) { // end of universeDoc
                        resultIndexes.addAll(fromXContent(parser,profileName));
                        token = parser.nextToken();
                    }
                }
                token = parser.nextToken();
            }
        }
        return resultIndexes;
    }

    /**
     * transforms a <code>parameter</code> into a document that is ready to be stored in Elasticsearch
     * @param parameter The <code>ParameterIndex</code> object to transform
     * @return a document built from the <code>parameter</code> that is ready to be stored in Elasticsearch
     * @throws IOException When there is a failure with the underlying I/O implementation
     */
    public static XContentBuilder buildParameterIndex(ParameterIndex parameter) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject()
                .field(PARAM_NAME, parameter.getParameterName())
                .field(PARAM_VALUE, parameter.getParameterValue())
                .field(PROFILE, parameter.getParameterProfile())
                .endObject();
        return builder;
    }

    /**
     * Translates a list of parameters into a response String for retrieval operations
     * @param parameters A <code>List</code> of <code>ParameterIndex</code> Objects to be converted
     *                   into a <code>XContentBuilder</code> representation.
     * @return a <code>XContentBuilder</code> representation of the <code>parameters</code>
     * @throws IOException Thrown when there is an issue parsing the ParameterValue objects.
     */
    public static XContentBuilder buildParametersResponse(List<ParameterIndex> parameters) throws IOException{
        XContentBuilder builder = XContentFactory.jsonBuilder().startArray();
        // Sorts the caller's list in place, and an unmodifiable list throws
        // UnsupportedOperationException. List.sort is stable, so entries with the same profile
        // keep their input order.
        parameters.sort(PROFILE_NAME_COMPARATOR);
        for(ParameterIndex paramIndex: parameters){
            builder.startObject()
                .field("profile name:",paramIndex.getParameterProfile())
                .field("parameter name",paramIndex.getParameterName())
                .field("parameter value",paramIndex.getParameterValue())
                .endObject();
        }
        builder.endArray();
        return builder;
    }

    /**
     * Creates a <code>QueryBuilder</code> that will search for the name of the <code>parameterIndex</code>'s
     * <code>parameterProfile</code> and the <code>parameterIndex</code>'s <code>parameterName</code>.
     * @param parameterIndex The intermediate Parameter object being used to form a query to Elasticsearch.
     * @return A <code>QueryBuilder</code> object that can be used to query for the Parameters associated with this
     * <code>parameterIndex</code>.
     */
    public static QueryBuilder buildQueryToSearchParameter(ParameterIndex parameterIndex){
        return buildQueryToSearchParameter(parameterIndex.getParameterProfile(), parameterIndex.getParameterName());
    }

    /**
     * Creates a <code>QueryBuilder</code> Object that will search for the specific <code>Parameter</code> and its
     * <code>universe</code>.
     * @param universe The name of the <code>Universe</code> associated with the <code>paramName</code>
     *                 that will be queried for in Elasticsearch.
     * @param paramName The name of the <code>Parameter</code> that will be queried for in Elasticsearch.
     * @return A <code>QueryBuilder</code> object that will match documents with the <code>universe</code> and <code>paramName</code>.
     */
    public static QueryBuilder buildQueryToSearchParameter(String universe, String paramName){
        // Both terms must match exactly. Because the fields are keyword, case differences do not
        // match even though PROFILE_NAME_COMPARATOR ignores case.
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery(PROFILE,universe))
                .must(QueryBuilders.termQuery(PARAM_NAME,paramName));

    }

    /**
     * Creates a <code>QueryBuilder</code> Object that will take the provided <code>name</code> and query
     * for <code>Parameter</code>s associated with that string.
     * @param name The profile name to match exactly if it contains a <code>/</code>; otherwise the name of a
     *             universe, matching all profiles of the form <i><code>NameOfUniverse</code></i>/...
     * @return A <code>QueryBuilder</code> object that can be used to query for <code>Parameter</code>s associated
     * with the <code>name</code>.
     */
    public static QueryBuilder buildQueryToSearchProfile(String name){
        // Example: "u" matches "u/a" and "u/b" but not "uu/a", while "u/a" matches only that
        // profile.
        return name.contains("/") ? QueryBuilders.termQuery(PROFILE,name) :
               QueryBuilders.prefixQuery(PROFILE,name + "/");
    }

    //support function to build ParamIndexes from parser that has been transformed from a universeDoc, see parseUniverseParameters
    private static List<ParameterIndex> fromXContent(XContentParser parser, String profileName) throws IOException {
        XContentParser.Token token = parser.currentToken();
        List<ParameterIndex> parameterIndexes = new ArrayList<>();
        String currentParamName = null;
        while (token != null && token != XContentParser.Token.END_OBJECT) { //end of param doc
            ParameterIndex parameterIndex = new ParameterIndex();
            // A value is kept only after a field name has been seen, so the universe-name value
            // this pass starts on is skipped.
            if (token == XContentParser.Token.FIELD_NAME) { //param name
                currentParamName = parser.currentName();
            } else if (token.isValue()) {
                String currentParamValue = parser.text();
                if(currentParamName != null){
                    parameterIndex.setParameterProfile(profileName);
                    parameterIndex.setParameterName(currentParamName);
                    parameterIndex.setParameterValue(currentParamValue);
                    parameterIndexes.add(parameterIndex);
                }
            }
            token = parser.nextToken();
        }
        return parameterIndexes;
    }
}
