/*
 * Request for the verification action, aimed at a single shard. It carries the index, inherited
 * from SingleShardRequest, plus the field name and a client. writeTo serializes only the inherited
 * data and the field, so a copy read from a stream on another node has a null client, and the
 * transport action then uses its own client.
 */
package com.dorrolia.rni.es.plugin;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.single.shard.SingleShardRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class VerifyInstallationRequest extends SingleShardRequest<VerifyInstallationRequest> {
    private String field;
    private Client client;

    public VerifyInstallationRequest() {
    }

    public VerifyInstallationRequest(StreamInput in) throws IOException {
        super(in);
        field = in.readOptionalString();
    }

    public VerifyInstallationRequest(final String index, final Client client) {
        // Sets the index field inherited from SingleShardRequest.
        this.index = index;
        this.client = client;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // A missing field is the only case this method rejects, with an error that asks for
        // rni-name-field.
        if (this.field == null) {
            validationException = ValidateActions
                    .addValidationError(String.format(
                            "No field specified! Please specify the '%s' field in your query. Example: .../idx/_verify_installation?rni-name-field=NAME",
                            "rni_name"), validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // The field is written as optional, so a null field survives the round trip through the
        // StreamInput constructor.
        out.writeOptionalString(field);
    }

    public VerifyInstallationRequest field(final String field) {
        this.field = field;
        return this;
    }

    public String field() {
        return this.field;
    }

    public Client getClient() {
        return client;
    }
}
