/*
 * Names the verify-installation action and reads its responses; the REST handler executes
 * INSTANCE.
 */
package com.dorrolia.rni.es.plugin;

import org.elasticsearch.action.ActionType;

public class VerifyInstallationAction extends ActionType<VerifyInstallationResponse> {

    static final VerifyInstallationAction INSTANCE = new VerifyInstallationAction();
    static final String NAME = "indices:admin/verify_installation";

    public VerifyInstallationAction() {
        super(NAME, VerifyInstallationResponse::new);
    }
}
