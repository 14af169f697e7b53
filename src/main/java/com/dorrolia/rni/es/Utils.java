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

final class Utils {

    private Utils() {
    }

    static DateSpecMapper.DateMappedFieldType getDateMappedFieldType(String fieldName,
                                                                     SearchExecutionContext searchExecutionContext) {
        return (DateSpecMapper.DateMappedFieldType) getMappedFieldType(fieldName, "rni_date",
                searchExecutionContext, null);
    }

    static AddressSpecMapper.AddressMappedFieldType getAddressMappedFieldType(String fieldName,
                                                                              SearchExecutionContext searchExecutionContext) {
        return (AddressSpecMapper.AddressMappedFieldType) getMappedFieldType(fieldName, "rni_address",
                searchExecutionContext, null);
    }

    static MappedFieldType getMappedFieldType(String fieldName, String desiredType,
                                              SearchExecutionContext searchExecutionContext, Logger logger) {
        MappedFieldType mappedFieldType = searchExecutionContext.getFieldType(fieldName);
        if (mappedFieldType == null) {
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
        return context.getForField(mft);
    }

    static RescoreType getRescoreTypeForField(String fieldName, SearchExecutionContext searchExecutionContext, Logger logger) {
        MappedFieldType fieldMapper = getMappedFieldType(fieldName, null, searchExecutionContext, logger);
        String type = fieldMapper.typeName();

        RescoreType rescoreType = RescoreType.ALL_TYPES.get(type);
        if (rescoreType == null) {
            throw new IllegalArgumentException(String.format("unsupported field type [%s] for field [%s]", type, fieldName));
        }

        return rescoreType;
    }

    static AddressSpecBuilder readAddressSpec(StreamInput in) throws IOException {
        AddressSpecBuilder addressBuilder = new AddressSpecBuilder();

        String house = in.readString();
        if (!house.trim().equals("0")) {
            addressBuilder.house(house);
        }

        String houseNumber = in.readString();
        if (!houseNumber.trim().equals("0")) {
            addressBuilder.houseNumber(houseNumber);
        }

        String road = in.readString();
        if (!road.trim().equals("0")) {
            addressBuilder.road(road);
        }

        String unit = in.readString();
        if (!unit.trim().equals("0")) {
            addressBuilder.unit(unit);
        }

        String level = in.readString();
        if (!level.trim().equals("0")) {
            addressBuilder.level(level);
        }

        String staircase = in.readString();
        if (!staircase.trim().equals("0")) {
            addressBuilder.staircase(staircase);
        }

        String entrance = in.readString();
        if (!entrance.trim().equals("0")) {
            addressBuilder.entrance(entrance);
        }

        String suburb = in.readString();
        if (!suburb.trim().equals("0")) {
            addressBuilder.suburb(suburb);
        }

        String cityDistrict = in.readString();
        if (!cityDistrict.trim().equals("0")) {
            addressBuilder.cityDistrict(cityDistrict);
        }

        String city = in.readString();
        if (!city.trim().equals("0")) {
            addressBuilder.city(city);
        }

        String island = in.readString();
        if (!island.trim().equals("0")) {
            addressBuilder.island(island);
        }

        String stateDistrict = in.readString();
        if (!stateDistrict.trim().equals("0")) {
            addressBuilder.stateDistrict(stateDistrict);
        }

        String state = in.readString();
        if (!state.trim().equals("0")) {
            addressBuilder.state(state);
        }

        String countryRegion = in.readString();
        if (!countryRegion.trim().equals("0")) {
            addressBuilder.countryRegion(countryRegion);
        }

        String country = in.readString();
        if (!country.trim().equals("0")) {
            addressBuilder.country(country);
        }

        String worldRegion = in.readString();
        if (!worldRegion.trim().equals("0")) {
            addressBuilder.worldRegion(worldRegion);
        }

        String postCode = in.readString();
        if (!postCode.trim().equals("0")) {
            addressBuilder.postCode(postCode);
        }

        String poBox = in.readString();
        if (!poBox.trim().equals("0")) {
            addressBuilder.poBox(poBox);
        }

        String uid = in.readString();
        if (!uid.trim().equals("0")) {
            addressBuilder.uid(uid);
        }

        return addressBuilder;
    }

    static NameBuilder readNameBuilder(StreamInput in) throws IOException {
        boolean fielded = in.readBoolean();

        NameBuilder nameBuilder;
        if (fielded) {
            nameBuilder = NameBuilder.fieldedData(in.readStringArray());
        } else {
            nameBuilder = NameBuilder.data(in.readString());
        }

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
        boolean fieldTypesExist = in.readBoolean();
        if (fieldTypesExist) {
            int[] fieldTypeOrdinals = in.readIntArray();
            fieldTypes = new FieldType[fieldTypeOrdinals.length];
            for (int i = 0; i < fieldTypeOrdinals.length; i++) {
                fieldTypes[i] = FieldType.values()[fieldTypeOrdinals[i]];
            }
        }

        return nameBuilder.language(language).hintLanguage(hintLanguage).script(script).uid(uid).entityType(entityType)
                .entityUid(entityUid).languageOfOrigin(originalLanguageOfOrigin).derivedLanguageOfOrigin(derivedLanguageOfOrigin)
                .extra(extra).fieldTypes(fieldTypes);
    }

    static <T extends Enum> T readEnum(StreamInput in, T[] enumValues) throws IOException {
        int ordinal = in.readInt();
        if (ordinal < 0) {
            return null;
        } else {
            return enumValues[ordinal];
        }
    }

    static void writeNameBuilder(StreamOutput out, NameBuilder nameBuilder) throws IOException {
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

        out.writeInt(nameBuilder.entityType());
        out.writeOptionalString(nameBuilder.entityUid());
        writeEnum(out, nameBuilder.languageOfOrigin());
        writeEnum(out, nameBuilder.derivedLanguageOfOrigin());
        out.writeOptionalString(nameBuilder.extra());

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
        AddressSpec addressSpec =addressSpecBuilder.build();

        out.writeString(addressSpec.getHouse() == null ? "0" : addressSpec.getHouse());
        out.writeString(addressSpec.getHouseNumber() == null ? "0" : addressSpec.getHouseNumber());
        out.writeString(addressSpec.getRoad() == null ? "0" : addressSpec.getRoad());
        out.writeString(addressSpec.getUnit() == null ? "0" : addressSpec.getUnit());
        out.writeString(addressSpec.getLevel() == null ? "0" : addressSpec.getLevel());
        out.writeString(addressSpec.getStaircase() == null ? "0" : addressSpec.getStaircase());
        out.writeString(addressSpec.getEntrance() == null ? "0" : addressSpec.getEntrance());
        out.writeString(addressSpec.getSuburb() == null ? "0" : addressSpec.getSuburb());
        out.writeString(addressSpec.getCityDistrict() == null ? "0" : addressSpec.getCityDistrict());
        out.writeString(addressSpec.getCity() == null ? "0" : addressSpec.getCity());
        out.writeString(addressSpec.getIsland() == null ? "0" : addressSpec.getIsland());
        out.writeString(addressSpec.getStateDistrict() == null ? "0" : addressSpec.getStateDistrict());
        out.writeString(addressSpec.getState() == null ? "0" : addressSpec.getState());
        out.writeString(addressSpec.getCountryRegion() == null ? "0" : addressSpec.getCountryRegion());
        out.writeString(addressSpec.getCountry() == null ? "0" : addressSpec.getCountry());
        out.writeString(addressSpec.getWorldRegion() == null ? "0" : addressSpec.getWorldRegion());
        out.writeString(addressSpec.getPostCode() == null ? "0" : addressSpec.getPostCode());
        out.writeString(addressSpec.getPoBox() == null ? "0" : addressSpec.getPoBox());
        out.writeString(addressSpec.getUID() == null ? "0" : addressSpec.getUID());
    }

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
        Map<String, NamedAnalyzer> analyzers = new HashMap<>();
        Map<String, NamedAnalyzer> whiteSpaceAnalyzers = new HashMap<>();

        switch (field.getFieldType()) {
            case BINARY:
                BinaryFieldMapper.Builder bfmb = new BinaryFieldMapper.Builder(field.fieldName());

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
                analyzers.put("default", new NamedAnalyzer("default", AnalyzerScope.INDEX, new WhitespaceAnalyzer()));
                whiteSpaceAnalyzers.put("whitespace", new NamedAnalyzer("whitespace", AnalyzerScope.INDEX, new WhitespaceAnalyzer()));

                return new TextFieldMapper.Builder(field.fieldName(), new IndexAnalyzers(analyzers, Collections.emptyMap(), whiteSpaceAnalyzers));
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED:
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS:
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED:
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
            case STRING_INDEXED_TOKENIZED_STORED:
            case STRING_INDEXED_TOKENIZED_STORED_MULTIVALUED:
            case STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS:
                analyzers.put("default", new NamedAnalyzer("default", AnalyzerScope.INDEX, new WhitespaceAnalyzer()));
                whiteSpaceAnalyzers.put("whitespace", new NamedAnalyzer("whitespace", AnalyzerScope.INDEX, new WhitespaceAnalyzer()));

                return new TextFieldMapper.Builder(field.fieldName(), new IndexAnalyzers(analyzers, Collections.emptyMap(), whiteSpaceAnalyzers))
                        .store(true);
            case STORED_ONLY:
                kfmb = new BasisKeywordFieldMapper.Builder(field.fieldName());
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
                return new NumberFieldMapper.Builder(field.fieldName(), NumberFieldMapper.NumberType.INTEGER, ScriptCompiler.NONE, false, true);
            default:
                assert false : "Never should get here";
                return new TextFieldMapper.Builder(field.fieldName(), new IndexAnalyzers(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap()));
        }
    }
}
