/* Placeholder for the portal script "angular-bundle", which is not bundled here. */
