/*
 * Maps an address-valued field into Elasticsearch documents and builds queries against it. At
 * index time, parse reads an address from the document content and asks StandardAddressIndex for
 * derived index fields. Each derived field goes to a sub-mapper looked up by field name, and each
 * basic address property that is present goes to a text sub-mapper. The serialized address is then
 * appended to a binary doc-values field under this field's own name. At query time, termQuery
 * turns the value into an AddressSpec, builds a QuerySpec from it and converts that with a
 * PluginQueryVisitor prefixed by the field name. The Builder creates both sets of sub-mappers, and
 * parse depends on their names matching what it looks up.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.index.AddressIndexQuery;
import com.dorrolia.rni.index.StandardAddressIndex;
import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.address.AddressSpecBuilder;
import com.dorrolia.rni.plugins.common.internal.PluginQueryVisitor;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.Nullable;
import org.elasticsearch.common.lucene.Lucene;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.analysis.AnalyzerScope;
import org.elasticsearch.index.analysis.IndexAnalyzers;
import org.elasticsearch.index.analysis.NamedAnalyzer;
import org.elasticsearch.index.mapper.BinaryFieldMapper;
import org.elasticsearch.index.mapper.ContentPath;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.index.mapper.ParseContext;
import org.elasticsearch.index.mapper.SourceValueFetcher;
import org.elasticsearch.index.mapper.TextFieldMapper;
import org.elasticsearch.index.mapper.ValueFetcher;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.jetbrains.annotations.NotNull;

/**
 * Maps an address into the document: the derived index fields, the basic address properties
 * and the address in compact serialized form.
 */
public class AddressSpecMapper extends FieldMapper {

    private static final Logger LOGGER = LogManager.getLogger(AddressSpecMapper.class.getName());

    /**
     * Keyed by AddressField name. The Builder creates one entry for every AddressField value, so
     * parse finds a text mapper for each basic property it looks up.
     */
    private Map<String, TextFieldMapper> addressPropertyMappers;
    /**
     * Keyed by each sub-builder's name. parse looks mappers up by the derived field's fieldName(),
     * so the names produced by Utils.makeBuilder must equal those returned by
     * StandardAddressIndex.deriveFieldsForAddress.
     */
    private Map<String, FieldMapper> hrkMappers;

    public static final class AddressFieldType extends RNIFieldType {
        AddressFieldType() {
        }

        AddressFieldType(AddressFieldType ref) {
            super(ref);
        }
    }

    public static final class AddressMappedFieldType extends RNIMappedFieldType {
        AddressMappedFieldType(String name) {
            super(name);
        }

        @Override
        public String typeName() {
            return "rni_address";
        }

        @Override
        public ValueFetcher valueFetcher(SearchExecutionContext context, String format) {
            return SourceValueFetcher.identity(name(), context, format);
        }

        @Override
        public Query termQuery(Object value, @Nullable SearchExecutionContext context) {
            // Query values can arrive as BytesRef, so they are decoded to a UTF-8 string before
            // the format check below.
            if (value instanceof BytesRef) {
                value = ((BytesRef) value).utf8ToString();
            }
            AddressSpec inputAddress;
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                // A caller lacking SpecialPermission fails here, before any privileged block runs.
                sm.checkPermission(new SpecialPermission());
            }
            // Query address might be a field name: value mapping, or a simple string query
            try {
                // Returns null when the string is not recognised as structured content. For
                // example, a JSON object string selects the AddressXContent branch, while plain
                // text such as a street line goes through AddressSpecBuilder.parse.
                XContentType type = XContentFactory.xContentType(value.toString());
                if (type == null) {
                    Object valueFinal = value;
                    try {
                        inputAddress = AccessController.doPrivileged(
                                (PrivilegedExceptionAction<AddressSpec>) () -> {
                                    AddressSpecBuilder builder = AddressSpecBuilder.parse(valueFinal.toString());
                                    return builder.build();
                                });
                    } catch (PrivilegedActionException e) {
                        LOGGER.error("Failed to parse query address: " + value, e);
                        throw new ElasticsearchException("Failed to parse query address: " + value, e);
                    }
                } else {
                    try (XContentParser addressQueryParser = XContentFactory.xContent(type).createParser(
                            NamedXContentRegistry.EMPTY,
                            LoggingDeprecationHandler.INSTANCE,
                            value.toString())) {

                        // For an array, only the first address becomes the query. An empty array
                        // yields an empty list, and get(0) then throws IndexOutOfBoundsException.
                        List<AddressSpec> addresses = AddressXContent.parse(addressQueryParser);
                        inputAddress = addresses.get(0);
                    }
                }
            } catch (IOException ioe) {
                LOGGER.error("Failed to parse query name: " + value, ioe);
                throw new ElasticsearchException("Failed to parse query name: " + value, ioe);
            }
            QuerySpec spec;
            try {
                // Query construction runs in a privileged block, and a failure surfaces as a
                // RuntimeException that wraps the cause.
                spec = AccessController.doPrivileged((PrivilegedExceptionAction<QuerySpec>) () ->
                        StandardAddressIndex.buildQuerySpec(new AddressIndexQuery(inputAddress)));
            } catch (PrivilegedActionException e) {
                LOGGER.error("Failed to query address: " + inputAddress, e);
                throw new RuntimeException("Failed to query address: " + inputAddress, e);
            }
            // The prefix of name() plus a dot makes generated clauses target the sub-fields that
            // build creates under this field's path.
            return spec.accept(new PluginQueryVisitor(name() + ".", -1, true));
        }
    }

    /**
     * Builder for the {@link AddressSpecMapper}.
     */
    public static class Builder extends FieldMapper.Builder {
        /**
         * build reads this to decide whether to register the keyword analyzer for the field's own
         * name.
         */
        private FieldType fieldType = new AddressFieldType();

        private List<TextFieldMapper.Builder> addressFieldBuilders;
        private List<Mapper.Builder> hrkBuilders;

        private AddressMappedFieldType mappedFieldType;

        /**
         * Constructs a new builder with given path.
         *
         * @param name the name of this field, short and full.
         */
        Builder(String name) {
            super(name);
            // build replaces this with a type named by the full content path.
            mappedFieldType = new AddressMappedFieldType(name);

            // A single "default" StandardAnalyzer, wrapped in IndexAnalyzers, is shared by every
            // property text builder.
            Map<String, NamedAnalyzer> analyzers = new HashMap<>();
            analyzers.put("default", new NamedAnalyzer("default", AnalyzerScope.INDEX,
                    new StandardAnalyzer()));
            addressFieldBuilders = new ArrayList<>(AddressField.values().length);
            // One indexed, stored text field is created per AddressField value, named by
            // getName().
            for (AddressField af : AddressField.values()) {
                addressFieldBuilders.add(new TextFieldMapper.Builder(af.getName(), new IndexAnalyzers(analyzers,
                        Collections.emptyMap(),
                        Collections.emptyMap())).index(true).store(true));
            }

            // One sub-builder per IndexFields value. These become the hrkMappers that parse fills
            // with derived fields.
            hrkBuilders = new ArrayList<>(IndexFields.values().length);
            for (IndexFields indexField : IndexFields.values()) {
                hrkBuilders.add(Utils.makeBuilder(indexField));
            }
        }

        /**
         * Declares no mapping parameters for this field type.
         */
        protected List<Parameter<?>> getParameters() {
            return new ArrayList<>();
        }

        @Override
        public AddressSpecMapper build(ContentPath contentPath) {
            // The field's name is pushed onto the path while the children are built, so their full
            // names are prefixed with it. For example, a field "addr" gives sub-fields
            // "addr.<property>".
            contentPath.add(name);
            Map<String, TextFieldMapper> addressFieldMappers = new HashMap<>();
            for (TextFieldMapper.Builder b : addressFieldBuilders) {
                addressFieldMappers.put(b.name(), b.build(contentPath));
            }
            Map<String, FieldMapper> hrkMappers = new HashMap<>();
            for (Mapper.Builder b : hrkBuilders) {
                hrkMappers.put(b.name(), (FieldMapper) b.build(contentPath));
            }
            // The name is popped before buildFullName is called, so the field's own full name does
            // not contain its name twice.
            contentPath.remove();

            mappedFieldType = new AddressMappedFieldType(buildFullName(contentPath));

            Map<String, NamedAnalyzer> analyzerMap = new HashMap<>();
            // The keyword analyzer is registered only when the field type is indexed but not
            // tokenized. Otherwise the analyzer map stays empty.
            if (!fieldType.tokenized() && fieldType.indexOptions() != IndexOptions.NONE) {
                analyzerMap.put(mappedFieldType.name(), Lucene.KEYWORD_ANALYZER);
            }
            return new AddressSpecMapper(name, mappedFieldType, analyzerMap, copyTo.build(), addressFieldMappers, hrkMappers);
        }
    }

    public static class TypeParser implements Mapper.TypeParser {

        @Override
        public Mapper.Builder parse(String name, Map<String, Object> node, ParserContext parserContext) throws MapperParsingException {
            AddressSpecMapper.Builder builder = new AddressSpecMapper.Builder(name);
            // FieldMapper.Builder.parse reads the mapping node into the builder that was just
            // created.
            builder.parse(name, parserContext, node);

            return builder;
        }
    }

    public AddressSpecMapper(String simpleName, MappedFieldType fieldType, Map<String, NamedAnalyzer> analyzerMap,
                      CopyTo copyTo, Map<String, TextFieldMapper> addressPropertyMappers,
                      Map<String, FieldMapper> hrkMappers) {
        // No multi-fields are passed, because the sub-mappers are held in the two maps and exposed
        // through iterator().
        super(simpleName, fieldType, analyzerMap, MultiFields.empty(), copyTo, false, null);
        this.addressPropertyMappers = addressPropertyMappers;
        this.hrkMappers = hrkMappers;
    }

    @Override
    protected String contentType() {
        return "rni_address";
    }

    @Override
    public void parse(ParseContext context) throws IOException {
        XContentParser parser = context.parser();

        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // Only the first parsed address is indexed, even when the content holds an array.
        AddressSpec address = AddressXContent.parse(parser).get(0);
        Collection<FieldSpec> fields;
        try {
            // Field derivation runs in a privileged block, after the permission check above.
            fields = AccessController.doPrivileged((PrivilegedExceptionAction<Collection<FieldSpec>>)
                    () -> StandardAddressIndex.deriveFieldsForAddress(address));
        } catch (PrivilegedActionException e) {
            LOGGER.error("Failed to derive fields for address: " + address, e);
            throw new RuntimeException("Failed to derive fields for address: " + address, e);
        }

        for (FieldSpec field : fields) {
            final String fieldName = field.getField().fieldName();
            final FieldMapper fieldMapper = hrkMappers.get(fieldName);
            // Each derived field is handed to its sub-mapper as an external value, either as bytes
            // or as a string, depending on isBinary().
            if (field.isBinary()) {
                fieldMapper.parse(context.createExternalValueContext(field.getBinaryValue()));
            } else {
                fieldMapper.parse(context.createExternalValueContext(field.getStringValue()));
            }
        }

        // The context starts with the whole address string. It is then re-wrapped with each
        // property value in turn, so each text mapper sees only its own property.
        ParseContext propertyContext = context.createExternalValueContext(address.toString());
        for (AddressField prop : AddressField.BASIC_FIELDS) {
            String property = address.get(prop);
            // Properties absent from the address are skipped, so they produce no text field.
            if (property != null) {
                propertyContext = propertyContext.createExternalValueContext(property);
                TextFieldMapper textMapper = addressPropertyMappers.get(prop.getName());

                textMapper.parse(propertyContext);
            }
        }

        // Store down the address in case there are multiple values for the field
        BinaryFieldMapper.CustomBinaryDocValuesField field =
                (BinaryFieldMapper.CustomBinaryDocValuesField) context.doc().getByKey(name());
        // The first address in a document creates the doc-values field, keyed by name(). Later
        // values for the same field in that document are appended to it, so every serialized
        // address is kept.
        if (field == null) {
            field = new BinaryFieldMapper.CustomBinaryDocValuesField(name(), address.serialize());
            context.doc().addWithKey(name(), field);
        } else {
            field.add(address.serialize());
        }
    }

    @Override
    protected void parseCreateField(ParseContext context) {
        // Unreachable in normal use, because parse is overridden and never delegates here.
        throw new UnsupportedOperationException("This should never be called because we overrode parse()");
    }

    @NotNull
    @Override
    public Iterator<Mapper> iterator() {
        // Returns both sets of sub-mappers as this mapper's children, property mappers first.
        Collection<Mapper> allMappers = new ArrayList<>();
        allMappers.addAll(addressPropertyMappers.values());
        allMappers.addAll(hrkMappers.values());
        return allMappers.iterator();
    }

    @Override
    public FieldMapper.Builder getMergeBuilder() {
        // The new Builder regenerates the sub-builders, and init copies this mapper's settings
        // into it for merging.
        return new AddressSpecMapper.Builder(simpleName()).init(this);
    }
}
