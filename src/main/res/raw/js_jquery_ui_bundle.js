/* Placeholder for the portal script "jquery-ui-bundle", which is not bundled here. */
