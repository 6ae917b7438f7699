/*
 * The marketplace side of a deployment, giving the application descriptor that decides whether
 * support needs a user identity.
 */
package com.renritor.model.deploy;

public interface MarketplaceProductDescriptor {

    ApplicationDeploymentDescriptor getApplication();
}
