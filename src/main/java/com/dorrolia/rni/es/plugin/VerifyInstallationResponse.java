/*
 * Carries no data: writeTo writes nothing, and the stream constructor reads only the superclass
 * state. toXContent always reports mapping_correct and rni_functional as the string "true",
 * because failures surface as exceptions.
 */
package com.dorrolia.rni.es.plugin;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentBuilder;

class VerifyInstallationResponse extends ActionResponse implements ToXContentObject {

    VerifyInstallationResponse() {
    }

    VerifyInstallationResponse(StreamInput in) throws IOException {
        super(in);
    }


    @Override
    public void writeTo(StreamOutput out) throws IOException {
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("mapping_correct", "true");
        builder.field("rni_functional", "true");
        builder.endObject();
        return builder;
    }

}
