/*
 * Static helpers that bridge the name-matching types to Elasticsearch: looking up and
 * type-checking mapped fields through a SearchExecutionContext, choosing the RescoreType for a
 * field, moving NameBuilder and AddressSpecBuilder values across StreamInput/StreamOutput, and
 * turning an IndexFields entry into a mapper builder. Each read method consumes exactly the
 * sequence its matching write method emits, so the two sides must be changed together. Enums
 * travel as int ordinals with -1 for null, which ties the wire format to the declaration order of
 * LanguageCode, ISO15924 and FieldType on both ends.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.address.AddressSpecBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.analysis.AnalyzerScope;
import org.elasticsearch.index.analysis.IndexAnalyzers;
import org.elasticsearch.index.analysis.NamedAnalyzer;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.BinaryFieldMapper;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperException;
import org.elasticsearch.index.mapper.NumberFieldMapper;
import org.elasticsearch.index.mapper.TextFieldMapper;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.script.ScriptCompiler;

/**
 * Holds only static members; the private constructor stops instantiation.
 */
final class Utils {

    private Utils() {
    }

    static DateSpecMapper.DateMappedFieldType getDateMappedFieldType(String fieldName,
                                                                     SearchExecutionContext searchExecutionContext) {
        // Passing "rni_date" makes a field of any other type fail with ElasticsearchException
        // inside getMappedFieldType, before the cast runs, rather than with a ClassCastException.
        return (DateSpecMapper.DateMappedFieldType) getMappedFieldType(fieldName, "rni_date",
                searchExecutionContext, null);
    }

    static AddressSpecMapper.AddressMappedFieldType getAddressMappedFieldType(String fieldName,
                                                                              SearchExecutionContext searchExecutionContext) {
        // Same pattern as the date lookup: the "rni_address" check runs before the cast.
        return (AddressSpecMapper.AddressMappedFieldType) getMappedFieldType(fieldName, "rni_address",
                searchExecutionContext, null);
    }

    /**
     * Resolves a field by name and, when desiredType is non-null, requires its typeName() to match
     * exactly; a null desiredType accepts any type, and a null logger just skips logging before
     * the throw.
     */
    static MappedFieldType getMappedFieldType(String fieldName, String desiredType,
                                              SearchExecutionContext searchExecutionContext, Logger logger) {
        MappedFieldType mappedFieldType = searchExecutionContext.getFieldType(fieldName);
        if (mappedFieldType == null) {
            // An unmapped field is a MapperException, distinct from the type-mismatch
            // ElasticsearchException below, so callers can tell the two apart.
            throw new MapperException(String.format("cannot find field [%s] in the mapping", fieldName));
        }

        if (desiredType != null && !mappedFieldType.typeName().equals(desiredType)) {
            String msg = String.format("Field %s is not valid. It should have type '%s' but instead has type '%s'",
                    fieldName, desiredType, mappedFieldType.typeName());
            if (logger != null) {
                logger.error(msg);
            }
            throw new ElasticsearchException(msg);
        }

        return mappedFieldType;
    }

    static IndexFieldData getFieldData(SearchExecutionContext context, String field, String desiredType, Logger logger) {
        MappedFieldType mft = getMappedFieldType(field, desiredType, context, logger);
        // Field data is fetched only after the type check, so a mismatched field never reaches
        // getForField.
        return context.getForField(mft);
    }

    /**
     * Looks the field up with no type restriction, then maps its type name through
     * RescoreType.ALL_TYPES; a field that exists but whose type has no entry gives
     * IllegalArgumentException.
     */
    static RescoreType getRescoreTypeForField(String fieldName, SearchExecutionContext searchExecutionContext, Logger logger) {
        MappedFieldType mappedFieldType = getMappedFieldType(fieldName, null, searchExecutionContext, logger);
        String type = mappedFieldType.typeName();

        RescoreType rescoreType = RescoreType.ALL_TYPES.get(type);
        if (rescoreType == null) {
            throw new IllegalArgumentException(String.format("unsupported field type [%s] for field [%s]", type, fieldName));
        }

        return rescoreType;
    }

    /**
     * Reads 19 optional strings in the fixed order writeAddressSpec writes them, house through
     * uid; a null slot leaves that builder property unset instead of setting it to null.
     */
    static AddressSpecBuilder readAddressSpec(StreamInput in) throws IOException {
        AddressSpecBuilder addressBuilder = new AddressSpecBuilder();

        String house = in.readOptionalString();
        if (house != null) {
            addressBuilder.house(house);
        }

        String houseNumber = in.readOptionalString();
        if (houseNumber != null) {
            addressBuilder.houseNumber(houseNumber);
        }

        String road = in.readOptionalString();
        if (road != null) {
            addressBuilder.road(road);
        }

        String unit = in.readOptionalString();
        if (unit != null) {
            addressBuilder.unit(unit);
        }

        String level = in.readOptionalString();
        if (level != null) {
            addressBuilder.level(level);
        }

        String staircase = in.readOptionalString();
        if (staircase != null) {
            addressBuilder.staircase(staircase);
        }

        String entrance = in.readOptionalString();
        if (entrance != null) {
            addressBuilder.entrance(entrance);
        }

        String suburb = in.readOptionalString();
        if (suburb != null) {
            addressBuilder.suburb(suburb);
        }

        String cityDistrict = in.readOptionalString();
        if (cityDistrict != null) {
            addressBuilder.cityDistrict(cityDistrict);
        }

        String city = in.readOptionalString();
        if (city != null) {
            addressBuilder.city(city);
        }

        String island = in.readOptionalString();
        if (island != null) {
            addressBuilder.island(island);
        }

        String stateDistrict = in.readOptionalString();
        if (stateDistrict != null) {
            addressBuilder.stateDistrict(stateDistrict);
        }

        String state = in.readOptionalString();
        if (state != null) {
            addressBuilder.state(state);
        }

        String countryRegion = in.readOptionalString();
        if (countryRegion != null) {
            addressBuilder.countryRegion(countryRegion);
        }

        String country = in.readOptionalString();
        if (country != null) {
            addressBuilder.country(country);
        }

        String worldRegion = in.readOptionalString();
        if (worldRegion != null) {
            addressBuilder.worldRegion(worldRegion);
        }

        String postCode = in.readOptionalString();
        if (postCode != null) {
            addressBuilder.postCode(postCode);
        }

        String poBox = in.readOptionalString();
        if (poBox != null) {
            addressBuilder.poBox(poBox);
        }

        String uid = in.readOptionalString();
        if (uid != null) {
            addressBuilder.uid(uid);
        }

        return addressBuilder;
    }

    /**
     * Mirrors writeNameBuilder: a flag chooses fielded string array or single string, then the
     * enums, ids, entity type, extra text and an optional field-type array follow in the same
     * order.
     */
    static NameBuilder readNameBuilder(StreamInput in) throws IOException {
        boolean fielded = in.readBoolean();

        NameBuilder nameBuilder;
        if (fielded) {
            nameBuilder = NameBuilder.fieldedData(in.readStringArray());
        } else {
            nameBuilder = NameBuilder.data(in.readString());
        }

        // Each enum costs one int; a negative value yields null through readEnum.
        LanguageCode language = readEnum(in, LanguageCode.values());
        LanguageCode hintLanguage = readEnum(in, LanguageCode.values());
        ISO15924 script = readEnum(in, ISO15924.values());
        String uid = in.readOptionalString();
        int entityType = in.readInt();
        String entityUid = in.readOptionalString();
        LanguageCode originalLanguageOfOrigin = readEnum(in, LanguageCode.values());
        LanguageCode derivedLanguageOfOrigin = readEnum(in, LanguageCode.values());
        String extra = in.readOptionalString();

        FieldType[] fieldTypes = null;
        // The presence flag separates a null fieldTypes array from an empty one, which an int
        // array alone could not.
        boolean fieldTypesExist = in.readBoolean();
        if (fieldTypesExist) {
            int[] fieldTypeOrdinals = in.readIntArray();
            fieldTypes = new FieldType[fieldTypeOrdinals.length];
            for (int i = 0; i < fieldTypeOrdinals.length; i++) {
                // Ordinals index FieldType.values() directly, so both nodes must declare FieldType
                // constants in the same order.
                fieldTypes[i] = FieldType.values()[fieldTypeOrdinals[i]];
            }
        }

        return nameBuilder.language(language).hintLanguage(hintLanguage).script(script).uid(uid).entityType(entityType)
                .entityUid(entityUid).languageOfOrigin(originalLanguageOfOrigin).derivedLanguageOfOrigin(derivedLanguageOfOrigin)
                .extra(extra).fieldTypes(fieldTypes);
    }

    /**
     * Decodes the int written by writeEnum: -1 (or any negative) becomes null, anything else
     * indexes enumValues; an ordinal past the array end throws ArrayIndexOutOfBoundsException.
     */
    static <T extends Enum> T readEnum(StreamInput in, T[] enumValues) throws IOException {
        int ordinal = in.readInt();
        if (ordinal < 0) {
            return null;
        } else {
            return enumValues[ordinal];
        }
    }

    static void writeNameBuilder(StreamOutput out, NameBuilder nameBuilder) throws IOException {
        // Fielded data takes priority: if fieldedData() is non-null, data() is not written at all.
        boolean fielded = nameBuilder.fieldedData() != null;
        out.writeBoolean(fielded);
        if (fielded) {
            out.writeStringArray(nameBuilder.fieldedData());
        } else {
            out.writeString(nameBuilder.data());
        }

        writeEnum(out, nameBuilder.language());
        writeEnum(out, nameBuilder.hintLanguage());
        writeEnum(out, nameBuilder.script());
        out.writeOptionalString(nameBuilder.uid());

        // entityType is a primitive int, so it is written bare, without the optional wrapper used
        // for the strings.
        out.writeInt(nameBuilder.entityType());
        out.writeOptionalString(nameBuilder.entityUid());
        writeEnum(out, nameBuilder.languageOfOrigin());
        writeEnum(out, nameBuilder.derivedLanguageOfOrigin());
        out.writeOptionalString(nameBuilder.extra());

        // For example, types of ordinals 0 and 3 are sent as true followed by the int array [0,
        // 3]; a null array is sent as false alone.
        FieldType[] fieldTypes = nameBuilder.fieldTypes();
        if (fieldTypes == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            int[] fieldTypeOrdinals = new int[fieldTypes.length];
            for (int i = 0; i < fieldTypes.length; i++) {
                fieldTypeOrdinals[i] = fieldTypes[i].ordinal();
            }

            out.writeIntArray(fieldTypeOrdinals);
        }
    }

    static void writeAddressSpec(StreamOutput out, AddressSpecBuilder addressSpecBuilder) throws IOException {
        // Values are read from the built AddressSpec, not the builder, and then written in the
        // order readAddressSpec expects.
        AddressSpec addressSpec =addressSpecBuilder.build();

        out.writeOptionalString(addressSpec.getHouse());
        out.writeOptionalString(addressSpec.getHouseNumber());
        out.writeOptionalString(addressSpec.getRoad());
        out.writeOptionalString(addressSpec.getUnit());
        out.writeOptionalString(addressSpec.getLevel());
        out.writeOptionalString(addressSpec.getStaircase());
        out.writeOptionalString(addressSpec.getEntrance());
        out.writeOptionalString(addressSpec.getSuburb());
        out.writeOptionalString(addressSpec.getCityDistrict());
        out.writeOptionalString(addressSpec.getCity());
        out.writeOptionalString(addressSpec.getIsland());
        out.writeOptionalString(addressSpec.getStateDistrict());
        out.writeOptionalString(addressSpec.getState());
        out.writeOptionalString(addressSpec.getCountryRegion());
        out.writeOptionalString(addressSpec.getCountry());
        out.writeOptionalString(addressSpec.getWorldRegion());
        out.writeOptionalString(addressSpec.getPostCode());
        out.writeOptionalString(addressSpec.getPoBox());
        out.writeOptionalString(addressSpec.getUID());
    }

    /**
     * Writes -1 for null so readEnum can return null without a separate presence flag.
     */
    private static void writeEnum(StreamOutput out, Enum value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(value.ordinal());
        }
    }

    /**
     * Translate the field specification to a mapper builder that ES can use.
     *
     * @param field the index field to map
     * @return an ES builder
     */
    static Mapper.Builder makeBuilder(IndexFields field) {
        // Only the tokenized text cases fill these maps; the other cases leave them empty and
        // unused.
        Map<String, NamedAnalyzer> analyzers = new HashMap<>();
        Map<String, NamedAnalyzer> whiteSpaceAnalyzers = new HashMap<>();

        switch (field.getFieldType()) {
            case BINARY:
                BinaryFieldMapper.Builder bfmb = new BinaryFieldMapper.Builder(field.fieldName());

                // The builder exposes its options as named Parameter objects, so "store" is found
                // by name; the raw cast lets setValue accept a Boolean where Parameter<?> would
                // not.
                for (FieldMapper.Parameter<?> p : bfmb.getParameters()) {
                    if ("store".equals(p.name)) {
                        ((FieldMapper.Parameter) p).setValue(true);
                        break;
                    }
                }
                return bfmb;
            case STRING_INDEXED_TOKENIZED_NOT_STORED:
            case STRING_INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED:
            case STRING_INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS:
                // Both the "default" and the "whitespace" entries use WhitespaceAnalyzer, so
                // tokenized fields split on whitespace only.
                analyzers.put("default", new NamedAnalyzer("default", AnalyzerScope.INDEX, new WhitespaceAnalyzer()));
                whiteSpaceAnalyzers.put("whitespace", new NamedAnalyzer("whitespace", AnalyzerScope.INDEX, new WhitespaceAnalyzer()));

                return new TextFieldMapper.Builder(field.fieldName(), new IndexAnalyzers(analyzers, Collections.emptyMap(), whiteSpaceAnalyzers));
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED:
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS:
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED:
               // The three non-stored keyword variants, including WITH_NORMS and MULTIVALUED, all
               // get the same plain builder with default parameters.
               return new BasisKeywordFieldMapper.Builder(field.fieldName());
            case STRING_INDEXED_NOT_TOKENIZED_STORED:
            case STRING_INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS:
                BasisKeywordFieldMapper.Builder kfmb = new BasisKeywordFieldMapper.Builder(field.fieldName());

                // parameters are set by name on the builder
                for (FieldMapper.Parameter<?> p : kfmb.getParameters()) {
                    if ("store".equals(p.name)) {
                        ((FieldMapper.Parameter) p).setValue(true);
                        break;
                    }
                }
                return kfmb;
            // Same analyzer setup as the non-stored text cases; the only difference is store(true)
            // on the returned builder.
            case STRING_INDEXED_TOKENIZED_STORED:
            case STRING_INDEXED_TOKENIZED_STORED_MULTIVALUED:
            case STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS:
                analyzers.put("default", new NamedAnalyzer("default", AnalyzerScope.INDEX, new WhitespaceAnalyzer()));
                whiteSpaceAnalyzers.put("whitespace", new NamedAnalyzer("whitespace", AnalyzerScope.INDEX, new WhitespaceAnalyzer()));

                return new TextFieldMapper.Builder(field.fieldName(), new IndexAnalyzers(analyzers, Collections.emptyMap(), whiteSpaceAnalyzers))
                        .store(true);
            case STORED_ONLY:
                kfmb = new BasisKeywordFieldMapper.Builder(field.fieldName());
                // No break here, unlike the single-parameter loops: three parameters must be set,
                // so the whole list is scanned to turn store on and index and norms off.
                for (FieldMapper.Parameter<?> p : kfmb.getParameters()) {
                    if ("store".equals(p.name)) {
                        ((FieldMapper.Parameter) p).setValue(true);
                    } else if ("index".equals(p.name)) {
                        ((FieldMapper.Parameter) p).setValue(false);
                    } else if ("norms".equals(p.name)) {
                        ((FieldMapper.Parameter) p).setValue(false);
                    }
                }
                return kfmb;
            case INT_INDEXED_NOT_STORED:
                // An integer number field built with ScriptCompiler.NONE as its script compiler.
                return new NumberFieldMapper.Builder(field.fieldName(), NumberFieldMapper.NumberType.INTEGER, ScriptCompiler.NONE, false, true);
            default:
                // Every FieldType handled above returns early; with assertions disabled, an
                // unexpected type still gets a text builder with empty analyzer maps instead of a
                // null return.
                assert false : "Never should get here";
                return new TextFieldMapper.Builder(field.fieldName(), new IndexAnalyzers(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap()));
        }
    }
}
