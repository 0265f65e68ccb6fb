/* Placeholder for the portal script "jquery", which is not bundled here. */
