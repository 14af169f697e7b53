/*
 * Defines the rni_date field mapping: a field type that stores an optional date format, a builder
 * that creates one sub-field mapper per IndexFields value, and a parse method that indexes each
 * document date. At index time, parse reads the date through DateXContent and derives sub-field
 * values with StandardDateIndex. It hands each value to the matching sub-mapper, then adds the
 * serialized date to a binary doc-values field under the field's own name. At query time,
 * termQuery parses the value with the same format and builds a filter query over the sub-fields.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.DateIndexQuery;
import com.dorrolia.rni.index.StandardDateIndex;
import com.dorrolia.rni.index.internal.DateFieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.plugins.common.internal.PluginDateQueryVisitor;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.Nullable;
import org.elasticsearch.common.lucene.Lucene;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.analysis.NamedAnalyzer;
import org.elasticsearch.index.mapper.BinaryFieldMapper;
import org.elasticsearch.index.mapper.ContentPath;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.index.mapper.ParseContext;
import org.elasticsearch.index.mapper.SourceValueFetcher;
import org.elasticsearch.index.mapper.ValueFetcher;
import org.elasticsearch.index.query.SearchExecutionContext;

public final class DateSpecMapper extends FieldMapper {
    private static final Logger LOGGER = LogManager.getLogger(DateSpecMapper.class.getName());
    private static final DateScoreFunction.Params PARAM = ParameterProfile.getStaticParameterSet(DateScoreFunction.Params.class);
    /**
     * Keyed by sub-field name; parse looks up each derived DateFieldSpec here, and iterator
     * exposes these mappers as the field's children.
     */
    private Map<String, FieldMapper> hrkMappers;

    private DateSpecMapper(String name, MappedFieldType fieldType, Map<String, NamedAnalyzer> indexAnalyzers, FieldMapper.CopyTo copyTo, Map<String, FieldMapper> hrkMappers) {
        super(name, fieldType, indexAnalyzers, FieldMapper.MultiFields.empty(), copyTo, false, null);
        this.hrkMappers = hrkMappers;
    }

    /**
     * The default field type for rni_date fields.
     */
    public static final class DateFieldType extends RNIFieldType {
        DateFieldType() {
        }

        DateFieldType(DateFieldType ref) {
            super(ref);
        }
    }


    public static final class DateMappedFieldType extends RNIMappedFieldType {
        private String format;

        DateMappedFieldType(String name) {
            super(name);
        }

        @Override
        public String typeName() {
            return "rni_date";
        }

        public ValueFetcher valueFetcher(SearchExecutionContext context, String format) {
            // Values come straight from _source, with the format argument passed on as given.
            return SourceValueFetcher.identity(name(), context, format);
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public Query termQuery(Object value, @Nullable SearchExecutionContext context) {
            if (value instanceof BytesRef) {
                // Term values may arrive as BytesRef and are decoded as UTF-8 before the content
                // type is detected.
                value = ((BytesRef) value).utf8ToString();
            }

            DateSpec date;
            try {
                // When no XContent type is detected, the value is parsed as a plain date string
                // with the mapped format; otherwise it is parsed as a document and only its first
                // date is used.
                XContentType type = XContentFactory.xContentType(value.toString());
                if (type == null) {
                    date = DateXContent.parseDate(value.toString(), format);
                } else {
                    try (XContentParser dateQueryParser = XContentFactory.xContent(type)
                        .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, value.toString())) {
                        date = DateXContent.parseDateSpecs(dateQueryParser, format, null).get(0);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Failed to parse query date: " + value, e);
                throw new RuntimeException("Failed to parse query date: " + value, e);
            }

            QuerySpec spec;
            try {
                // The query spec is built under doPrivileged, and the visitor below is given this
                // field's name plus "." as prefix and FILTER as the clause occurrence.
                spec = AccessController.doPrivileged((PrivilegedExceptionAction<QuerySpec>) () -> {
                    return StandardDateIndex.buildQuerySpec(new DateIndexQuery(date));
                });
            } catch (PrivilegedActionException e) {
                LOGGER.error("Failed to query date: " + date, e);
                throw new RuntimeException("Failed to query date: " + date, e);
            }

            //noinspection ConstantConditions
            return spec.accept(new PluginDateQueryVisitor(name() + ".", BooleanClause.Occur.FILTER));
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }

    /**
     * Unchecked cast that lets the format parameter read the format back from an existing mapper.
     */
    private static DateSpecMapper toType(FieldMapper in) {
        return (DateSpecMapper) in;
    }

    public static class Builder extends FieldMapper.Builder {
        /* If we do not specify a format, DateSpecMapper will use a default one. */
        private FieldMapper.Parameter<String> format =
                FieldMapper.Parameter.stringParam("format", false,
                        m -> toType(m).fieldType().getFormat(), null);
        private List<Mapper.Builder> hrkBuilders;
        private FieldType fieldType = new DateFieldType();

        Builder(String name) {
            super(name);
            // One sub-builder per IndexFields constant, so build creates a sub-mapper for every
            // index field.
            hrkBuilders = new ArrayList<>(IndexFields.values().length);
            for (IndexFields indexField : IndexFields.values()) {
                hrkBuilders.add(Utils.makeBuilder(indexField));
            }
        }

        @Override
        protected List<FieldMapper.Parameter<?>> getParameters() {
            return Arrays.asList(format);
        }

        @Override
        public DateSpecMapper build(ContentPath contentPath) {
            // Sub-mappers are built with this field's name pushed onto the path, so their full
            // names sit under it; the name is popped again before the parent's own full name is
            // computed.
            contentPath.add(name);

            Map<String, FieldMapper> hrkMappers = new HashMap<>();
            for (Mapper.Builder b : hrkBuilders) {
                hrkMappers.put(b.name(), (FieldMapper) b.build(contentPath));
            }

            contentPath.remove();

            DateMappedFieldType mappedFieldType = new DateMappedFieldType(buildFullName(contentPath));
            // A null format means none was configured, and DateXContent then decides how dates are
            // read.
            mappedFieldType.setFormat(format.getValue());
            Map<String, NamedAnalyzer> analyzerMap = new HashMap<>();
            // The keyword analyzer is registered only when the field type is untokenized and
            // indexed.
            if (!fieldType.tokenized() && fieldType.indexOptions() != IndexOptions.NONE) {
                analyzerMap.put(mappedFieldType.name(), Lucene.KEYWORD_ANALYZER);
            }
            return new DateSpecMapper(name, mappedFieldType, analyzerMap, copyTo.build(), hrkMappers);
        }
    }

    public static class TypeParser implements Mapper.TypeParser {
        public Mapper.Builder parse(String name, Map<String, Object> node,
                                    Mapper.TypeParser.ParserContext parserContext) throws MapperParsingException {
            DateSpecMapper.Builder builder = new DateSpecMapper.Builder(name);
            // Reads the declared parameters, here only format, from the mapping node.
            builder.parse(name, parserContext, node);
            return builder;
        }

    }

    @Override
    public DateMappedFieldType fieldType() {
        return (DateMappedFieldType) super.fieldType();
    }

    @Override
    protected String contentType() {
        return "rni_date";
    }

    @Override
    public void parse(ParseContext context) throws IOException {
        XContentParser parser = context.parser();

        // No match type is passed, so a format inside the date object is used only when the
        // mapping has none; only the first parsed date is indexed.
        DateSpec date = DateXContent.parseDateSpecs(parser, fieldType().getFormat(), null).get(0);

        Collection<DateFieldSpec> fields;
        try {
            // if a user specified NULL, then we do not want to store the NULL date in an index.
            // parseDate() already returned the NULL date object above.
            if (PARAM.allowNullValue && !(date.isYearSpecified() || date.isMonthSpecified() || date.isDaySpecified() || date.isCenturySpecified())) {
                fields = Collections.EMPTY_LIST;
            } else {
                fields = AccessController.doPrivileged((PrivilegedExceptionAction<Collection<DateFieldSpec>>) () -> StandardDateIndex.deriveFieldsForDate(date));
            }
        } catch (PrivilegedActionException e) {
            LOGGER.error("Failed to derive fields for date: " + date, e);
            throw new RuntimeException("Failed to derive fields for date: " + date, e);
        }

        // Each derived spec goes to the sub-mapper of the same name, as either its binary or its
        // int value.
        for (DateFieldSpec field : fields) {
            String fieldName = field.getField().fieldName();
            FieldMapper fieldMapper = hrkMappers.get(fieldName);

            if (field.isBinary()) {
                fieldMapper.parse(context.createExternalValueContext(field.getBinaryValue()));
            } else {
                fieldMapper.parse(context.createExternalValueContext(field.getIntValue()));
            }
        }

        context = context.createExternalValueContext(date.asStringArray());
        // Several values of this field in one document share a single binary doc-values field: the
        // first creates it under the field name, and later ones add to it.
        BinaryFieldMapper.CustomBinaryDocValuesField field = (BinaryFieldMapper.CustomBinaryDocValuesField) context.doc().getByKey(name());
        if (field == null) {
            field = new BinaryFieldMapper.CustomBinaryDocValuesField(name(), date.serialize());
            context.doc().addWithKey(name(), field);
        } else {
            field.add(date.serialize());
        }
    }

    @Override
    protected void parseCreateField(ParseContext context) {
        throw new UnsupportedOperationException("This should never be called because we overrode parse()");
    }

    @Override
    public Iterator<Mapper> iterator() {
        List<Mapper> mappers = new ArrayList<>(hrkMappers.values());
        return mappers.iterator();
    }

    @Override
    public FieldMapper.Builder getMergeBuilder() {
        // Starts a Builder initialized from this mapper, so a mapping update is merged against the
        // current parameters.
        return new Builder(simpleName()).init(this);
    }
}
