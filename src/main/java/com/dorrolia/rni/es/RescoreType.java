/*
 * Registry of the value kinds a rescore can compare, each built once as a constant that bundles
 * five behaviors: reading and writing a value on the transport stream, parsing it from XContent,
 * writing it back to XContent, and scoring two values for similarity. Constants are assembled
 * through the private Builder, whose defaults fill any behavior not given. The static block
 * indexes each listed constant by type name in ALL_TYPES. deserialize turns any Java value into
 * JSON and back, so parse functions only deal with a positioned parser. score rejects types whose
 * scorer yields null.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.DateScorer;
import com.dorrolia.rni.match.internal.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.lucene.util.SloppyMath;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.geo.GeoUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.time.DateFormatter;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.mapper.DateFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.SearchExecutionContext;

public final class RescoreType<T> {
    /**
     * Built entirely from Builder defaults: generic stream I/O, a parser yielding null and a
     * scorer yielding null, so score on this type always throws.
     */
    static final RescoreType<Object> UNSPECIFIED =
            new Builder<Object>("").build();

    /**
     * Names travel on the stream as serialized byte arrays. Parsing keeps only the first name
     * NameXContent returns, and with no scorer given, score throws for this type.
     */
    static final RescoreType<Name> RNI_NAME =
            new Builder<Name>("rni_name")
                    .streamReader(in -> Name.deserialize(in.readByteArray()))
                    .streamWriter((out, value) -> out.writeByteArray(value.serialize()))
                    .parseFunction((field, parser, searchExecutionContext) -> NameXContent.parse(parser).get(0))
                    .xContentSerializer(NameXContent::addNameToBuilder)
                    .build();

    /**
     * Dates use the same byte-array stream form as names, and the parse step depends on the
     * field's date mapping (see parseDateSpec). There is no scorer, so direct scoring throws.
     */
    static final RescoreType<DateSpec> RNI_DATE =
            new Builder<DateSpec>("rni_date")
                    .streamReader(in -> DateSpec.deserialize(in.readByteArray()))
                    .streamWriter((out, value) -> out.writeByteArray(value.serialize()))
                    .parseFunction(RescoreType::parseDateSpec)
                    .xContentSerializer(DateXContent::addDateToBuilder)
                    .build();

    /**
     * Addresses follow the same pattern: byte-array stream form, the first parsed address kept,
     * and no direct scoring.
     */
    static final RescoreType<AddressSpec> RNI_ADDRESS =
            new Builder<AddressSpec>("rni_address")
                    .streamReader(in -> AddressSpec.deserialize(in.readByteArray()))
                    .streamWriter((out, value) -> out.writeByteArray(value.serialize()))
                    .parseFunction(RescoreType::parseAddressSpec)
                    .xContentSerializer(AddressXContent::addAddressToBuilder)
                    .build();

    /**
     * Keyword values are read as plain text and compared by Levenshtein similarity. Stream I/O and
     * XContent output fall back to the generic defaults.
     */
    static final RescoreType<String> KEYWORD =
            new Builder<String>("keyword")
                    .parseFunction((field, parser, searchExecutionContext) -> parser.text())
                    .scorer(StringUtils::levenshteinSimilarity)
                    .build();

    /**
     * Copies every behavior from KEYWORD and differs only in its type name, so both names get
     * identical handling.
     */
    static final RescoreType<String> TEXT = new Builder<>("text", KEYWORD).build();

    /**
     * Another copy of KEYWORD under a separate name. It stays in ALL_TYPES so lookups by that name
     * still resolve.
     */
    @Deprecated
    static final RescoreType<String> STRING = new Builder<>("string", KEYWORD).build();

    /**
     * The numeric types differ only in how the parser reads the token. All of them share
     * scoreNumbers, which works on their double values.
     */
    static final RescoreType<Long> LONG =
            new Builder<Long>("long")
                    .parseFunction((field, parser,  searchExecutionContext) -> parser.longValue())
                    .scorer(RescoreType::scoreNumbers)
                    .build();

    static final RescoreType<Integer> INTEGER =
            new Builder<Integer>("integer")
                    .parseFunction((field, parser,  searchExecutionContext) -> parser.intValue())
                    .scorer(RescoreType::scoreNumbers)
                    .build();

    static final RescoreType<Short> SHORT =
            new Builder<Short>("short")
                    .parseFunction((field, parser,  searchExecutionContext) -> parser.shortValue())
                    .scorer(RescoreType::scoreNumbers)
                    .build();

    /**
     * The int value is narrowed with a cast, which keeps only the low eight bits: 300 becomes 44.
     */
    static final RescoreType<Byte> BYTE =
            new Builder<Byte>("byte")
                    .parseFunction((field, parser,  searchExecutionContext) -> (byte) parser.intValue())
                    .scorer(RescoreType::scoreNumbers)
                    .build();

    static final RescoreType<Double> DOUBLE =
            new Builder<Double>("double")
                    .parseFunction((field, parser,  searchExecutionContext) -> parser.doubleValue())
                    .scorer(RescoreType::scoreNumbers)
                    .build();

    static final RescoreType<Float> FLOAT =
            new Builder<Float>("float")
                    .parseFunction((field, parser,  searchExecutionContext) -> parser.floatValue())
                    .scorer(RescoreType::scoreNumbers)
                    .build();

    /**
     * Elasticsearch date fields are parsed with the field's own date format and scored with
     * DateScorer, while stream I/O uses the DateSpec byte form.
     */
    static final RescoreType<DateSpec> ES_DATE =
            new Builder<DateSpec>("date")
                    .streamReader(in -> DateSpec.deserialize(in.readByteArray()))
                    .streamWriter((out, value) -> out.writeByteArray(value.serialize()))
                    .parseFunction(RescoreType::parseEsDate)
                    .scorer(RescoreType::scoreDates)
                    .build();

    static final RescoreType<Boolean> BOOLEAN =
            new Builder<Boolean>("boolean")
                    .parseFunction((field, parser, searchExecutionContext) -> parser.booleanValue())
                    .scorer(RescoreType::scoreBooleans)
                    .build();

    /**
     * Geo points accept whatever GeoUtils.parseGeoPoint reads and are scored by great-circle
     * distance in scoreGeoPoints.
     */
    static final RescoreType<GeoPoint> GEO_POINT =
            new Builder<GeoPoint>("geo_point")
            .parseFunction((field, parser,  searchExecutionContext) -> GeoUtils.parseGeoPoint(parser))
            .scorer(RescoreType::scoreGeoPoints)
            .build();

    /**
     * Filled by the static block below. The raw type lets one map hold every parameterization.
     */
    static final Map<String, RescoreType> ALL_TYPES = new HashMap<>();
    /**
     * A constant is found by name only if it is listed here. Static fields initialize in textual
     * order, so every entry is already built when this array is created.
     */
    private static final RescoreType[] ALL_TYPES_ARRAY = {
            UNSPECIFIED,
            RNI_NAME,
            RNI_DATE,
            RNI_ADDRESS,
            KEYWORD,
            TEXT,
            STRING,
            LONG,
            INTEGER,
            SHORT,
            BYTE,
            DOUBLE,
            FLOAT,
            ES_DATE,
            BOOLEAN,
            GEO_POINT
    };

    static {
        for (RescoreType rescoreType : ALL_TYPES_ARRAY) {
            // A duplicate name would replace the earlier entry. The names listed here are all
            // distinct.
            ALL_TYPES.put(rescoreType.getTypeName(), rescoreType);
        }
    }

    private final String typeName;
    private final Writeable.Reader<T> streamReader;
    private final Writeable.Writer<T> streamWriter;
    private final ParseFunction<T> parseFunction;
    private final XContentSerializer<T> xContentSerializer;
    /**
     * Returns a boxed Double so that null can signal that the type has no direct scoring.
     */
    private final BiFunction<T, T, Double> scorer;

    private RescoreType(String typeName, Writeable.Reader<T> streamReader, Writeable.Writer<T> streamWriter,
                 ParseFunction<T> parseFunction, XContentSerializer<T> xContentSerializer, BiFunction<T, T, Double> scorer) {
        this.typeName = typeName;
        this.streamReader = streamReader;
        this.streamWriter = streamWriter;
        this.parseFunction = parseFunction;
        this.xContentSerializer = xContentSerializer;
        this.scorer = scorer;
    }

    String getTypeName() {
        return typeName;
    }

    /**
     * The reader and writer of a type must stay paired: whatever writeToStream emits,
     * readFromStream has to consume in the same form.
     */
    T readFromStream(StreamInput in) throws IOException {
        return streamReader.read(in);
    }

    void writeToStream(StreamOutput out, T value) throws IOException {
        streamWriter.write(out, value);
    }

    @SuppressWarnings("unchecked")
    T deserialize(String field, Object o, SearchExecutionContext searchExecutionContext) {
        try {
            // Round-trips the value through JSON, so every parse function works from a parser
            // whatever Java type the caller passed in.
            XContentBuilder builder = XContentFactory.jsonBuilder().value(o);
            InputStream stream = BytesReference.bytes(builder).streamInput();
            XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY,
                    LoggingDeprecationHandler.INSTANCE, stream);
            // Moves the fresh parser onto the value's first token. Parse functions such as
            // parser.text() read the current token and would fail without this step.
            parser.nextToken();
            return parseFunction.parse(field, parser, searchExecutionContext);
        } catch (IOException e) {
            // Wraps IO failures with both the value and the field in the message. The exception is
            // unchecked, so callers need not declare IOException.
            throw new ElasticsearchException("Error deserializing value [" + o + "] for field [" + field + "]", e);
        }
    }

    void addToXContent(XContentBuilder builder, T value) throws IOException {
        xContentSerializer.serialize(builder, value);
    }

    /*
     * Get a score representing the similarity of two values.
     */
    double score(T val1, T val2) {
        // Types built without a scorer get the default that returns null. That null is reported
        // here as unsupported instead of being unboxed.
        Double score = scorer.apply(val1, val2);
        if (score == null) {
            throw new UnsupportedOperationException("This type [" + getTypeName() + "] does not support direct scoring.");
        }
        return score;
    }

    @Override
    public String toString() {
        return getTypeName();
    }

    /**
     * Takes the date format from the field's mapped type, as resolved by Utils. Only the first
     * parsed date is used.
     */
    private static DateSpec parseDateSpec(String field, XContentParser parser,
                                          SearchExecutionContext searchExecutionContext) throws IOException {
        DateSpecMapper.DateMappedFieldType fieldType = Utils.getDateMappedFieldType(field, searchExecutionContext);
        String format = fieldType.getFormat();
        return DateXContent.parseDateSpecs(parser, format, null).get(0);
    }

    /**
     * The field and context are not consulted. They are taken only to match the ParseFunction
     * signature.
     */
    private static AddressSpec parseAddressSpec(String field, XContentParser parser,
                                                SearchExecutionContext searchExecutionContext) throws IOException {
        return AddressXContent.parse(parser).get(0);
    }

    /**
     * Relative closeness: 1 minus the gap divided by the larger magnitude. For example, 5 and 10
     * give 1 - 5/10 = 0.5, -4 and -2 give 1 - 2/4 = 0.5, and 0 and 5 give 0.
     */
    public static double scoreNumbers(Number n1, Number n2) {
        double max = Math.max(n1.doubleValue(), n2.doubleValue());
        double min = Math.min(n1.doubleValue(), n2.doubleValue());
        // Values of opposite sign score 0 outright. Without this check, -3 and 4 would give 1 -
        // 7/4 = -0.75.
        if (min < 0 && max > 0) {
            return 0.0;
        }
        double delta = max - min;
        double maxMagnitude = Math.max(Math.abs(min), Math.abs(max));
        // Both values are zero, so they are identical, and this return avoids dividing by zero.
        if (maxMagnitude == 0.0) {
            return 1.0;
        }
        return 1.0 - (delta / maxMagnitude);
    }

    static double scoreDates(DateSpec date1, DateSpec date2) {
        // A new DateScorer is created for each call, so this method keeps no scorer between
        // comparisons.
        DateScorer dateScorer = new DateScorer();
        return dateScorer.score(date1, date2);
    }

    public static double scoreBooleans(boolean b1, boolean b2) {
        return b1 == b2 ? 1.0 : 0.0;
    }

    private static DateSpec parseEsDate(String field, XContentParser parser, SearchExecutionContext searchExecutionContext) throws IOException {
        // The field must be mapped as an Elasticsearch date, or the cast below throws
        // ClassCastException. The text is then parsed with that mapping formatter's pattern.
        String dateString = parser.text();
        MappedFieldType fieldType = searchExecutionContext.getFieldType(field);
        DateFormatter dateTimeFormatter = ((DateFieldMapper.DateFieldType) fieldType).dateTimeFormatter();
        String format = dateTimeFormatter.pattern();
        return DateXContent.parseDate(dateString, format);
    }

    /**
     * Haversine distance from (0,0) to (0,180), which is half the equator and the farthest apart
     * two points can be. It anchors the zero end of the geo score.
     */
    private static final double MAX_GEO_DISTANCE = SloppyMath.haversinMeters(0.0, 0.0, 0, 180);
    /**
     * Offset in meters added to each distance before taking the log. It keeps the log finite at
     * distance 0 and flattens the curve at short range.
     */
    private static final int GEO_KNOB = 1000;
    private static final double LOG_MAX_DISTANCE = Math.log(MAX_GEO_DISTANCE + GEO_KNOB);

    public static double scoreGeoPoints(GeoPoint p1, GeoPoint p2) {
        double distance = SloppyMath.haversinMeters(p1.lat(), p1.lon(), p2.lat(), p2.lon());
        // With L as LOG_MAX_DISTANCE, distance 0 gives (L - log 1000)/(L - log 1000) = 1 and the
        // maximum distance gives 0. Because the slope shrinks as distance grows, nearby points
        // lose the most score per meter.
        return (LOG_MAX_DISTANCE - Math.log(distance + GEO_KNOB)) / (LOG_MAX_DISTANCE - Math.log(GEO_KNOB));

    }

    /**
     * Holds one behavior per slot, preset to fallbacks: generic stream I/O, a parser returning
     * null, XContentBuilder::value for output and a scorer returning null. Each setter replaces a
     * slot and returns the builder for chaining.
     */
    private static final class Builder<T> {
        private final String typeName;
        @SuppressWarnings("unchecked")
        private Writeable.Reader<T> streamReader = in -> (T) in.readGenericValue();
        private Writeable.Writer<T> streamWriter = StreamOutput::writeGenericValue;
        private RescoreType.ParseFunction<T> parseFunction = (field, parser, searchExecutionContext) -> null;
        private RescoreType.XContentSerializer<T> xContentSerializer = XContentBuilder::value;
        @SuppressWarnings("unchecked")
        private BiFunction<T, T, Double> scorer = (o1, o2) -> null;

        private Builder(String typeName) {
            this.typeName = typeName;
        }

        @SuppressWarnings("unchecked")
        private Builder(String typeName, RescoreType<T> other) {
            this.typeName = typeName;
            this.streamReader(other.streamReader);
            this.streamWriter(other.streamWriter);
            this.parseFunction(other.parseFunction);
            this.xContentSerializer(other.xContentSerializer);
            this.scorer(other.scorer);
        }

        private Builder<T> streamReader(Writeable.Reader<T> streamReader) {
            this.streamReader = streamReader;
            return this;
        }

        private Builder<T> streamWriter(Writeable.Writer<T> streamWriter) {
            this.streamWriter = streamWriter;
            return this;
        }

        private Builder<T> parseFunction(RescoreType.ParseFunction<T> parseFunction) {
            this.parseFunction = parseFunction;
            return this;
        }

        private Builder<T> xContentSerializer(RescoreType.XContentSerializer<T> xContentSerializer) {
            this.xContentSerializer = xContentSerializer;
            return this;
        }

        private Builder<T> scorer(BiFunction<T, T, Double> scorer) {
            this.scorer = scorer;
            return this;
        }

        /**
         * Rejects a null name or slot, so a setter given null fails here instead of at first use.
         */
        private RescoreType<T> build() {
            Objects.requireNonNull(typeName);
            Objects.requireNonNull(streamReader);
            Objects.requireNonNull(streamWriter);
            Objects.requireNonNull(parseFunction);
            Objects.requireNonNull(xContentSerializer);
            Objects.requireNonNull(scorer);
            return new RescoreType<>(typeName, streamReader, streamWriter, parseFunction, xContentSerializer, scorer);
        }
    }

    @FunctionalInterface
    private interface ParseFunction<T> {
        /**
         * Receives the field name and search context so a type can consult the field's mapping
         * while parsing.
         */
        T parse(String field, XContentParser parser, SearchExecutionContext searchExecutionContext) throws IOException;
    }

    @FunctionalInterface
    private interface XContentSerializer<T> {
        void serialize(XContentBuilder builder, T value) throws IOException;
    }
}
