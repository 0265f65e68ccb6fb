/* Placeholder for the portal script "common", which is not bundled here. */
