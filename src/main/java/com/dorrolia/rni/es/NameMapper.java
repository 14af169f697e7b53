/*
 * Maps an "rni_name" field in an Elasticsearch index. At indexing time it reads one name from the
 * document and completes it. It then derives index field values through the shared
 * LuceneNameIndexStoreSessionHelper and hands each value to a child mapper. Builder creates
 * keyword sub-fields for the raw data and for each NameProperty, plus one mapper per IndexFields
 * entry, and build() nests them all under this field's path. At search time NameMappedFieldType
 * turns a term value, given as plain text or as XContent, into a Name and asks the helper for a
 * QuerySpec. That spec becomes a Lucene query over the prefixed sub-fields, while the serialized
 * name is also kept as binary doc values for NameScoreFunction to score.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.NameProperty;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.LuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.plugins.common.internal.PluginQueryVisitor;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;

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
import org.jetbrains.annotations.NotNull;

/**
 * Extension of FieldMapper to index names.
 */
public class NameMapper extends FieldMapper {

  private static final Logger LOGGER = LogManager.getLogger(NameMapper.class.getName());

  /**
   * Built once in the static block below and shared by every mapper instance and by termQuery;
   * parse and termQuery both depend on it.
   */
  private static LuceneNameIndexStoreSessionHelper helper;

  /**
   * Read once per class; parse consults ignoreBadData and allowNullValue from it to decide whether
   * bad or "NULL" names are indexed without derived fields.
   */
  private static final NameScoreFunction.Params PARAM = ParameterProfile
      .getStaticParameterSet(NameScoreFunction.Params.class);

  /**
   * Keyed by "data" and by each NameProperty's toString(), matching the builder names set in
   * Builder's constructor.
   */
  private Map<String, BasisKeywordFieldMapper> namePropertyMappers;
  /**
   * Keyed by builder name; parse looks mappers up here by each derived FieldSpec's field name.
   */
  private Map<String, FieldMapper> hrkMappers;

  static {
    try {
      // The helper is created inside doPrivileged so it runs with this plugin's own permissions; a
      // failure is rethrown from the static initializer, so the class fails to initialize and no
      // rni_name mapper can be created.
      helper = AccessController.doPrivileged((PrivilegedExceptionAction<LuceneNameIndexStoreSessionHelper>) () ->
          new LuceneNameIndexStoreSessionHelper(new IndexStoreDataModelFlags()));
    } catch (PrivilegedActionException e) {
      LOGGER.error("Failed to initialize NameMapper", e);
      throw new ElasticsearchException("Failed to initialize NameMapper", e);
    }
  }

  private static final class NameFieldType extends RNIFieldType {
    NameFieldType() {
    }

    NameFieldType(NameFieldType ref) {
      super(ref);
    }
  }

  /**
   * Search-side view of the field, reporting the "rni_name" type name and building name queries.
   */
  private static final class NameMappedFieldType extends RNIMappedFieldType {
    NameMappedFieldType(String name) {
      super(name);
    }

    @Override
    public String typeName() {
      return "rni_name";
    }

    @Override
    public ValueFetcher valueFetcher(SearchExecutionContext context, String format) {
      // Field values are fetched from _source unchanged.
      return SourceValueFetcher.identity(name(), context, format);
    }

    /**
     * Accepts either raw name text, for example "John Smith", which xContentType does not
     * recognize and so goes to NameBuilder.data, or a structured object, which NameXContent parses
     * and of which only the first name is used.
     */
    @Override
    public Query termQuery(Object value, @Nullable SearchExecutionContext context) {
      QuerySpec spec;
      Name name;
      // Term values can arrive as BytesRef; they are decoded as UTF-8 so the format check below
      // sees text.
      if (value instanceof BytesRef) {
        value = ((BytesRef) value).utf8ToString();
      }
      // Callers must hold SpecialPermission before the privileged blocks below run.
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        sm.checkPermission(new SpecialPermission());
      }
      try {
        XContentType type = XContentFactory.xContentType(value.toString());
        if (type == null) {
          // The lambda needs an effectively final copy because value is reassigned above.
          final Object valueFinal = value;
          try {
            name = AccessController.doPrivileged((PrivilegedExceptionAction<Name>) () ->
                NameBuilder.data(valueFinal.toString()).build());
          } catch (PrivilegedActionException e) {
            LOGGER.error("Failed to parse query name: " + value, e);
            throw new ElasticsearchException("Failed to parse query name: " + value, e);
          }
        } else {
          try (XContentParser nameQueryParser = XContentFactory.xContent(type)
              .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, value.toString())) {
            name = NameXContent.parse(nameQueryParser).get(0);
          }
        }
      } catch (IOException e) {
        LOGGER.error("Failed to parse query name: " + value, e);
        throw new ElasticsearchException("Failed to parse query name: " + value, e);
      }
      try {
        spec = AccessController.doPrivileged((PrivilegedExceptionAction<QuerySpec>) () -> {
          try {
            NameIndexQuery niq = new NameIndexQuery(name);
            niq.setTestEntityType(false);

            return helper.buildQuerySpec(niq);
          } catch (NameIndexStoreException e) {
            LOGGER.error("Failed to query name: " + name, e);
            throw new ElasticsearchException("Failed to query name: " + name, e);
          }
        });
      } catch (PrivilegedActionException e) {
        LOGGER.error("Failed to query name: " + name, e);
        throw new ElasticsearchException("Failed to query name: " + name, e);
      }

      // Documents are not counted here; the count function always reports -1.
      PluginQueryVisitor.CountFunction countFunction = () -> -1;

      // The "<field>." prefix makes the query hit the sub-fields built under this field's path.
      // The count function is a stub that returns -1 rather than counting documents.
      PluginQueryVisitor qv = new PluginQueryVisitor(name() + ".", countFunction, true);

      // The visitor walks the spec and returns the resulting Lucene query.
      return spec.accept(qv);
    }
  }

  /**
   * Builder for NameMapper.
   */
  public static class Builder extends FieldMapper.Builder {

    /**
     * Holds the "data" builder first and then one per NameProperty, hence the capacity of
     * values().length + 1.
     */
    private List<BasisKeywordFieldMapper.Builder> namePropertyBuilders;
    private List<Mapper.Builder> hrkBuilders;
    private NameMappedFieldType mappedFieldType;
    /**
     * Only consulted in build(), to decide whether the keyword analyzer is registered.
     */
    private FieldType fieldType = new NameFieldType();

    /**
     * Constructor.
     *
     * @param name of field to create
     */
    Builder(String name) {
      super(name);

      // Provisional type named by the simple name; build() replaces it with one named by the full
      // path.
      mappedFieldType = new NameMappedFieldType(name);

      namePropertyBuilders = new ArrayList<>(NameProperty.values().length + 1);
      // Parameters are matched by name and set through a raw cast: index and store on, norms off,
      // all others left at their defaults.
      BasisKeywordFieldMapper.Builder kfmb = new BasisKeywordFieldMapper.Builder("data");
      for (Parameter<?> p : kfmb.getParameters()) {
        if ("index".equals(p.name) || "store".equals(p.name)) {
          ((Parameter) p).setValue(true);
        } else if ("norms".equals(p.name)) {
          ((Parameter) p).setValue(false);
        }
      }
      namePropertyBuilders.add(kfmb);
      // Each NameProperty gets a sub-field named by its toString() with the same index, store and
      // norms settings as "data".
      for (NameProperty prop : NameProperty.values()) {
        kfmb = new BasisKeywordFieldMapper.Builder(prop.toString());
        for (Parameter<?> p : kfmb.getParameters()) {
          if ("index".equals(p.name) || "store".equals(p.name)) {
            ((Parameter) p).setValue(true);
          } else if ("norms".equals(p.name)) {
            ((Parameter) p).setValue(false);
          }
        }
        namePropertyBuilders.add(kfmb);
      }

      // One builder per IndexFields entry, so every field the helper can derive has a child
      // mapper.
      hrkBuilders = new ArrayList<>(IndexFields.values().length);
      for (IndexFields indexField : IndexFields.values()) {
        hrkBuilders.add(Utils.makeBuilder(indexField));
      }
    }

    @Override
    protected List<Parameter<?>> getParameters() {
      // This field declares no mapping parameters of its own; sub-field settings come only from
      // the constructor.
      return new ArrayList<>();
    }

    @Override
    public NameMapper build(ContentPath contentPath) {
      // Pushing this field's name makes children build beneath it, e.g. field "person" yields
      // "person.data". remove() then pops it so buildFullName gives this field's own path.
      contentPath.add(name);

      Map<String, BasisKeywordFieldMapper> namePropertyMappers = new HashMap<>();
      for (BasisKeywordFieldMapper.Builder b : namePropertyBuilders) {
        namePropertyMappers.put(b.name(), b.build(contentPath));
      }

      Map<String, FieldMapper> hrkMappers = new HashMap<>();
      for (Mapper.Builder b : hrkBuilders) {
        hrkMappers.put(b.name(), (FieldMapper) b.build(contentPath));
      }

      contentPath.remove();
      mappedFieldType = new NameMappedFieldType(buildFullName(contentPath));

      Map<String, NamedAnalyzer> analyzerMap = new HashMap<>();
      // The keyword analyzer is registered under the full name only when the Lucene field type is
      // untokenized and indexed.
      if (!fieldType.tokenized() && fieldType.indexOptions() != IndexOptions.NONE) {
        analyzerMap.put(mappedFieldType.name(), Lucene.KEYWORD_ANALYZER);
      }

      return new NameMapper(name, mappedFieldType, analyzerMap,
          copyTo.build(), namePropertyMappers, hrkMappers);
    }
  }

  /**
   * Type parser for rni_name fields.
   */
  public static class TypeParser implements Mapper.TypeParser {
    @Override
    public Mapper.Builder parse(String name, Map<String, Object> node, ParserContext parserContext)
        throws MapperParsingException {
      // The node's settings are applied to a fresh builder for this field name.
      Builder builder = new Builder(name);
      builder.parse(name, parserContext, node);
      return builder;
    }
  }

  /**
   * Constructor.
   *
   * @param name of field to create.
   * @param mappedFieldType field type info.
   * @param indexAnalyzers for this type.
   * @param copyTo info
   * @param namePropertyMappers named mappers for field properties per NameProperty
   * @param hrkMappers mappers for Human Readable Key fields
   */
  public NameMapper(String name, MappedFieldType mappedFieldType, Map<String, NamedAnalyzer> indexAnalyzers,
                    CopyTo copyTo, Map<String, BasisKeywordFieldMapper> namePropertyMappers,
                    Map<String, FieldMapper> hrkMappers) {
    super(name, mappedFieldType, indexAnalyzers, MultiFields.empty(), copyTo, false, null);

    this.namePropertyMappers = namePropertyMappers;

    this.hrkMappers = hrkMappers;
  }

  @Override
  protected String contentType() {
    return "rni_name";
  }

  /**
   * Replaces the default single-field indexing. It writes derived index fields, the "data" text,
   * each non-null NameProperty value, and finally the serialized name as binary doc values.
   */
  @Override
  public void parse(ParseContext context) throws IOException {
    XContentParser parser = context.parser();

    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new SpecialPermission());
    }

    // Only the first parsed name of the value is indexed.
    Name name = NameXContent.parse(parser).get(0);

    try {
      // On RosetteUnsupportedLanguageException with ignoreBadData set, the uncompleted name is
      // kept and indexing continues with it.
      name = obtainCompletedName(name);
    } catch (PrivilegedActionException e) {
      LOGGER.error("Failed to index name: " + name, e);
      throw new ElasticsearchException("Failed to index name: " + name, e);
    } catch (RosetteUnsupportedLanguageException e) {
      if (!PARAM.ignoreBadData) {
        LOGGER.error("Failed to index name: " + name, e);
        throw new ElasticsearchException("Failed to index name: " + name, e);
      }
    }

    Collection<FieldSpec> fields;

    try {
      // With allowNullValue, the literal "NULL" gets no derived index fields but is still stored
      // under "data" and in doc values, where NameScoreFunction skips it.
      if (PARAM.allowNullValue && name.getData().equals("NULL")) {
        fields = Collections.emptyList();
      } else {
        fields = helper.deriveFieldsForName(name);
      }
    } catch (NameIndexStoreException | RosetteUnsupportedLanguageException e) {
      // With ignoreBadData the name still gets its data, property and doc-value entries, just no
      // derived index fields.
      if (PARAM.ignoreBadData) {
        fields = Collections.emptyList();
      } else {
        LOGGER.error("Failed to index name: " + name, e);
        throw new ElasticsearchException("Failed to index name: " + name, e);
      }
    }
    // Each derived value is passed to the child mapper of the same field name as an external
    // value, in binary or string form.
    for (FieldSpec field : fields) {
      final String fieldName = field.getField().fieldName();
      FieldMapper fieldMapper = hrkMappers.get(fieldName);
      if (field.isBinary()) {
        fieldMapper.parse(context.createExternalValueContext(field.getBinaryValue()));
      } else {
        fieldMapper.parse(context.createExternalValueContext(field.getStringValue()));
      }
    }

    context = context.createExternalValueContext(name.dataToString());
    namePropertyMappers.get("data").parse(context);

    for (NameProperty prop : NameProperty.values()) {
      // Properties the name lacks come back null and their sub-fields are left empty for this
      // document.
      String property = prop.getPropFromName(name);
      if (property != null) {
        context = context.createExternalValueContext(property);
        namePropertyMappers.get(prop.toString()).parse(context);
      }
    }

    // If this document already holds a doc-values field under this name, e.g. from an earlier name
    // in the same document, the new serialized name is appended. One document can therefore carry
    // several names, which NameScoreFunction scores and keeps the best of.
    BinaryFieldMapper.CustomBinaryDocValuesField field =
        (BinaryFieldMapper.CustomBinaryDocValuesField) context.doc().getByKey(name());
    if (field == null) {
      field = new BinaryFieldMapper.CustomBinaryDocValuesField(name(), name.serialize());
      context.doc().addWithKey(name(), field);
    } else {
      field.add(name.serialize());
    }
  }

  @Override
  protected void parseCreateField(ParseContext context) {
    throw new UnsupportedOperationException("This should never be called because we overrode parse()");
  }

  @Override
  @NotNull
  public Iterator<Mapper> iterator() {
    // Exposes the data, property and index-field children together so they are visible as
    // sub-fields of this mapper.
    Collection<Mapper> allMappers = new ArrayList<>();
    allMappers.addAll(namePropertyMappers.values());
    allMappers.addAll(hrkMappers.values());

    return allMappers.iterator();
  }

  @Override
  public FieldMapper.Builder getMergeBuilder() {
    // A merge starts from a fresh builder for the simple name, initialized from this mapper.
    return new Builder(simpleName()).init(this);
  }

  /**
   * Checked exceptions arrive wrapped in PrivilegedActionException, while unchecked ones such as
   * RosetteUnsupportedLanguageException pass straight through, which is why parse catches the two
   * separately.
   */
  static Name obtainCompletedName(Name name) throws PrivilegedActionException {
    return AccessController.doPrivileged((PrivilegedExceptionAction<Name>) name::obtainCompletedName);
  }
}
