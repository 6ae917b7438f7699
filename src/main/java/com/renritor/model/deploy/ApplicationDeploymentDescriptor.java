package com.renritor.model.deploy;

public interface ApplicationDeploymentDescriptor {

    /**
     * True when technical support needs the user's identity in the deployment.
     */
    boolean requiresUserIdentity();

    String getUserIdentityDescription();
}
