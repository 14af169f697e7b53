/*
 * Builds and serializes a date scoring function for a search query, holding the target field name,
 * the query date as text and a minimum score to check. The state goes to the stream in doWriteTo
 * and to XContent in doXContent, and at search time doToFunction turns it into a
 * DateScoreFunction. Before that, getDateInFormat normalizes the query date against the field's
 * mapped format. The StreamInput constructor must read in the same order doWriteTo writes:
 * superclass state, then field, queryDate and minScoreToCheck.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.joda.Joda;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.common.time.DateFormatter;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateScoreFunctionBuilder extends RNIScoreFunctionBuilder<DateScoreFunctionBuilder> {
    public static final DateScoreFunctionParser PARSER = new DateScoreFunctionParser();
    public static final String NAME = "date_score";
    /**
     * Loaded once for the class from the static parameter set; its allowNullValue flag decides
     * whether a "NULL" query date becomes an empty DateSpec.
     */
    private static final DateScoreFunction.Params PARAM = loadParams();

    private final String field;
    private String queryDate;
    private double minScoreToCheck;

    @SuppressWarnings("UnusedAssignment")
    DateScoreFunctionBuilder(String fieldName) {
        // Only the field is required here; queryDate stays null and minScoreToCheck 0.0 until the
        // fluent setters run, and the parser always sets queryDate before returning a builder.
        Objects.requireNonNull(fieldName);
        this.field = fieldName;
    }

    public DateScoreFunctionBuilder(StreamInput in) throws IOException {
        super(in);
        field = in.readString();
        queryDate = in.readString();
        minScoreToCheck = in.readDouble();
    }

    @SuppressWarnings("unchecked")
    private static DateScoreFunction.Params loadParams() {
        try {
            // The parameter lookup runs inside doPrivileged; a checked failure is rethrown as a
            // RuntimeException, which fails initialization of this class.
            return AccessController.doPrivileged((
                PrivilegedExceptionAction<DateScoreFunction.Params>) () -> ParameterProfile
                    .getStaticParameterSet(DateScoreFunction.Params.class));
        } catch (PrivilegedActionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);
        out.writeString(field);
        out.writeString(queryDate);
        out.writeDouble(minScoreToCheck);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public DateScoreFunctionBuilder queryDate(String queryDate) {
        Objects.requireNonNull(queryDate);
        this.queryDate = queryDate;
        return this;
    }

    public DateScoreFunctionBuilder queryDate(DateSpec queryDate) {
        Objects.requireNonNull(queryDate);
        this.queryDate = queryDate.toString();
        return this;
    }

    public DateScoreFunctionBuilder minScoreToCheck(double minScoreToCheck) {
        // Zero is accepted and only negative values are rejected, so -0.5 throws while 0.0 is
        // stored.
        if (minScoreToCheck < 0.0) {
            throw new IllegalArgumentException(String.format("Min score to check cannot be negative, was [%f]",
                    minScoreToCheck));
        }
        this.minScoreToCheck = minScoreToCheck;
        return this;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.doXContent(builder, params);
        builder.field(DateScoreFunctionParser.QUERY_FIELD.getPreferredName(), field);
        // The query date key is written only when a date has been set.
        if (queryDate != null) {
            builder.field(DateScoreFunctionParser.QUERY_DATE.getPreferredName(), queryDate);
        }
        builder.field(DateScoreFunctionParser.MIN_SCORE_TO_CHECK.getPreferredName(), minScoreToCheck);
        builder.endObject();
    }

    /**
     * When the field's rni_date mapping carries a format, the date is parsed with that pattern and
     * reprinted as yyyy-MM-dd before becoming a DateSpec; with format "dd/MM/yyyy", "07/03/2001"
     * becomes "2001-03-07". Without a format, "NULL" yields an empty DateSpec when null values are
     * allowed, and any other text goes to DateSpecBuilder as given.
     */
    private DateSpec getDateInFormat(String date, SearchExecutionContext context) {
        @SuppressWarnings({ "ConstantConditions", "UnusedAssignment" })
        DateSpecMapper.DateMappedFieldType dateMappedFieldType = (DateSpecMapper.DateMappedFieldType) Utils
                .getMappedFieldType(field, "rni_date", context, LOGGER);
        String format = dateMappedFieldType.getFormat();
        if (format != null) {
            DateFormatter dtf = Joda.forPattern(format);
            DateTime jodatime = dtf.parseJoda(date);
            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd");
            String jodaString = dtfOut.print(jodatime);
            return DateSpecBuilder.dateFromString(jodaString);
        } else if (PARAM.allowNullValue && date.equals("NULL")) {
            return new DateSpecBuilder().build();
        } else {
            return DateSpecBuilder.dateFromString(date);
        }
    }

    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) {
        // The query date is resolved against the mapping at each call, so the format in force at
        // search time applies, not the one at parse time.
        DateSpec functionDate = getDateInFormat(queryDate, context);
        return new DateScoreFunction(functionDate, Utils.getFieldData(context, field, "rni_date", LOGGER),
                getUniverse(), context, minScoreToCheck);
    }

    @Override
    protected boolean doEquals(DateScoreFunctionBuilder o) {
        // Compares the same fields that doHashCode hashes, so equal builders also hash alike.
        return super.doEquals(o) &&
                Objects.equals(queryDate, o.queryDate) &&
                Objects.equals(field, o.field) &&
                Objects.equals(minScoreToCheck, o.minScoreToCheck);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(super.doHashCode(), queryDate, field, minScoreToCheck);
    }
}
