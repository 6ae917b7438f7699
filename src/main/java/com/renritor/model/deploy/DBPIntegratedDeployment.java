package com.renritor.model.deploy;

/**
 * A deployment that the application is integrated into, such as a marketplace product.
 */
public interface DBPIntegratedDeployment {

    String getProductDisplayName();

    MarketplaceProductDescriptor getMarketplaceProduct();

    String getUserIdentityLabel();

    String getUserIdentityValue();

    void setUserIdentityValue(String value);
}
