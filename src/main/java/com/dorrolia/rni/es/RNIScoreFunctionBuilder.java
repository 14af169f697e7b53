/*
 * Base for score function builders that carry a parameter universe, which defaults to STANDARD.
 * The universe travels with the builder: the stream constructor reads it after the superclass
 * fields, doWriteTo writes it, XContent output adds it under "universe", and equality and hashing
 * include it. The type parameter FB lets universe() return the concrete subclass for chained
 * calls.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;

public abstract class RNIScoreFunctionBuilder<FB extends RNIScoreFunctionBuilder<FB>> extends ScoreFunctionBuilder<FB> {

    protected static final Logger LOGGER =
            LogManager.getLogger(RNIScoreFunctionBuilder.class.getName());

    private ParameterUniverse universe = ParameterUniverse.STANDARD;

    public RNIScoreFunctionBuilder() {
        super();
    }

    public RNIScoreFunctionBuilder(StreamInput in) throws IOException {
        super(in);
        String universeName = in.readString();
        // This reverses the encoding in doWriteTo, and it must stay in step with it: the universe
        // string is read right after the superclass fields, in the order they were written.
        this.universe = universeName.isEmpty() ? ParameterUniverse.STANDARD : new ParameterUniverse(universeName);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        // empty string implies standard.
        String universeName = (Objects.requireNonNull(this.universe)) == ParameterUniverse.STANDARD ? "" : universe.getName();
        // STANDARD is recognised by reference comparison, not equals, before being reduced to the
        // short form.
        out.writeString(universeName);
    }

    @SuppressWarnings("unchecked")
    public final FB universe(ParameterUniverse universe) {
        // Null resets the universe to STANDARD, so the field is never left null. The method
        // returns this cast to FB so calls can be chained.
        if (universe == null) {
            this.universe = ParameterUniverse.STANDARD;
        } else {
            this.universe = universe;
        }
        return (FB)this;
    }

    protected final ParameterUniverse getUniverse() {
        return universe;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Opens an object under the function's name and does not close it here. The universe entry
        // is written only when the universe has a non-null name.
        builder.startObject(getName());
        String universeName = universe.getName();
        if (universeName != null) {
            builder.field("universe", universeName);
        }
    }

    @Override
    protected boolean doEquals(FB functionBuilder) {
        // At this level, two builders differ only by universe. doHashCode hashes the same field,
        // so equal builders hash alike.
        return Objects.equals(universe, functionBuilder.getUniverse());
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(universe);
    }
}
