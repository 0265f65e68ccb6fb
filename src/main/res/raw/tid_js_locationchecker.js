/* Placeholder for the portal script "LocationChecker.js", which is not bundled here. */
